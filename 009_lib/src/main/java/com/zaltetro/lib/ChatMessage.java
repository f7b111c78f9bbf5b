/*
 * Holds one chat line as plain mutable fields: sender, display time, content text or file path,
 * and a type code that the adapter reads to choose the left or right bubble.
 */
package com.zaltetro.lib;

public class ChatMessage {
	private String from;
	private String time;
	private String content;
	/**
	 * Defaults to 1, which the adapter shows as an outgoing message on the right; 0 marks a
	 * received message.
	 */
	private int type = 1;

	private String tag;

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public ChatMessage() {

	}

	public ChatMessage(String from, String time, String content, int type) {
		this.from = from;
		this.time = time;
		this.content = content;
		this.type = type;
	}
}
