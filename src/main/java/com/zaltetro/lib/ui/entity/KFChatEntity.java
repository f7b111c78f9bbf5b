/*
 * Plain data holder for one stored chat message. compareTo looks only at the integer id and
 * ignores the timestamp, so rows with equal ids compare as 0 whatever else they hold. Two sets of
 * accessors read and write the same fields under different names, so a value set through setText
 * is the one getContent returns, and setDate likewise feeds getTimestamp. The six-argument
 * constructor fills only the fields it is given.
 */
package com.zaltetro.lib.ui.entity;

/**
 * One chat message, as the message4 table holds it. Sorting puts older rows (lower _id) first.
 */
public class KFChatEntity implements Comparable<KFChatEntity> {

    private int id;
    private String msgid;
    private String sessionid;
    private String username;
    private String workgroupname;
    private String agentname;
    private String agentnickname;
    private String agentavatar;
    private String content;
    private String type;
    private String voicelength;
    private int issend;
    private int isread;
    private String timestamp;
    private int sendstatus;

    /**
     * Leaves every field null or 0 for the setters to fill.
     */
    public KFChatEntity() {
    }

    /**
     * A row of the older message table (MessageStore): the peer's name, time, text, voice length.
     */
    public KFChatEntity(int id, String name, String time, String msg, String voiceLength, int issend) {
        // Fields not passed here (msgid, sessionid, workgroupname, the agent fields, type, isread,
        // sendstatus) stay null or 0.
        this.id = id;
        this.username = name;
        this.timestamp = time;
        this.content = msg;
        this.voicelength = voiceLength;
        this.issend = issend;
    }

    @Override
    public int compareTo(KFChatEntity other) {
        // Comparing rather than subtracting avoids int overflow: with id = Integer.MIN_VALUE and
        // other.id = 1, id - other.id would wrap to a positive value and misorder the pair; here 3
        // against 7 gives -1.
        return id < other.id ? -1 : (id == other.id ? 0 : 1);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMsgid() {
        return msgid;
    }

    public void setMsgid(String msgid) {
        this.msgid = msgid;
    }

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setWorkgroupname(String workgroupname) {
        this.workgroupname = workgroupname;
    }

    public String getAgentname() {
        return agentname;
    }

    public void setAgentname(String agentname) {
        this.agentname = agentname;
    }

    public void setAgentnickname(String agentnickname) {
        this.agentnickname = agentnickname;
    }

    public void setAgentavatar(String agentavatar) {
        this.agentavatar = agentavatar;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVoicelength() {
        return voicelength;
    }

    public void setVoicelength(String voicelength) {
        this.voicelength = voicelength;
    }

    public int getIssend() {
        return issend;
    }

    public void setIssend(int issend) {
        this.issend = issend;
    }

    public void setIsread(int isread) {
        this.isread = isread;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getSendstatus() {
        return sendstatus;
    }

    public void setSendstatus(int sendstatus) {
        this.sendstatus = sendstatus;
    }

    // the names the older adapters (006 ChatMessageAdapter, KFQChatActivity) use for the same fields
    public int isSend() {
        // Returns the int flag itself, the same value as getIssend, not a boolean.
        return issend;
    }

    public void setSend(int issend) {
        this.issend = issend;
    }

    public String getText() {
        return content;
    }

    public void setText(String text) {
        this.content = text;
    }

    public String getDate() {
        return timestamp;
    }

    public void setDate(String date) {
        this.timestamp = date;
    }

    /**
     * Returns the voice length, not the message time; the time is read through getDate or
     * getTimestamp.
     */
    public String getTime() {
        return voicelength;
    }

    public void setTime(String time) {
        this.voicelength = time;
    }
}
