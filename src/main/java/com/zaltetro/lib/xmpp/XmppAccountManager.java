/*
 * Creates XMPP accounts, starts logins, and sends custom IQ requests for app-key checks, workgroup
 * status, FAQ, menus, chat sessions and message acks. register opens its own short-lived
 * connection to create an account, then broadcasts the result. The login methods save credentials
 * in the settings and ask the service to connect with the CONNECT action. registerListener keeps
 * the service's live connection in sConnection, and every request method sends its packet over
 * that connection. All state is held in static fields that the constructor fills, so getInstance
 * must run before register or any other call.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import org.OpenUDID.OpenUDID_manager;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.service.KFXmppManager;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFNetworkUtils;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFTools;
import com.zaltetro.lib.utils.KFUtils;
import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;

/**
 * Singleton whose context, settings and connection are static, so the static register and every
 * instance method share the same values.
 */
public class XmppAccountManager {
    /**
     * Source of the username, password, domains and chat session ids that the login methods store
     * and the IQ packets read.
     */
    private static KFSettingsManager sSettingsManager; 
    private static Context sContext = null;
    private static XmppAccountManager sXmppAccountManager = null;      
    /**
     * Live, service-owned connection set only by the listener from registerListener; it stays null
     * until the service reports a connection.
     */
    private static XMPPConnection sConnection = null;
    /**
     * Filled only in loginWithOpenUDID, when the OpenUDID is available, as the suffix of the
     * generated username.
     */
    private static String sAppKey;
    
    /**
     * Overwrites the static context and settings, so the instance and the static register both
     * depend on this running once.
     */
    private XmppAccountManager(Context ctx){
        sContext = ctx;
        sSettingsManager = KFSettingsManager.getSettingsManager(ctx);
    }
    
    public static XmppAccountManager getInstance(Context ctx){
        // Not synchronized; only the first call's context is kept, and later calls return the same
        // instance and ignore ctx.
        if (sXmppAccountManager == null)
            sXmppAccountManager = new XmppAccountManager(ctx);
        
        return sXmppAccountManager;
    }

    /**
     * 返回成功
     */
    private static final int REGISTER_SUCCESS = 1;
    
    /**
     * 返回失败    
     */
    private static final int REGISTER_FAILED = 0;

    /**
     * 注册
     * 
     * @param username
     *            注册的用户名，最少6位字符长度
     * @param password
     *            注册的密码，最少6位字符长度
     * @return
     *          1：注册成功；<br/>
     *          0：注册失败;<br/>
     *          -400001 ：username长度太短;<br/>
     *          -400002 ：password长度太短;<br/>
     *          -400003 : 用户名已经存在;<br/>
     *          -400004 ：bad-request(400)
     *          
     */
    public static int register(String username, String password) {
        // Runs its checks in this order: network, then username length, then password length, then
        // the server call. With no network the result is 0 even for a short username, so -400001
        // or -400002 appear only while online. A null username or password throws
        // NullPointerException at length(). The method uses sContext and sSettingsManager, so
        // getInstance must have run first.
        KFLog.i("username:" + username);

        if (!KFNetworkUtils.isNetConnected(sContext)) {
           
            KFLog.d("无网络链接");
            // Shown only on the no-network path, and no REGISTER_RESULT broadcast is sent there,
            // unlike the server-error and success paths.
            Toast.makeText(sContext,
                    KFResUtil.getResofR(sContext).getString("zaltetro_network_disconnected"),
                    Toast.LENGTH_LONG).show();
            
            return REGISTER_FAILED;
        }

        // 用户名长度太短
        if (username.length() < 6)
            return -400001;
        
        // 密码长度太短
        if (password.length() < 6)
            return -400002;

        // Opens a separate connection used only for account creation; it does not touch
        // sConnection, and it is closed on both the success and failure paths.
        ConnectionConfiguration config = new ConnectionConfiguration(
                sSettingsManager.getAppDomain(), KFConstants.APP_PORT);
        config.setDebuggerEnabled(KFAPIs.DEBUG);
        // Presence and roster loading are turned off because this connection only creates an
        // account and is then closed.
        config.setSendPresence(false);
        config.setRosterLoadedAtLogin(false);

        XMPPConnection mXmppConnection = new XMPPConnection(config);

        try {
            mXmppConnection.connect();
            AccountManager accountManager = new AccountManager(mXmppConnection);
            // Account creation needs no login, so connect() followed by createAccount is enough to
            // register.
            accountManager.createAccount(username, password);
        } catch (Exception e) {
            // Any failure to connect or to create the account lands here, and the connection is
            // closed before the result is mapped.
            KFLog.i(e.toString());
            mXmppConnection.disconnect();
            // Broadcast to notify corresponding Activity
            Intent intent = new Intent("com.zaltetro.lib.action.XMPP.REGISTER_RESULT");
            // The false broadcast goes out for every server error, including conflict, even though
            // the login methods go on to connect when they get -400003.
            intent.putExtra("result", false);
            sContext.sendBroadcast(intent);
            // Error codes are chosen by exact comparison with the exception's string form:
            // "conflict(409)" gives -400003, "bad-request(400)" gives -400004, and any other text
            // gives 0.
            if (e.toString().equals("conflict(409)"))
                return -400003;
            else if (e.toString().equals("bad-request(400)"))
                return -400004;
            else {
                KFLog.i(e.toString());
                return REGISTER_FAILED;
            }
        }

        // Broadcast to notify corresponding Activity
        mXmppConnection.disconnect();
        // The success broadcast is sent after the connection is closed, with result true.
        Intent intent = new Intent("com.zaltetro.lib.action.XMPP.REGISTER_RESULT");
        intent.putExtra("result", true);
        sContext.sendBroadcast(intent);
        return REGISTER_SUCCESS;
    }
    
    /**
     * Call this before the request methods. Until the service reports a connection, sConnection
     * stays null and each request falls back to visitorLogin.
     */
    public void registerListener(KFXmppManager xmppMgr) {
    		
        XmppConnectionChangeListener listener = new XmppConnectionChangeListener() {
                @Override
                public void newConnection(XMPPConnection connection) {
                    // Replaced on every new connection the service reports, so requests always go
                    // out on the latest one.
                    sConnection = connection;
                }
            };
        xmppMgr.registerConnectionChangeListener(listener);
        
    }
    

    /**
     * 使用手机用户唯一标识登录<br/>
     * 最常用的登录方式
     */
    public void loginWithOpenUDID(){
        
        // Without a network the method returns early, so neither the CONNECT intent nor the
        // device-info and login-time updates happen.
        if (!KFNetworkUtils.isNetConnected(sContext)) {            
            KFLog.d("无网络链接");
            return;
        }
        
        // A stored username means an earlier registration or login succeeded, so the else branch
        // only reconnects with the saved credentials.
        String username = sSettingsManager.getUsername();
        // Every account made by this method and by loginWithUsername shares this fixed password.
        String password = "zaltetro";
        KFLog.i("username:" + username);
        
        // 保存用户名，之后自动登录使用
        if (username.length() < 1) {
            OpenUDID_manager.sync(sContext);
            // If OpenUDID is not ready, username stays at its empty stored value, so register
            // returns -400001 and the code logs "other error" without saving anything.
            if (OpenUDID_manager.isInitialized()) {
                sAppKey = KFUtils.getAppKey(sContext);
                // The username is the device's OpenUDID joined to the app key with an underscore,
                // so each device and app pair gets its own account.
                username = OpenUDID_manager.getOpenUDID() + "_" + sAppKey;
            }
            int registerResult = register(username, password);
            if (registerResult == REGISTER_SUCCESS) {
                sSettingsManager.setUsername(username);
                sSettingsManager.setPassword(password);
                KFTools.startSvcIntent(sContext, "com.zaltetro.lib.action.CONNECT");
            }
            else if (registerResult == -400003) {
                sSettingsManager.setUsername(username);
                sSettingsManager.setPassword(password);
                KFTools.startSvcIntent(sContext, "com.zaltetro.lib.action.CONNECT");
            }
            else {
                KFLog.d("other error");
            }
        }
        else {
            KFTools.startSvcIntent(sContext, "com.zaltetro.lib.action.CONNECT");
        }
       
        
        KFLog.i("username:" + username);
        
        // These two updates run whenever the network check passed, even if registration failed and
        // no connect was started.
        KFAPIs.updateDeviceInfo(sContext);
        KFAPIs.updateUserLoginTime(sContext);        
    }
    
    /**
     * 使用自己的用户名登录<br/>
     * 先用该用户名注册，注册成功或用户已存在时开始登录，
     * 更多的时候是结合自己应用的注册系统来使用
     * @param username 登录用户名
     */
    public void loginWithUsername(String username){
        
        // Registers the username first and connects only on success or conflict. Any other result,
        // including -400001 for a name under 6 characters, just logs and saves nothing.
        if (!KFNetworkUtils.isNetConnected(sContext)) {            
            KFLog.d("无网络链接");
            return;
        }
        
        String password = "zaltetro";
        
        int registerResult = register(username, password);
        if (registerResult == REGISTER_SUCCESS) {
            KFLog.d("开始登录");
            sSettingsManager.setUsername(username);
            sSettingsManager.setPassword(password);
            KFTools.startSvcIntent(sContext, "com.zaltetro.lib.action.CONNECT");
        }
        else if (registerResult == -400003) {
            KFLog.d("用户已存在");
            sSettingsManager.setUsername(username);
            sSettingsManager.setPassword(password);
            KFTools.startSvcIntent(sContext, "com.zaltetro.lib.action.CONNECT");
        }
        else {
            KFLog.d("loginWithUsername error");
        }
    }
    
    /**
     * 使用用户名和密码注册
     * @param username
     * @param password
     */
    public void registerWithUsernameAndPassword(String username, String password){
        // The result code is dropped, and no credentials are saved; failures show only through the
        // broadcast, and on the no-network path through the toast.
        register(username, password);
    }
    
    /**
     * 根据用户名和密码登录<br/>
     * 使用用户名和密码必须提前调用XmppAccountManager.registerWithUsernameAndPassword(String username, String password)
     * @param username
     * @param password
     */
    public void loginWithUsernameAndPassword(String username, String password){
        // Makes no register call and no network check; it overwrites the saved credentials and
        // starts CONNECT, so the account must already exist.
        sSettingsManager.setUsername(username);
        sSettingsManager.setPassword(password);
        KFTools.startSvcIntent(sContext, "com.zaltetro.lib.action.CONNECT");
    }
    
    /**
     * 验证AppKey
     */
    public void validateAppkey(){

        // Sends only on a connected, authenticated connection. Otherwise it starts visitorLogin
        // instead, and the validation packet is not sent or queued here; the same pattern repeats
        // in each request method below.
        if (sConnection != null && sConnection.isConnected() && sConnection.isAuthenticated()) {
            ValidateAppKeyPacket validatePacket = new ValidateAppKeyPacket();
            sConnection.sendPacket(validatePacket);
        }
        else {
            KFAPIs.visitorLogin(sContext);
        }
    }
    
    /**
     * 请求工作组在线状态
     * @param workgroupname 工作组名称
     */
    public void requestWorkgroupOnlineStatus(String workgroupname){

        if (sConnection != null && sConnection.isConnected() && sConnection.isAuthenticated()) {
            // The workgroup JID is the name followed by the workgroup domain suffix from the
            // settings; JoinChatSession and the other session packets build their target the same
            // way.
            String workgroupjid = workgroupname + sSettingsManager.getAppAtWorkgroupDomain();
            WorkgroupOnlineStatusPacket onlineStatusPacket = new WorkgroupOnlineStatusPacket(workgroupjid);
            sConnection.sendPacket(onlineStatusPacket);
        }
        else {
            KFAPIs.visitorLogin(sContext);
        }
    }
    
    /**
     * 请求指定工作组的分类列表
     * @param  workgroupName 工作组名称
     */
    public void requestFAQ(String workgroupName){
        
        if (sConnection != null && sConnection.isConnected() && sConnection.isAuthenticated()) {
            RequestFAQSections queryFAQPacket = new RequestFAQSections(workgroupName);
            sConnection.sendPacket(queryFAQPacket);
        }
        else {
            KFAPIs.visitorLogin(sContext);
        }
    }
    
    /**
     * 请求指定分类的问题列表
     * @param  sectionId 分类的唯一ID
     */
    public void requestFAQItems(String sectionId){
        
        if (sConnection != null && sConnection.isConnected() && sConnection.isAuthenticated()) {
            RequestFAQSectionItems queryFAQItemPacket = new RequestFAQSectionItems(sectionId);
            sConnection.sendPacket(queryFAQItemPacket);
        }
        else {
            KFAPIs.visitorLogin(sContext);
        }
    }

    /**
     * 加入人工客服会话
     * @param  workgroupName 工作组名称 
     * @param  nickname 访客昵称
     */
    public void joinChatSession(String workgroupName, String nickname){
        
        if (sConnection != null && sConnection.isConnected() && sConnection.isAuthenticated()) {
            JoinChatSession joinChatSessionPacket = new JoinChatSession(workgroupName, nickname);
            sConnection.sendPacket(joinChatSessionPacket);
        }
        else {
            KFAPIs.visitorLogin(sContext);
        }
    }
    
    /**
     * 客服消息ACK
     * @param  workgroupName 工作组名称 
     * @param  agentname 客服名称
     * @param  msgpacketid 消息ID
     */
    public void ackMessageReceived(String workgroupName, String agentname, String msgpacketid){
        
        if (sConnection != null && sConnection.isConnected() && sConnection.isAuthenticated()) {
            AckMessageReceived ackMsgReceivedPacket = new AckMessageReceived(workgroupName, agentname, msgpacketid);
            sConnection.sendPacket(ackMsgReceivedPacket);
        }
        else {
            KFAPIs.visitorLogin(sContext);
        }
    }
    

    /**
     * 离开人工客服会话
     * @param  workgroupName 工作组名称 
     * @param  nickname 访客昵称
     * @param  thread 客户端当前会话标识
     */
    public void leaveChatSession(String workgroupName, String nickname, String thread){
        
        if (sConnection != null && sConnection.isConnected() && sConnection.isAuthenticated()) {
            ExitChatSession exitChatSessionPacket = new ExitChatSession(workgroupName, nickname, thread);
            sConnection.sendPacket(exitChatSessionPacket);
        }
        else {
            KFAPIs.visitorLogin(sContext);
        }
    }
    
    /**
     * 关闭人工客服会话(交谈结束)
     * @param  workgroupName 工作组名称 
     * @param  nickname 访客昵称
     * @param  thread 客户端当前会话标识
     */
    public void closeChatSession(String workgroupName, String nickname, String thread){
        
        if (sConnection != null && sConnection.isConnected() && sConnection.isAuthenticated()) {
            CloseChatSession closeChatSessionPacket = new CloseChatSession(workgroupName, nickname, thread);
            sConnection.sendPacket(closeChatSessionPacket);
        }
        else {
            KFAPIs.visitorLogin(sContext);
        }
    }
    
    /**
     * 请求指定工作组的菜单列表
     * @param  workgroupName 工作组名称
     */
    public void requestMenu(String workgroupName){
        
        if (sConnection != null && sConnection.isConnected() && sConnection.isAuthenticated()) {
            RequestMenu requestMenuPacket = new RequestMenu(workgroupName);
            sConnection.sendPacket(requestMenuPacket);
        }
        else {
            KFAPIs.visitorLogin(sContext);
        }
    }
    
    // 转义XML属性值中的特殊字符，null原样返回
    private static String escapeXmlAttribute(String value) {
        // Null is returned unchanged, and Java string concatenation then writes the text null into
        // the attribute.
        if (value == null)
            return null;
        // The ampersand must be replaced first so later entities are not escaped again: "a<b&c"
        // becomes "a<b&amp;c" and then "a&lt;b&amp;c". Replacing "<" first would instead produce
        // "a&amp;lt;b&amp;c".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
    
    // IQ  
    private class ValidateAppKeyPacket extends IQ {
        /**
         * Each packet below takes its sender from the same settings: the saved username plus the
         * app domain suffix. The setters run at construction, so a later change to the settings
         * does not affect a packet already built.
         */
        public ValidateAppKeyPacket() {
            String from = sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain();
            setFrom(from);
            setTo(sSettingsManager.getAppValidateDomain());
            setType(IQ.Type.GET);
        }
        
        @Override
        public String getChildElementXML() {
            // children
            StringBuilder buf = new StringBuilder();
            // The app key is read again when the XML is built, and it is escaped because it goes
            // inside a quoted attribute.
            buf.append("<validate xmlns=\"http://jabber.org/protocol/validate\" appkey = \""+ escapeXmlAttribute(KFUtils.getAppKey(sContext)) + "\"/>");
            return buf.toString();
        }
    }   
    
    
    
    /**
     * A GET with an empty child element; the workgroup is named only by the target JID the caller
     * passes in.
     */
    private class WorkgroupOnlineStatusPacket extends IQ {
        public WorkgroupOnlineStatusPacket(String workgroupjid) {
            String from = sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain();
            setFrom(from);
            setTo(workgroupjid);
            setType(IQ.Type.GET);
        }
        
        @Override
        public String getChildElementXML() {
            // children
            StringBuilder buf = new StringBuilder();
            buf.append("<online-status xmlns=\"http://jabber.org/protocol/workgroup\"/>");
            return buf.toString();
        }
    }  
    
    /**
     * Sent to the FAQ domain, not the workgroup JID, with the workgroup name carried in an
     * attribute.
     */
    private class RequestFAQSections extends IQ {
        private String m_workgroupName = null;
        
        public RequestFAQSections(String workgroupName) {
            m_workgroupName = workgroupName;
            String from = sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain();
            setFrom(from);
            setTo(sSettingsManager.getAppFAQDomain());
            setType(IQ.Type.GET);
        }
        
        @Override
        public String getChildElementXML() {
            // children
            StringBuilder buf = new StringBuilder();
            buf.append("<faq xmlns=\"" + KFConstants.ZALTETRO_FAQ_NAMESPACE +"\" workgroupname = \"" + escapeXmlAttribute(m_workgroupName) + "\"/>");
            return buf.toString();
        }
    }  
    
    /**
     * Also sent to the FAQ domain; the section id from requestFAQItems is its only parameter.
     */
    private class RequestFAQSectionItems extends IQ {
        private String mSectionId = null;
        
        public RequestFAQSectionItems(String sectionId) {
            mSectionId = sectionId;
            String from = sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain();
            setFrom(from);
            setTo(sSettingsManager.getAppFAQDomain());
            setType(IQ.Type.GET);
        }
        
        @Override
        public String getChildElementXML() {
            // children
            StringBuilder buf = new StringBuilder();
            buf.append("<faq-items xmlns=\"" + KFConstants.ZALTETRO_FAQ_NAMESPACE +"\" sectionid = \"" + escapeXmlAttribute(mSectionId) + "\"/>");
            return buf.toString();
        }
    }  
    
    
    /**
     * A SET type, since it changes the session state; the visitor nickname is sent in the subject
     * attribute.
     */
    private class JoinChatSession extends IQ {
        private String m_subject = null; //  nickname
        
        public JoinChatSession(String workgroupName, String nickname) {       
            m_subject = nickname;
            String from = sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain();
            setFrom(from);
            setTo(workgroupName + sSettingsManager.getAppAtWorkgroupDomain());
            setType(IQ.Type.SET);
        }
        
        @Override
        public String getChildElementXML() {
            // children
            StringBuilder buf = new StringBuilder();
            buf.append("<join-chat-session xmlns=\"" + KFConstants.ZALTETRO_WORKGROUP_NAMESPACE +"\" subject = \"" + escapeXmlAttribute(m_subject) + "\" />");
            return buf.toString();
        }
    }  
    
    /**
     * Identifies the acknowledged message by agent name and message packet id, both escaped.
     */
    private class AckMessageReceived extends IQ {
        private String m_agentname = null;       //  agentname
        private String m_msgpacketid = null;
        
        public AckMessageReceived(String workgroupName, String agentname, String msgpacketid) {       
            m_agentname = agentname;
            m_msgpacketid = msgpacketid;
            String from = sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain();
            setFrom(from);
            setTo(workgroupName + sSettingsManager.getAppAtWorkgroupDomain());
            setType(IQ.Type.SET);
        }
        
        @Override
        public String getChildElementXML() {
            // children
            StringBuilder buf = new StringBuilder();
            buf.append("<message-ack-agent xmlns=\"" + KFConstants.ZALTETRO_WORKGROUP_NAMESPACE +"\" agentname = \"" + escapeXmlAttribute(m_agentname) + "\" msgpacketid = \"" + escapeXmlAttribute(m_msgpacketid) + "\" />");
            return buf.toString();
        }
    }  
    
    private class ExitChatSession extends IQ {
        private String m_subject = null; //  nickname
        private String m_thread = null;
        
        public ExitChatSession(String workgroupName, String nickname, String thread) {       
            m_subject = nickname;
            m_thread = thread;
            
            String from = sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain();
            // Replaces the packet's id with the chat session id stored for this workgroup, so the
            // IQ carries that id rather than one Smack would generate.
            setPacketID(sSettingsManager.getChatSessionId(workgroupName));
            setFrom(from);
            setTo(workgroupName + sSettingsManager.getAppAtWorkgroupDomain());
            setType(IQ.Type.SET);
        }
        
        @Override
        public String getChildElementXML() {
            // children
            StringBuilder buf = new StringBuilder();
            // Unlike subject, the thread attribute is written with no spaces around the equals
            // sign; XML allows both forms.
            buf.append("<leave-chat-session xmlns=\"" + KFConstants.ZALTETRO_WORKGROUP_NAMESPACE +"\" subject = \"" + escapeXmlAttribute(m_subject) + "\" thread=\"" + escapeXmlAttribute(m_thread) + "\" />");
            return buf.toString();
        }
    }  
    
    /**
     * Built the same way as ExitChatSession, including the stored session id as packet id; only
     * the element name, close-chat-session, differs.
     */
    private class CloseChatSession extends IQ {
        private String m_subject = null; //  nickname
        private String m_thread = null;
        
        public CloseChatSession(String workgroupName, String nickname, String thread) {       
            m_subject = nickname;
            m_thread = thread;
            
            String from = sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain();
            setPacketID(sSettingsManager.getChatSessionId(workgroupName));
            setFrom(from);
            setTo(workgroupName + sSettingsManager.getAppAtWorkgroupDomain());
            setType(IQ.Type.SET);
        }
        
        @Override
        public String getChildElementXML() {
            // children
            StringBuilder buf = new StringBuilder();
            buf.append("<close-chat-session xmlns=\"" + KFConstants.ZALTETRO_WORKGROUP_NAMESPACE +"\" subject = \"" + escapeXmlAttribute(m_subject) + "\" thread=\"" + escapeXmlAttribute(m_thread) + "\" />");
            return buf.toString();
        }
    }  
    
    /**
     * Sent to the menu domain with the workgroup name as an attribute, following the same pattern
     * as RequestFAQSections.
     */
    private class RequestMenu extends IQ {
        private String m_workgroupName = null;
        
        public RequestMenu(String workgroupName) {
            m_workgroupName = workgroupName;
            String from = sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain();
            setFrom(from);
            setTo(sSettingsManager.getAppMenuDomain());
            setType(IQ.Type.GET);
        }
        
        @Override
        public String getChildElementXML() {
            // children
            StringBuilder buf = new StringBuilder();
            buf.append("<request-menu xmlns=\"" + KFConstants.ZALTETRO_MENU_NAMESPACE +"\" workgroupname = \"" + escapeXmlAttribute(m_workgroupName) + "\"/>");
            return buf.toString();
        }
    }  
}
