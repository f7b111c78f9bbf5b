/*
 * A Parcelable chat message carrying type, recipient, body, subject, sender, thread and timestamp,
 * so it can pass between components or processes. The Parcel constructor reads fields in the same
 * order writeToParcel writes them, and the timestamp travels as milliseconds since the epoch.
 */
package com.zaltetro.lib.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Message
  implements Parcelable
{
  public static final Parcelable.Creator CREATOR = new MessageCreator();

  private int type;
  private String to;
  private String body;
  private String subject;
  private String from;
  private String thread;
  private Date timestamp;

  Message(Parcel parcel)
  {
    this.type = parcel.readInt();
    this.to = parcel.readString();
    this.body = parcel.readString();
    this.subject = parcel.readString();
    this.from = parcel.readString();
    this.thread = parcel.readString();
    // The long read back is wrapped in a new Date, so the rebuilt timestamp equals the written one
    // to the millisecond.
    this.timestamp = new Date(parcel.readLong());
  }

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeInt(this.type);
    parcel.writeString(this.to);
    parcel.writeString(this.body);
    parcel.writeString(this.subject);
    parcel.writeString(this.from);
    parcel.writeString(this.thread);
    // timestamp must be non-null here, or getTime throws NullPointerException.
    parcel.writeLong(this.timestamp.getTime());
  }
}
