/*
 * Holds a workgroup name, welcome text and a QuestionItem list as a Smack IQ that can also travel
 * as an Android Parcelable. writeToParcel writes the two strings and then the typed list. The
 * private Parcel constructor, reached through CREATOR, reads them back in that same order, so
 * adding a field means changing both together.
 */
package com.zaltetro.lib.xmpp.iq;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaltetro.lib.utils.KFLog;
import org.jivesoftware.smack.packet.IQ;

import java.util.ArrayList;

public class RobotJoinChat extends IQ implements Parcelable
{
	private String workgroupname;
	private String welcometext;
	/**
	 * Created at declaration so that readTypedList in the Parcel constructor has a non-null list
	 * to fill. getItems hands out this live list.
	 */
	private ArrayList<QuestionItem> items = new ArrayList<QuestionItem>();
	
	public RobotJoinChat(){}
	private RobotJoinChat(Parcel in)
	{
		workgroupname = in.readString();
		welcometext = in.readString();
		in.readTypedList(items, QuestionItem.CREATOR);
	}
	public String getWorkgroupname() {
		return workgroupname;
	}

	public void setWorkgroupname(String workgroupname) {
		this.workgroupname = workgroupname;
	}
	public String getWelcometext() {
		return welcometext;
	}
	public void setWelcometext(String welcometext) {
		this.welcometext = welcometext;
	}	
	public ArrayList<QuestionItem> getItems() {
		return items;
	}
	public void setItems(ArrayList<QuestionItem> items) {
		this.items = items;
	}
	
	@Override
	public String toString() {
		
		// Items are joined with no separator between them, so two items with qids 1 and 2 give id1
		// question:Aid2 question:B.
		String itemString = "";
		for (int i=0; i<items.size(); i++)
		{
			QuestionItem item = items.get(i);
			itemString += "id" + item.getQid() + " question:" + item.getQuestion();					
		}
		String contentString = "workgroupname:" + workgroupname + " welcometext:" + welcometext + " items:" + itemString;
		// Every call to toString logs the text through KFLog before returning it.
		KFLog.d(contentString);		
		
		return contentString;	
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
		dest.writeString(workgroupname);
		dest.writeString(welcometext);
		dest.writeTypedList(items);
	}
	
	public static final Parcelable.Creator<RobotJoinChat> CREATOR = new Creator<RobotJoinChat>() {
		
		@Override
		public RobotJoinChat[] newArray(int size) {
			return new RobotJoinChat[size];
		}
		
		@Override
		public RobotJoinChat createFromParcel(Parcel source) {
			return new RobotJoinChat(source);
		}
	};
}
