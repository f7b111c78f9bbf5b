/*
 * Holds one chat entry's sender, time text, content and integer type; the no-arg constructor plus
 * setters let callers fill an entry in field by field.
 */
package com.zaltetro.lib;

public class ChatMessage
{

    public ChatMessage()
    {
        // The type defaults to 1; IncomingMessageTask sets 0 for received entries, and
        // PhotoMessageHandler sets 1 for photos sent from this side.
        type = 1;
    }

    public ChatMessage(String sender1, String time1, String content1, int type1)
    {
        type = 1;
        sender = sender1;
        time = time1;
        content = content1;
        // This value replaces the default of 1 assigned above.
        type = type1;
    }

    public String getSender()
    {
        return sender;
    }

    public void setSender(String sender1)
    {
        sender = sender1;
    }

    public String getTime()
    {
        return time;
    }

    public void setTime(String time1)
    {
        time = time1;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content1)
    {
        content = content1;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type1)
    {
        type = type1;
    }

    private String sender;
    private String time;
    private String content;
    private int type;
    private String extra;
    
    public void setExtra(String extra) {
		this.extra = extra;
	}
    
}
