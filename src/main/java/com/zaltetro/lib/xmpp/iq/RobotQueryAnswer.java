/*
 * Holds a workgroup name, question id, answer text and a QuestionItem list as a Smack IQ that can
 * also travel as an Android Parcelable. writeToParcel writes the three strings and then the typed
 * list. The Parcel constructor that CREATOR calls reads them back in that same order, so the two
 * must change together.
 */
package com.zaltetro.lib.xmpp.iq;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaltetro.lib.utils.KFLog;
import org.jivesoftware.smack.packet.IQ;

import java.util.ArrayList;

public class RobotQueryAnswer extends IQ implements Parcelable
{
	private String workgroupname;
	private String questionid;
	private String answertext;
	/**
	 * Initialised at declaration so that readTypedList in the Parcel constructor fills an existing
	 * list rather than a null one.
	 */
	private ArrayList<QuestionItem> items = new ArrayList<QuestionItem>();
	
	public RobotQueryAnswer(){}
	
	/**
	 * This constructor is public, unlike RobotJoinChat's, so callers can also build an instance
	 * directly from a Parcel positioned at this object's data.
	 */
	public RobotQueryAnswer(Parcel in)
	{
		workgroupname = in.readString();
		questionid = in.readString();
		answertext = in.readString();
		in.readTypedList(items, QuestionItem.CREATOR);
	}
	
	public String getWorkgroupname() {
		return workgroupname;
	}

	public void setWorkgroupname(String workgroupname) {
		this.workgroupname = workgroupname;
	}

	public String getQuestionid() {
		return questionid;
	}

	public void setQuestionid(String questionid) {
		this.questionid = questionid;
	}

	public String getAnswertext() {
		return answertext;
	}

	public void setAnswertext(String answertext) {
		this.answertext = answertext;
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
		// Each item adds id, its qid, then question: and its text, with nothing between items. An
		// empty list leaves the text after items: blank.
		for (int i=0; i<items.size(); i++)
		{
			QuestionItem item = items.get(i);
			itemString += "id" + item.getQid() + " question:" + item.getQuestion();					
		}
		String contentString = "workgroupname:" + workgroupname + "questionid:" + questionid + " answertext:" + answertext + " items:" + itemString;
		// Logged through KFLog on every call.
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
		dest.writeString(questionid);
		dest.writeString(answertext);
		dest.writeTypedList(items);
	}
	
	public static final Parcelable.Creator<RobotQueryAnswer> CREATOR = new Parcelable.Creator<RobotQueryAnswer>()
	{
		@Override
		public RobotQueryAnswer createFromParcel(Parcel source) 
		{
			return new RobotQueryAnswer(source);
		}

		@Override
		public RobotQueryAnswer[] newArray(int size) {
			return new RobotQueryAnswer[size];
		}	
	};
}
