/*
 * Holds a workgroup name and a QuestionItem list as a Smack IQ that can also travel as an Android
 * Parcelable. writeToParcel writes the name and then the typed list. The Parcel constructor behind
 * CREATOR reads them in that order, so both must change together.
 */
package com.zaltetro.lib.xmpp.iq;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaltetro.lib.utils.KFLog;
import org.jivesoftware.smack.packet.IQ;

import java.util.ArrayList;

public class RobotQueryAnswerBymsg extends IQ implements Parcelable
{
	private String workgroupname;
	/**
	 * Non-null from construction so that readTypedList can fill it. getItems returns this list
	 * itself, so a caller's changes show up in later parcels and in toString.
	 */
	private ArrayList<QuestionItem> items = new ArrayList<QuestionItem>();
	
	public RobotQueryAnswerBymsg(){}
	
	public RobotQueryAnswerBymsg(Parcel in)
	{
		workgroupname = in.readString();
		in.readTypedList(items, QuestionItem.CREATOR);
	}
	
	public String getWorkgroupname() {
		return workgroupname;
	}

	public void setWorkgroupname(String workgroupname) {
		this.workgroupname = workgroupname;
	}
	
	public ArrayList<QuestionItem> getItems() {
		return items;
	}

	public void setItems(ArrayList<QuestionItem> items) {
		this.items = items;
	}
	
	@Override
	public String toString() {
		
		String itemString = "";
		// For one item with qid 7 and question Hi, the result is workgroupname:W items:id7
		// question:Hi, and each call also logs the text via KFLog.
		for (int i=0; i<items.size(); i++)
		{
			QuestionItem item = items.get(i);
			itemString += "id" + item.getQid() + " question:" + item.getQuestion();					
		}
		String contentString = "workgroupname:" + workgroupname + " items:" + itemString;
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
		dest.writeTypedList(items);
	}

	public static final Parcelable.Creator<RobotQueryAnswerBymsg> CREATOR = new Parcelable.Creator<RobotQueryAnswerBymsg>()
	{
		@Override
		public RobotQueryAnswerBymsg createFromParcel(Parcel source) 
		{
			return new RobotQueryAnswerBymsg(source);
		}

		@Override
		public RobotQueryAnswerBymsg[] newArray(int size) {
			return new RobotQueryAnswerBymsg[size];
		}	
	};
}
