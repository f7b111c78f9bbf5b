/*
 * Sends a support chat client's custom workgroup and robot requests over XMPP (agent ratings, a
 * visitor nickname notice, robot join, question and answer-rating requests, left messages) and
 * joins or leaves a Smack workgroup queue. A single shared instance reads the connection from a
 * static field that only the listener added in registerListener fills, so registerListener must
 * run before any request can go out. Each public sender checks that the connection exists, is
 * connected and is authenticated, builds one private IQ subclass and sends it. When the check
 * fails it sends nothing and starts a visitor login instead. Workgroup packets go to the workgroup
 * name plus the workgroup domain suffix, and robot packets go to the robot domain.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.interfaces.KFInterfaces;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.service.KFXmppManager;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFSettingsManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.workgroup.user.Workgroup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * XMPP工作组请求发送类：评价、留言、机器人问答等
 */
public class XmppWorkgroup {

	/**
	 * Null until the connection manager reports a connection; replaced on each report, so every
	 * sender uses the latest connection.
	 */
	private static XMPPConnection sConnection;
	
	/**
	 * Set only by the constructor, which runs once, so the context from the first getInstance call
	 * is kept.
	 */
	private static Context sContext = null;
	
	/**
	 * Read by every inner packet class to build the sender JID and addresses.
	 */
	private static KFSettingsManager sSettingsManager = null;
	

	/**
	 * Created lazily by getInstance.
	 */
	private static XmppWorkgroup sXmppWorkgroup = null;

	// the workgroup whose queue joinQueue joined (XEP-0142)
	private Workgroup workgroup;

	private XmppWorkgroup(Context ctx) {

		sContext = ctx;
		sSettingsManager = KFSettingsManager.getSettingsManager(ctx);
	}

	/**
	 * The first call creates the instance; later calls return it and ignore their ctx argument.
	 */
	public static XmppWorkgroup getInstance(Context ctx) {

		if(sXmppWorkgroup == null){
			sXmppWorkgroup = new XmppWorkgroup(ctx);
		}

		return sXmppWorkgroup;
	}

	/**
	 * Returns true only when all three conditions hold; the senders below repeat the same check
	 * inline.
	 */
	public static boolean isConnected(){
		if(sConnection != null && sConnection.isConnected() && sConnection.isAuthenticated())
			return true;
		else
			return false;
	}

	/**
	 * Without this, sConnection stays null and every sender falls into the re-login branch.
	 */
	public void registerListener(KFXmppManager xmppMgr) {

		
		XmppConnectionChangeListener listener = new XmppConnectionChangeListener() {
			@Override
			public void newConnection(XMPPConnection connection) {
				// Runs for each new connection the manager reports, for example after a reconnect,
				// so later requests use it.
				sConnection = connection;
			}
		};
		xmppMgr.registerConnectionChangeListener(listener);
	}

	/**
	 * Unlike the other senders, does nothing at all when offline; no login is started.
	 */
	public void presenceAvailable(){

		if(isConnected()){
			Presence presence = new Presence(Presence.Type.available);
			sConnection.sendPacket(presence);
		}
	}

	/**
	 * IQ set sent to the workgroup, carrying the agent JID, the score and the free-text comment in
	 * a rate2 element.
	 */
	private class RateAgentPacket extends IQ {

		private String agentJID; //客服JID
		private String rate; //最终评分
		private String commentString;//评价内容

		// 评论
		public RateAgentPacket(String workgroupJID, String agentjid, String rating, String comment) {

			// The settings suffix is appended directly to the username with no separator added
			// here.
			String from = sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain();
			// parseName keeps the part of the workgroup JID before '@', so the packet ID is the
			// stored chat session ID for that workgroup.
			setPacketID(sSettingsManager.getChatSessionId(StringUtils.parseName(workgroupJID)));
			setFrom(from);
			setTo(workgroupJID);
			setType(IQ.Type.SET);

			agentJID = agentjid;
			rate = rating;
			commentString = comment;
		}

		@Override
		public String getChildElementXML() {

			StringBuilder buf = new StringBuilder();
			// Only the comment goes through escapeForXML; the jid and rate values are written as
			// given.
			buf.append("<rate2 xmlns=\"")
			.append(KFConstants.ZALTETRO_WORKGROUP_NAMESPACE)
			.append("\" jid=\"")
			.append(agentJID)
			.append("\" rate = \"")
			.append(rate)
			.append("\" comment = \"")
			.append(StringUtils.escapeForXML(commentString))
			.append("\" />");

			return buf.toString();		
		}
	}

	/**
	 * Takes bare names and appends the domain suffixes, so "sales" becomes "sales" plus the
	 * workgroup suffix. When offline the rating is dropped, not queued; the caller must send it
	 * again after login.
	 */
	public void rateAgent(final String workgroupName, final String agentName, final String rate, final String comment) {


		if(sConnection != null && sConnection.isConnected() && sConnection.isAuthenticated()){

			String workgroupJID = workgroupName + sSettingsManager.getAppAtWorkgroupDomain();
			String agentJID = agentName + sSettingsManager.getAppAtDomain();
			RateAgentPacket ratePacket = new RateAgentPacket(workgroupJID, agentJID, rate, comment);

			sConnection.sendPacket(ratePacket);		
		}else{
			// 重新登录
			KFAPIs.visitorLogin(sContext);
		}

	}



	/**
	 * Rating variant that identifies the chat by session ID, visitor nickname and agent user name
	 * instead of an agent JID.
	 */
	private class RateAgentPacket5 extends IQ {

		private String m_sessionId; //会话ID
		private String m_nickname; //昵称
		private String m_agentname;//客服用户名
		private String m_rate; //满意度
		private String m_comment;//评价内容

		// 评论
		public RateAgentPacket5(String workgroupJID, String sessionid, String nickname, String agentname, String rate, String comment) {

			String from = sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain();
			setPacketID(sSettingsManager.getChatSessionId(StringUtils.parseName(workgroupJID)));
			setFrom(from);
			setTo(workgroupJID);
			setType(IQ.Type.SET);

			m_sessionId = sessionid;
			m_nickname = nickname;			
			m_agentname = agentname;
			m_rate = rate;
			m_comment = comment;
		}

		@Override
		public String getChildElementXML() {

			StringBuilder buf = new StringBuilder();
			// Nickname and comment are escaped as free text; session ID, agent name and rate are
			// written as given.
			buf.append("<rate5 xmlns=\"")
			.append(KFConstants.ZALTETRO_WORKGROUP_NAMESPACE)
			.append("\" sessionid = \"")
			.append(m_sessionId)
			.append("\" nickname = \"")
			.append(StringUtils.escapeForXML(m_nickname))
			.append("\" agentname = \"")
			.append(m_agentname)
			.append("\" rate = \"")
			.append(m_rate)
			.append("\" comment = \"")
			.append(StringUtils.escapeForXML(m_comment))
			.append("\"/>");

			return buf.toString();		
		}
	}

	/**
	 * Unlike rateAgent, agentname is sent as given, without a domain suffix.
	 */
	public void rateAgent5(final String workgroupName, final String sessionid, final String nickname, final String agentname, final String rate, final String comment) {

		
		if(sConnection != null && sConnection.isConnected() && sConnection.isAuthenticated()){

			String workgroupJID = workgroupName + sSettingsManager.getAppAtWorkgroupDomain();
			RateAgentPacket5 ratePacket = new RateAgentPacket5(workgroupJID, sessionid, nickname, agentname, rate, comment);

			sConnection.sendPacket(ratePacket);		
		}else{
			// 重新登录
			KFAPIs.visitorLogin(sContext);
		}
	}
	
	/**
	 * 
	 * 访客直呼时发送NICK给客服
	 *
	 */
	private class MsgPreKnowBackPacket extends IQ {

		private String m_agentjid; //客服ID
		private String m_content; //访客昵称

		/**
		 * Same sender, packet ID and workgroup address rules as the rating packets.
		 */
		public MsgPreKnowBackPacket(String workgroupJID, String agentjid, String content) {

			String from = sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain();
			setPacketID(sSettingsManager.getChatSessionId(StringUtils.parseName(workgroupJID)));
			setFrom(from);
			setTo(workgroupJID);
			setType(IQ.Type.SET);

			m_agentjid = agentjid;
			m_content = content;
		}

		@Override
		public String getChildElementXML() {

			StringBuilder buf = new StringBuilder();
			buf.append("<msgpreknowback xmlns=\"")
			.append(KFConstants.ZALTETRO_WORKGROUP_NAMESPACE)
			.append("\" agentjid=\"")
			.append(m_agentjid)
			.append("\" content = \"")
			.append(StringUtils.escapeForXML(m_content))
			.append("\" />");

			return buf.toString();		
		}

	}

	/**
	 * agentjid is passed through unchanged, so callers supply a complete JID here.
	 */
	public void msgPreKnowBack(final String workgroupName, final String agentjid, final String content) {

		
		if(sConnection != null && sConnection.isConnected() && sConnection.isAuthenticated()){

			String workgroupJID = workgroupName + sSettingsManager.getAppAtWorkgroupDomain();
			MsgPreKnowBackPacket ratePacket = new MsgPreKnowBackPacket(workgroupJID, agentjid, content);

			sConnection.sendPacket(ratePacket);		
		}else{
			// 重新登录
			KFAPIs.visitorLogin(sContext);
		}
	}

	/**
	 * Addressed to the robot domain, not a workgroup, and sets no packet ID; the workgroup name
	 * travels inside the element.
	 */
	private class RobotJoinChat extends IQ {

		private String m_workgroupName;

		public RobotJoinChat(String workgroupName) {

			m_workgroupName = workgroupName;
			setFrom(sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain());
			// The robot domain string is used as the whole 'to' address.
			setTo(sSettingsManager.getAppRobotDomain());
			// GET, like the two query packets; only RobotRateAnswer uses SET.
			setType(IQ.Type.GET);
		}

		@Override
		public String getChildElementXML() {
			StringBuilder buf = new StringBuilder();
			buf.append("<robot-join-chat2 xmlns=\"")
			.append(KFConstants.ZALTETRO_ROBOT_NAMESPACE)
			.append("\" workgroupname = \"")
			.append(m_workgroupName)
			.append("\"/>");
			return buf.toString();		
		}
	}

	/**
	 * Asks the robot service to join the chat for the named workgroup; offline falls back to
	 * login.
	 */
	public void robotJoinChat(final String workgroupName) {

		
		if(sConnection != null && sConnection.isConnected() && sConnection.isAuthenticated()){

			RobotJoinChat robotJoinPacket = new RobotJoinChat(workgroupName);
			sConnection.sendPacket(robotJoinPacket);		
		}else{
			// 重新登录
			KFAPIs.visitorLogin(sContext);
		}	
	}

	/**
	 * Requests the answer for one known question ID from the robot service.
	 */
	private class RobotQueryAnswer extends IQ {

		private String m_workgroupnameString;
		private String m_questionidString;

		public RobotQueryAnswer(String workgroupname, String questionid) {

			m_workgroupnameString = workgroupname;
			m_questionidString = questionid;
			setFrom(sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain());
			setTo(sSettingsManager.getAppRobotDomain());
			setType(IQ.Type.GET);
		}

		@Override
		public String getChildElementXML() {

			StringBuilder buf = new StringBuilder();
			buf.append("<robot-query-answer xmlns=\"")
			.append(KFConstants.ZALTETRO_ROBOT_NAMESPACE)
			.append("\" workgroupname = \"")
			.append(m_workgroupnameString)
			.append("\" questionid = \"")
			.append(m_questionidString)
			.append("\"/>");
			return buf.toString();		
		}
	}

	/**
	 * workgroupname is the bare name; it goes into the element, not into the address.
	 */
	public void robotQueryAnswer(final String workgroupname, final String questionid) {

		
		if(sConnection != null && sConnection.isConnected() && sConnection.isAuthenticated()){

			RobotQueryAnswer robotQueryPacket = new RobotQueryAnswer(workgroupname, questionid);
			sConnection.sendPacket(robotQueryPacket);		
		}else{
			// 重新登录
			KFAPIs.visitorLogin(sContext);
		}	
	}

	/**
	 * Free-text question to the robot; the message text is escaped before it is written.
	 */
	private class RobotQueryAnswerByMsg extends IQ {

		private String m_workgroupnameString;
		private String m_msgString;

		public RobotQueryAnswerByMsg(String workgroupname, String msg) {

			m_workgroupnameString = workgroupname;
			m_msgString = msg;
			setFrom(sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain());
			setTo(sSettingsManager.getAppRobotDomain());
			setType(IQ.Type.GET);
		}

		@Override
		public String getChildElementXML() {

			StringBuilder buf = new StringBuilder();
			buf.append("<robot-query-answer-bymsg2 xmlns=\"")
			.append(KFConstants.ZALTETRO_ROBOT_NAMESPACE)
			.append("\" workgroupname = \"")
			.append(m_workgroupnameString)
			.append("\" msg = \"")
			.append(StringUtils.escapeForXML(m_msgString))
			.append("\"/>");
			return buf.toString();		
		}
	}

	/**
	 * Same connection check and login fallback as the other robot senders.
	 */
	public void robotQueryAnswerByMsg(final String workgroupname, final String msg) {

		
		if(sConnection != null && sConnection.isConnected() && sConnection.isAuthenticated()){

			RobotQueryAnswerByMsg robotQueryBymsgPacket = new RobotQueryAnswerByMsg(workgroupname, msg);
			sConnection.sendPacket(robotQueryBymsgPacket);		
		}else{
			// 重新登录
			KFAPIs.visitorLogin(sContext);
		}	
	}

	/**
	 * SET because it records the visitor's rating of a robot answer.
	 */
	private class RobotRateAnswer extends IQ {

		private String m_workgroupnameString;
		private String m_questionidString;
		private String m_rateString;

		public RobotRateAnswer(String workgroupname, String questionid, String rate) {

			m_workgroupnameString = workgroupname;
			m_questionidString = questionid;
			m_rateString = rate;
			setFrom(sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain());
			setTo(sSettingsManager.getAppRobotDomain());
			setType(IQ.Type.SET);
		}

		@Override
		public String getChildElementXML() {

			StringBuilder buf = new StringBuilder();
			buf.append("<robot-rate-answer xmlns=\"")
			.append(KFConstants.ZALTETRO_ROBOT_NAMESPACE)
			.append("\" workgroupname = \"")
			.append(m_workgroupnameString)
			.append("\" questionid = \"")
			.append(m_questionidString)
			.append("\" rate = \"")
			.append(m_rateString)
			.append("\"/>");
			return buf.toString();		
		}
	}

	/**
	 * questionid identifies which answer is rated; rate is written into the element as given.
	 */
	public void robotRateAnswer(final String workgroupname, final String questionid, final String rate) {

		

		if(sConnection != null && sConnection.isConnected() && sConnection.isAuthenticated()){

			RobotRateAnswer robotRatePacket = new RobotRateAnswer(workgroupname, questionid, rate);
			sConnection.sendPacket(robotRatePacket);		
		}else{
			// 重新登录
			KFAPIs.visitorLogin(sContext);
		}	
	}
	
	/**
	 * The constructor builds the workgroup JID itself, so callers pass only the bare workgroup
	 * name.
	 */
	private class LeaveMessage extends IQ {

		private String m_mobileString;
		private String m_contentString;
		private String m_replyTypeString;

		private LeaveMessage(String workgroupName, String mobile, String content, String replyType) {
			m_mobileString = mobile;
			m_contentString = content;
			m_replyTypeString = replyType;
			setFrom(sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain());
			setTo(workgroupName + sSettingsManager.getAppAtWorkgroupDomain());
			setType(IQ.Type.SET);
		}

		@Override
		public String getChildElementXML() {
			StringBuilder buf = new StringBuilder();
			// Mobile and content are escaped; the reply type is written as given.
			buf.append("<leave-message xmlns=\"")
			.append(KFConstants.ZALTETRO_WORKGROUP_NAMESPACE)
			.append("\" mobile = \"")
			.append(StringUtils.escapeForXML(m_mobileString))
			.append("\" content = \"")
			.append(StringUtils.escapeForXML(m_contentString))
			.append("\" reply = \"")
			.append(m_replyTypeString)			
			.append("\" />");

			return buf.toString();			
		}		
	}
	
	/**
	 * Offline calls send nothing and start a visitor login.
	 */
	public void leaveMessage(final String workgroupName, final String mobile, final String content, final String replyType) {
		
		
		if(sConnection != null && sConnection.isConnected() && sConnection.isAuthenticated() ){

			LeaveMessage leaveMsgPacket = new LeaveMessage(workgroupName, mobile, content, replyType);
			sConnection.sendPacket(leaveMsgPacket);		
		}else{
			// 重新登录
			KFAPIs.visitorLogin(sContext);
		}	
	}


    /**
	 * 加入排队等待队列 
	 */
    public void joinQueue(final String usercustomername)
    {
    	// Each successful call creates a new Workgroup and replaces the field, so departQueue acts
    	// on the most recent queue joined.
    	if(sConnection != null && sConnection.isConnected() && sConnection.isAuthenticated())
		{
		        String xmppAddress = usercustomername +  sSettingsManager.getAppAtWorkgroupDomain();
		        workgroup = new Workgroup(xmppAddress, sConnection);
		        // Added before joining, so the listener can receive queue updates caused by the
		        // join.
		        workgroup.addQueueListener(new QueueStatusListener() {
		        });
		        
		        if(workgroup != null) {
		            try {
		                // On failure a toast is shown and the field still holds the Workgroup,
		                // though departQueue will skip it unless isInQueue is true.
		                workgroup.joinQueue(createQueueForm());
		            } catch (XMPPException e) {
		                e.printStackTrace();
		                KFMainService.displayToast("排队失败,请稍后重试", null, false);
		            }
		        }
		}
    	else
    	{
    		// Offline path logs, warns the user and starts a visitor login through KFInterfaces
    		// instead of KFAPIs.
    		KFLog.dd("请先登录");
    		KFMainService.displayToast("离线状态,正在尝试重新登录", null, false);
    		KFInterfaces.visitorLogin(sContext);    		
    	}
    }

    /**
     *退出队列
     */    
    public void departQueue() {
    	// Does nothing when disconnected or not authenticated.
    	if(sConnection != null && sConnection.isConnected())
		{
			if(sConnection.isAuthenticated())
			{		
				// Departs only when the workgroup reports being queued; the field is cleared only
				// on success, so a later call goes to the room branch.
				if(workgroup != null && workgroup.isInQueue()){
		            try {
		                workgroup.departQueue();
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
     * 构建排队的forms
     */
    protected Form createQueueForm(){
    	//构建提交form
        String username=KFSettingsManager.getSettingsManager(sContext).getUsername();
        String email="test@163.com";
        String question = "hello world";        

        // Three text answers: the stored username and two fixed values for email and question.
        Map props = new HashMap();
        props.put("username", username);
        props.put("email", email);
        props.put("question", question);

        //将数据封装进form的field当中
        Form completionForm = new Form(Form.TYPE_SUBMIT);

        // HashMap iteration order is unspecified, so field order in the submitted form is not
        // fixed.
        Iterator it = props.keySet().iterator();

        while(it.hasNext()){
        	String variable = (String) it.next();
            Object objVal = props.get(variable);
            String value = objVal.toString();

            //利用StringUtils将特殊字符转换为安全字符串
            variable = StringUtils.escapeForXML(variable);
            // Escapes XML special characters, e.g. "a<b" becomes "a&lt;b".
            value = StringUtils.escapeForXML(value);

            // The field must be added before setAnswer, since Smack's Form.setAnswer looks up an
            // existing field and throws IllegalArgumentException if none matches.
            FormField formField = new FormField(variable);
            formField.setType(FormField.TYPE_TEXT_SINGLE);
            completionForm.addField(formField);

            completionForm.setAnswer(variable, value);

        }
        // A submit-type form holding one single-line text field and answer per map entry.
        return completionForm;
    }
}
