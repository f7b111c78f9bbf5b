package com.zaltetro.lib.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Parcelable message passed across the service boundary.
 */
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

  /**
   * Reads in the same order writeToParcel writes: type, to, body, subject, from, thread, then the
   * timestamp.
   */
  Message(Parcel paramParcel)
  {
    this.type = paramParcel.readInt();
    this.to = paramParcel.readString();
    this.body = paramParcel.readString();
    this.subject = paramParcel.readString();
    this.from = paramParcel.readString();
    this.thread = paramParcel.readString();
    this.timestamp = new Date(paramParcel.readLong());
  }

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel paramParcel, int paramInt)
  {
    paramParcel.writeInt(this.type);
    paramParcel.writeString(this.to);
    paramParcel.writeString(this.body);
    paramParcel.writeString(this.subject);
    paramParcel.writeString(this.from);
    paramParcel.writeString(this.thread);
    // The timestamp travels as epoch milliseconds. It must be non-null here, or getTime throws
    // NullPointerException.
    paramParcel.writeLong(this.timestamp.getTime());
  }
}
