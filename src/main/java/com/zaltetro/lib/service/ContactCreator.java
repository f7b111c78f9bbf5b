/*
 * Rebuilds a Contact through its Parcel constructor and allocates typed Contact arrays, as the
 * Parcelable.Creator contract requires.
 */
package com.zaltetro.lib.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a Contact from a Parcel (Contact.CREATOR).
 */
class ContactCreator implements Parcelable.Creator<Contact> {

    public Contact createFromParcel(Parcel source) {
        return new Contact(source);
    }

    public Contact[] newArray(int size) {
        return new Contact[size];
    }
}
