/*
 * Wraps one message id as a Smack packet extension that is serialized as a bare msgid element; the
 * constructor or setter supplies the text, and toXML places it between the tags unchanged.
 */
package com.zaltetro.lib.xmpp.iq;

import org.jivesoftware.smack.packet.PacketExtension;

//定义一个包扩展必须实现PacketExtension接口，
//getElementName和getNamespace是对该扩展属性的描述，在之后的唯一匹配中会使用
//toXML()重写XMPP协议的书写输出。

public class MsgId implements PacketExtension  {  
    private String msgid;  
    
    public MsgId(String msgid){  
       this.msgid = msgid;  
   }  
    
    @Override
    public String getElementName() {  
       return "msgid";  
   }  

    @Override
    public String getNamespace() {  
       return null;  
   }  
    
    @Override
    public String toXML() {  
    	// For msgid "42" this yields <msgid>42</msgid>; because getNamespace returns null, no
    	// xmlns attribute is written.
    	return "<" + getElementName() + ">" + msgid + "</" + getElementName() + ">";
   }  

	public String getMsgid() {
		return msgid;
	}

	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}
}
