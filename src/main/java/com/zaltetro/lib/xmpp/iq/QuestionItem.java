/*
 * Holds a question's id and text, and lets Android pass them between components by writing both
 * strings to a Parcel and rebuilding from it.
 */
package com.zaltetro.lib.xmpp.iq;

import android.os.Parcel;
import android.os.Parcelable;

public class QuestionItem implements Parcelable {

	private String qid;
	
	private String question;

	public String getQid() {
		return qid;
	}

	public void setQid(String qid) {
		this.qid = qid;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}
	
	private QuestionItem(Parcel in) {
		// Reads in the order writeToParcel writes, qid then question; changing either order would
		// swap the two fields.
		qid = in.readString();
		question = in.readString();
	}
	
	public QuestionItem() {
		
	}
	

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(qid);
		dest.writeString(question);
	}
	
	/**
	 * Android uses this static factory to rebuild items and arrays from a Parcel.
	 */
	public static final Creator<QuestionItem> CREATOR = new Creator<QuestionItem>() {

		@Override
		public QuestionItem createFromParcel(Parcel source) {
			return new QuestionItem(source);
		}

		@Override
		public QuestionItem[] newArray(int size) {
			return new QuestionItem[size];
		}
		
	};

}
