/*
 * Both methods are stateless; createFromParcel leaves all field reading to Message's Parcel
 * constructor.
 */
package com.zaltetro.lib.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a Message from a Parcel (Message.CREATOR).
 */
class MessageCreator implements Parcelable.Creator<Message> {

    public Message createFromParcel(Parcel source) {
        return new Message(source);
    }

    /**
     * Every slot starts null.
     */
    public Message[] newArray(int size) {
        return new Message[size];
    }
}
