/*
 * Carries one agent JID string as a Smack IQ that can also cross Android component boundaries as a
 * Parcelable. writeToParcel writes only that string, and the private Parcel constructor reached
 * through CREATOR reads it back, so the two must stay in step if a field is added.
 */
package com.zaltetro.lib.xmpp.iq;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.IQ;

public class MsgPreKnow extends IQ implements Parcelable
{   
	private String m_agentjid;
	
	public MsgPreKnow(){}
	private MsgPreKnow(Parcel in)
	{
		m_agentjid = in.readString();
	}
	
	public String getM_agentjid() {
		return m_agentjid;
	}

	public void setM_agentjid(String m_agentjid) {
		this.m_agentjid = m_agentjid;
	}
	
	public String toString()
	{
		return m_agentjid;
	}
	
	@Override
	public String getChildElementXML() 
	{
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(m_agentjid);
	}
	
	public static final Parcelable.Creator<MsgPreKnow> CREATOR = new Creator<MsgPreKnow>() {
		
		@Override
		public MsgPreKnow[] newArray(int size) {
			return new MsgPreKnow[size];
		}
		
		@Override
		public MsgPreKnow createFromParcel(Parcel source) {
			return new MsgPreKnow(source);
		}
	};
}
