/*
 * Manages a visitor's place in an XMPP workgroup queue through Smack's Workgroup. registerListener
 * stores each new connection. joinQueue joins the queue at the username plus the workgroup domain,
 * using a submit form it builds, and keeps the Workgroup in an instance field that isInQueue,
 * departQueue and the position and time getters read. When offline, joinQueue instead shows a
 * toast and calls KFInterfaces.visitorLogin with the context from the first getInstance call.
 * departQueue leaves the queue, or calls XmppMuc.leaveRoom when not queued.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;

import com.zaltetro.lib.interfaces.KFInterfaces;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.service.KFSettingsManager;
import com.zaltetro.lib.service.KFXmppManager;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFTools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.workgroup.user.Workgroup;

public class XmppWorkgroup {
	
	private static XmppWorkgroup instance;
	
	/**
	 * Replaced by the listener on each new connection.
	 */
	static XMPPConnection connection;  
	
	/**
	 * Static, but set through the constructor, which only the first getInstance call runs.
	 */
	private static Context context;

    /**
     * 客服
     */
    private Workgroup workgroup;
    
    /**
     * 客服名称与客服实例Map
     */
    private static Map workgroupCache = new HashMap<String, Workgroup>();
    
    private XmppWorkgroup(Context con){
    	this.context=con;
    }
    
    public static XmppWorkgroup getInstance(Context con) 
	{
		if (instance == null) 
		{
			instance = new XmppWorkgroup(con);
		}
		return instance;
	}
    
    public void registerListener(KFXmppManager xmppManager) {    	
    	
        xmppManager.registerConnectionChangeListener(new XmppConnectionChangeListener() {
			
			public void newConnection(XMPPConnection connection) {
				
				XmppWorkgroup.connection = connection;
			}
		});
   
    }
    
    public Boolean isOnline(String workgroup)
    {
    	if(connection != null && connection.isConnected())
		{
			if(connection.isAuthenticated())
			{
				
			}
		}

    	return false;
    }
    
    /**
	 * 加入排队等待队列 
	 */
    public void joinQueue(final String usercustomername)
    {
    	// Requires connected and authenticated; otherwise it falls to the offline branch below.
    	if(connection != null && connection.isConnected() && connection.isAuthenticated())
		{
		        String xmppAddress = usercustomername +  KFTools.APP_AT_WORKGROUP_DOMAIN;
		        workgroup = new Workgroup(xmppAddress, connection);
		        workgroup.addQueueListener(new QueueStatusListener() {
		        });
		        
		        if(workgroup != null) {
		            try {
		                workgroup.joinQueue(createQueueForm());
		            } catch (XMPPException e) {
		                e.printStackTrace();
		                // Clearing it on failure makes isInQueue report false and sends
		                // departQueue to leaving the room.
		                workgroup = null;
		            }
		        }
		}
    	else
    	{
    		KFLog.dd("请先登录");
    		KFMainService.displayToast("离线状态,正在尝试重新登录", null, false);
    		KFInterfaces.visitorLogin(context);    		
    	}
    }
    
    /**
     *判断是否在队列中 
     */
    public Boolean isInQueue()
    {	
    	// False when disconnected, unauthenticated, or when no queue was joined.
    	if(connection != null && connection.isConnected())
		{
			if(connection.isAuthenticated())
			{
		    	if(workgroup != null && workgroup.isInQueue()){
		            return true;
		        }
		    	else
		    		return false;
			}
			else
				return false;
		}
		else
			return false;
    }
    
    /**
     *退出队列
     */    
    public void departQueue() {
    	// Does nothing when disconnected or unauthenticated.
    	if(connection != null && connection.isConnected())
		{
			if(connection.isAuthenticated())
			{		
				if(workgroup != null && workgroup.isInQueue()){
		            try {
		                workgroup.departQueue();
		                // Cleared only after a successful depart; on failure the old workgroup is
		                // kept.
		                workgroup = null;
		            } catch (XMPPException e) {
		                e.printStackTrace();
		            }
		        }
		        else{
		        	//没在客服中，有可能在聊天中
		        	XmppMuc.leaveRoom();
		        }		
			 }
		}
    }
    
    /**
     * 取得排队者当前位置
     */
    public int getQueuePosition(){
    	// Reads the workgroup set by a successful joinQueue, so it needs one first; the same holds
    	// for the remaining time.
    	return workgroup.getQueuePosition();
    }
    
    /**
     * 取得排队者需要等待的时间
     */
    public int getQueueRemainingTime(){
    	return workgroup.getQueueRemainingTime();
    }
    
    /**
     * 构建排队的forms
     */
    protected Form createQueueForm(){
    	//构建提交form
        String username=KFSettingsManager.getSettingsManager(context).getUsername();
        String email="test@163.com";
        String question = "hello world";        

        Map props = new HashMap();
        props.put("username", username);
        props.put("email", email);
        props.put("question", question);

        //将数据封装进form的field当中
        Form completionForm = new Form(Form.TYPE_SUBMIT);

        Iterator it = props.keySet().iterator();

        while(it.hasNext()){
        	String variable = (String) it.next();
            Object objVal = props.get(variable);
            String value = objVal.toString();

            //利用StringUtils将特殊字符转换为安全字符串
            variable = StringUtils.escapeForXML(variable);
            // Escapes XML special characters, e.g. "a<b" becomes "a&lt;b".
            value = StringUtils.escapeForXML(value);

            // Each field is single-line text. It is added before setAnswer because Smack's
            // Form.setAnswer looks the field up by its variable name and rejects names not in the
            // form.
            FormField formField = new FormField(variable);
            formField.setType(FormField.TYPE_TEXT_SINGLE);
            completionForm.addField(formField);

            completionForm.setAnswer(variable, value);

        }
        return completionForm;
    }
    
	
}
