/*
 * Routes broadcast intents from the chat and XMPP layer to one KFChatActivity by comparing action
 * strings. It updates the activity's state and views for queue position, rating prompts, agent
 * join, accept, transfer and quit, session close, message acks, menu entries and robot answers.
 * Most branches build a "robot_message:" text whose "\n\n"-separated lines start with an option id
 * such as "01:" or "02:". They append a KFChatEntity to chatMessages, notify the adapter and
 * scroll to the bottom. The flags robotMode, noAgentAvailable and joinResponded are set here, and
 * the join retry runnable stops resending once joinResponded is true.
 */
package com.zaltetro.lib.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFTools;
import com.zaltetro.lib.utils.KFUtils;
import com.zaltetro.lib.xmpp.iq.MsgPreKnow;
import com.zaltetro.lib.xmpp.iq.QuestionItem;
import com.zaltetro.lib.xmpp.iq.RobotJoinChat;
import com.zaltetro.lib.xmpp.iq.RobotQueryAnswer;
import com.zaltetro.lib.xmpp.iq.RobotQueryAnswerBymsg;

/**
 * Holds the activity whose fields every branch reads and writes directly; only the close-session
 * and agent-quit branches consult leaving and isFinishing before adding messages.
 */
class KFChatActivity$10 extends BroadcastReceiver {
    final KFChatActivity activity;

    KFChatActivity$10(KFChatActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * The suppression covers the String.format call in the queue-status branch, which passes no
     * Locale.
     */
    @SuppressLint("DefaultLocale")
    public void onReceive(Context context, Intent intent) {
        // An action that matches none of the branches falls through and does nothing.
        String action = intent.getAction();
        if (action.equals("com.zaltetro.lib.action.XMPP.WORKGROUP_QUEUESTATUS_RECEIVED")) {
            String position = intent.getStringExtra("position");
            intent.getStringExtra("time");
            // Fills the single placeholder of the zaltetro_queue_position_2 resource with the
            // position extra, so position "3" is shown in that sentence.
            this.activity.queueStatusTextView.setText(String.format(this.activity.getString(KFResUtil.getResofR(this.activity).getString("zaltetro_queue_position_2")), new Object[]{position}));
        } else if (action.equals("com.zaltetro.lib.action.XMPP.WORKGROUP_REQUEST_RATE")) {
            this.activity.showRateDialog(intent.getStringExtra("agent"), false);
        } else if (action.equals("com.zaltetro.lib.action.XMPP.WORKGROUP_NO_AGENT_AVAILABLE")) {
            KFLog.d("no agent online");
            // Setting joinResponded stops the join retry loop from resending or timing out.
            this.activity.joinResponded = true;
            this.activity.noAgentAvailable = true;
            // The request-agent view is shown only while the activity is in robot mode.
            if (this.activity.robotMode) {
                this.activity.requestAgentView.setVisibility(0);
            }
            String defaultMsg = this.activity.getString(KFResUtil.getResofR(this.activity.getApplicationContext()).getString("zaltetro_robot_no_agent_available"));
            String message1 = this.activity.getString(KFResUtil.getResofR(this.activity.getApplicationContext()).getString("zaltetro_robot_get_default"));
            String message3 = this.activity.getString(KFResUtil.getResofR(this.activity.getApplicationContext()).getString("zaltetro_robot_leave_message"));
            // The resulting text is "robot_message:" plus the no-agent notice, then "\n\n01:" with
            // the default-question prompt and "\n\n03:" with the leave-message prompt.
            String text = "robot_message:" + defaultMsg;
            text = text + "\n\n01:" + message1;
            text = text + "\n\n03:" + message3;
            // The message is stored under the session id and the "prefix_name" workgroup key, and
            // the returned id is reused on the entity so the stored and shown copies share one id.
            String message_id = KFMessageHelper.getMessageHelper(this.activity).addMessage(this.activity.sessionID(), this.activity.workgroupPrefix + "_" + this.activity.workgroupName, KFConstants.ZALTETRO_ROBOT_NAME, text, 0, 1, 2, "0");
            KFChatEntity entity = new KFChatEntity();
            entity.setMsgid(message_id);
            entity.setTimestamp(KFUtils.getDate());
            entity.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
            entity.setIssend(0);
            entity.setContent(text);
            entity.setVoicelength("0");
            this.activity.chatMessages.add(entity);
            this.activity.chatAdapter.notifyDataSetChanged();
            this.activity.chatListView.scrollToBottom();
            // Hides the queue progress and replaces the queue status with the no-agent text.
            this.activity.queueProgressView.setVisibility(8);
            this.activity.queueStatusTextView.setText(this.activity.getString(KFResUtil.getResofR(this.activity).getString("zaltetro_no_agent_online")));
        } else if (action.equals("com.zaltetro.lib.action.WORKGROUP_CLOSE_SESSION")) {
            KFLog.d("close session");
            // The agent name for this workgroup key is reset to "visitor" whether or not the
            // notice below is shown.
            this.activity.chatSettings.setAgentname(this.activity.workgroupPrefix + "_" + this.activity.workgroupName, "visitor");
            // This notice is kept only in memory: it is not passed to KFMessageHelper and carries
            // no message id, so the ack branch, which skips null ids, never matches it.
            if (!this.activity.leaving && !this.activity.isFinishing()) {
                String text = "robot_message:" + this.activity.getString(KFResUtil.getResofR(this.activity).getString("zaltetro_close_session"));
                text = text + "\n\n02:" + this.activity.getString(KFResUtil.getResofR(this.activity.getApplicationContext()).getString("zaltetro_robot_route_human_service"));
                KFChatEntity close_entity = new KFChatEntity();
                close_entity.setTimestamp(KFUtils.getDate());
                close_entity.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
                close_entity.setIssend(0);
                close_entity.setContent(text);
                close_entity.setVoicelength("0");
                this.activity.chatMessages.add(close_entity);
                this.activity.chatAdapter.notifyDataSetChanged();
                this.activity.chatListView.scrollToBottom();
            }
        } else if (action.equals("com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION_RESPONSE")) {
            // An agent has joined, so robot mode and the no-agent state end, and the session id is
            // persisted under the workgroup key.
            this.activity.robotMode = false;
            this.activity.noAgentAvailable = false;
            this.activity.agentName = intent.getStringExtra("agent");
            this.activity.chatSessionId = intent.getStringExtra("sessionid");
            this.activity.chatSettings.setChatSessionId(this.activity.workgroupPrefix + "_" + this.activity.workgroupName, this.activity.chatSessionId);
            // Marks the join as answered, which ends the retry loop, and hides the request-agent
            // view before the success toast.
            this.activity.joinResponded = true;
            this.activity.requestAgentView.setVisibility(8);
            KFUtils.showToast("zaltetro_request_success", this.activity);
        } else if (action.equals("com.zaltetro.lib.action.WORKGROUP_AGENT_QUIT")) {
            KFLog.d("agent-quit:" + intent.getStringExtra("agent"));
            this.activity.chatSettings.setAgentname(this.activity.workgroupPrefix + "_" + this.activity.workgroupName, "visitor");
            if (!this.activity.leaving && !this.activity.isFinishing()) {
                // Same notice path as session close, built from the quit-session resource and
                // followed by the "02:" option.
                String text = "robot_message:" + this.activity.getString(KFResUtil.getResofR(this.activity).getString("zaltetro_quit_session"));
                text = text + "\n\n02:" + this.activity.getString(KFResUtil.getResofR(this.activity).getString("zaltetro_robot_route_human_service"));
                KFChatEntity quit_entity = new KFChatEntity();
                quit_entity.setTimestamp(KFUtils.getDate());
                quit_entity.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
                quit_entity.setIssend(0);
                quit_entity.setContent(text);
                quit_entity.setVoicelength("0");
                this.activity.chatMessages.add(quit_entity);
                this.activity.chatAdapter.notifyDataSetChanged();
                this.activity.chatListView.scrollToBottom();
            }
        } else if (action.equals("com.zaltetro.lib.action.WORKGROUP_AGENT_OFFLINE")) {
            // Agent-offline is only logged and leaves all state unchanged.
            KFLog.d("agent-offline:" + intent.getStringExtra("agent"));
        } else if (action.equals("com.zaltetro.lib.action.KEFU_ACCEPT_CHAT_SESSION")) {
            // Acceptance clears the same flags as the join response, and the nickname and avatar
            // are stored keyed by the agent name from the intent.
            this.activity.robotMode = false;
            this.activity.noAgentAvailable = false;
            this.activity.agentName = intent.getStringExtra("agent");
            this.activity.chatSettings.setAgentnickname(this.activity.agentName, intent.getStringExtra("agentnickname"));
            this.activity.chatSettings.setAgentavatar(this.activity.agentName, intent.getStringExtra("agentavatar"));
            this.activity.joinResponded = true;
            this.activity.requestAgentView.setVisibility(8);
            // When a non-empty systemTipText is set, it is sent once to the accepting agent as a
            // text message, prefixed by a fixed label.
            if (this.activity.systemTipText != null && this.activity.systemTipText.length() > 0) {
                KFTools.sendMessage(this.activity.workgroupPrefix, this.activity.workgroupName, "系统提示:" + this.activity.systemTipText, this.activity.agentName, "0", this.activity.sessionID(), "txt", this.activity);
            }
        } else if (action.equals("com.zaltetro.lib.action.WORKGROUP_MESSAGE_ACK")) {
            // Every entity whose message id equals msgpacketid gets send status 2, so duplicate
            // ids are all updated, and entries with a null id are skipped.
            String msgpacketid = intent.getStringExtra("msgpacketid");
            int last = this.activity.chatMessages.size();
            for (int i = 0; i < last; i++) {
                KFChatEntity ack_entity = (KFChatEntity) this.activity.chatMessages.get(i);
                if (null != ack_entity.getMsgid() && ack_entity.getMsgid().equals(msgpacketid)) {
                    ((KFChatEntity) this.activity.chatMessages.get(i)).setSendstatus(2);
                }
            }
            this.activity.chatAdapter.notifyDataSetChanged();
        } else if (action.equals("com.zaltetro.lib.action.WORKGROUP_REQUEST_MENU")) {
            // If "none" is "true", the menu is hidden. Otherwise each broadcast fills the first
            // empty slot of three, where a label that trims to length 0 counts as empty. Example:
            // three broadcasts fill slots 1, 2 and 3, and only the third makes the menu visible.
            // Once all three are filled, later menu broadcasts change nothing.
            if (intent.getStringExtra("none").trim().equals("true")) {
                this.activity.menuLayout.setVisibility(8);
            } else if (this.activity.menuLabel1.trim().length() == 0) {
                this.activity.menuLabel1 = intent.getStringExtra("label");
                this.activity.menuUrl1 = intent.getStringExtra("url");
                this.activity.menuButton1.setText(this.activity.menuLabel1);
            } else if (this.activity.menuLabel2.trim().length() == 0) {
                this.activity.menuLabel2 = intent.getStringExtra("label");
                this.activity.menuUrl2 = intent.getStringExtra("url");
                this.activity.menuButton2.setText(this.activity.menuLabel2);
            } else if (this.activity.menuLabel3.trim().length() == 0) {
                this.activity.menuLabel3 = intent.getStringExtra("label");
                this.activity.menuUrl3 = intent.getStringExtra("url");
                this.activity.menuButton3.setText(this.activity.menuLabel3);
                this.activity.menuLayout.setVisibility(0);
            }
        } else if (action.equals("com.zaltetro.lib.action.KEFU_ROBOT_JOIN_CHAT_RESPONSE")) {
            // A missing parcel ends handling, and a robot reply for a workgroup other than this
            // "prefix_name" key is ignored.
            RobotJoinChat robot_join = (RobotJoinChat) intent.getParcelableExtra("robot");
            if (robot_join == null) {
                return;
            }
            if ((this.activity.workgroupPrefix + "_" + this.activity.workgroupName).equals(robot_join.getWorkgroupname())) {
                String welcome_text = "robot_message:";
                // A welcome text of exactly "none" is replaced by the zaltetro_robot_not_set
                // resource.
                if (robot_join.getWelcometext().equals("none")) {
                    welcome_text = welcome_text + this.activity.getString(KFResUtil.getResofR(this.activity.getApplicationContext()).getString("zaltetro_robot_not_set"));
                } else {
                    welcome_text = welcome_text + robot_join.getWelcometext();
                }
                // Each question item adds "\n\n<qid>:<question>", and the "02:" route-to-human
                // line comes last. Example: welcome "Hi" with one item 10/"How?" gives
                // "robot_message:Hi\n\n10:How?\n\n02:" followed by the route text.
                for (int index = 0; index < robot_join.getItems().size(); index++) {
                    QuestionItem item = (QuestionItem) robot_join.getItems().get(index);
                    welcome_text = welcome_text + "\n\n" + item.getQid() + ":" + item.getQuestion();
                }
                welcome_text = welcome_text + ("\n\n02:" + this.activity.getString(KFResUtil.getResofR(this.activity.getApplicationContext()).getString("zaltetro_robot_route_human_service")));
                String message_id_robot = KFMessageHelper.getMessageHelper(this.activity).addMessage(this.activity.sessionID(), robot_join.getWorkgroupname(), KFConstants.ZALTETRO_ROBOT_NAME, welcome_text, 0, 1, 2, "0");
                KFChatEntity entity_robot = new KFChatEntity();
                entity_robot.setMsgid(message_id_robot);
                entity_robot.setTimestamp(KFUtils.getDate());
                entity_robot.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
                entity_robot.setIssend(0);
                entity_robot.setContent(welcome_text);
                entity_robot.setVoicelength("0");
                this.activity.chatMessages.add(entity_robot);
                this.activity.chatAdapter.notifyDataSetChanged();
                this.activity.chatListView.scrollToBottom();
                // The device vibrates only for the robot welcome, not for the other robot replies.
                KFUtils.doVibrate(this.activity.getApplicationContext());
            }
        } else if (action.equals("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_RESPONSE")) {
            KFLog.d("ACTION_KEFU_ROBOT_QUERY_ANSWER_RESPONSE");
            RobotQueryAnswer robot_query_answer = (RobotQueryAnswer) intent.getParcelableExtra("robot");
            // A null parcel, workgroup name or answer text ends handling before any string is
            // built.
            if (robot_query_answer == null || robot_query_answer.getWorkgroupname() == null || robot_query_answer.getAnswertext() == null) {
                return;
            }
            if ((this.activity.workgroupPrefix + "_" + this.activity.workgroupName).equals(robot_query_answer.getWorkgroupname())) {
                // The answer is followed by its follow-up questions; unlike the other robot
                // branches, no "02:" route line is appended here.
                String answertext = "robot_message:" + robot_query_answer.getAnswertext();
                for (int index = 0; index < robot_query_answer.getItems().size(); index++) {
                    QuestionItem item = (QuestionItem) robot_query_answer.getItems().get(index);
                    answertext = answertext + "\n\n" + item.getQid() + ":" + item.getQuestion();
                }
                String message_id = KFMessageHelper.getMessageHelper(this.activity).addMessage(this.activity.sessionID(), robot_query_answer.getWorkgroupname(), KFConstants.ZALTETRO_ROBOT_NAME, answertext, 0, 1, 2, "0");
                KFChatEntity entity = new KFChatEntity();
                entity.setMsgid(message_id);
                entity.setTimestamp(KFUtils.getDate());
                entity.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
                entity.setIssend(0);
                entity.setContent(answertext);
                entity.setVoicelength("0");
                this.activity.chatMessages.add(entity);
                this.activity.chatAdapter.notifyDataSetChanged();
                this.activity.chatListView.scrollToBottom();
            }
        } else if (action.equals("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_BYMSG_RESPONSE")) {
            KFLog.d("ACTION_KEFU_ROBOT_QUERY_ANSWER_BYMSG_RESPONSE");
            // With no items, the reply is the no-answer notice plus an "01:" default prompt;
            // otherwise it is the found-answers header plus one line per item. Both forms end with
            // the "02:" route line.
            RobotQueryAnswerBymsg robot_query_answer_bymsg = (RobotQueryAnswerBymsg) intent.getParcelableExtra("robot");
            if ((this.activity.workgroupPrefix + "_" + this.activity.workgroupName).equals(robot_query_answer_bymsg.getWorkgroupname())) {
                String content = "";
                if (robot_query_answer_bymsg.getItems().isEmpty()) {
                    String historyRobotMessage = this.activity.getString(KFResUtil.getResofR(this.activity.getApplicationContext()).getString("zaltetro_robot_no_answer_found"));
                    String defaultAutoRobotMessage = this.activity.getString(KFResUtil.getResofR(this.activity.getApplicationContext()).getString("zaltetro_robot_get_default"));
                    content = "robot_message:" + historyRobotMessage;
                    content = content + "\n\n01:" + defaultAutoRobotMessage;
                } else {
                    content = "robot_message:" + this.activity.getString(KFResUtil.getResofR(this.activity.getApplicationContext()).getString("zaltetro_robot_founded_answers"));
                    for (int index = 0; index < robot_query_answer_bymsg.getItems().size(); index++) {
                        QuestionItem item = (QuestionItem) robot_query_answer_bymsg.getItems().get(index);
                        content = content + "\n\n" + item.getQid() + ":" + item.getQuestion();
                    }
                }
                content = content + ("\n\n02:" + this.activity.getString(KFResUtil.getResofR(this.activity.getApplicationContext()).getString("zaltetro_robot_route_human_service")));
                String message_id = KFMessageHelper.getMessageHelper(this.activity).addMessage(this.activity.sessionID(), robot_query_answer_bymsg.getWorkgroupname(), KFConstants.ZALTETRO_ROBOT_NAME, content, 0, 1, 2, "0");
                KFChatEntity entity = new KFChatEntity();
                entity.setMsgid(message_id);
                entity.setTimestamp(KFUtils.getDate());
                entity.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
                entity.setIssend(0);
                entity.setContent(content);
                entity.setVoicelength("0");
                this.activity.chatMessages.add(entity);
                this.activity.chatAdapter.notifyDataSetChanged();
                this.activity.chatListView.scrollToBottom();
            }
        } else if (action.equals("com.zaltetro.lib.action.WORKGROUP_TRANSFERCHAT_AGENTINFO")) {
            // A transfer replaces agentName and workgroupName, so every later "prefix_name" key
            // uses the new workgroup. The join is marked answered only if it was still pending.
            this.activity.agentName = intent.getStringExtra("agentname");
            this.activity.chatSettings.setAgentnickname(this.activity.agentName, intent.getStringExtra("agentnickname"));
            this.activity.chatSettings.setAgentavatar(this.activity.agentName, intent.getStringExtra("agentavatar"));
            this.activity.workgroupName = intent.getStringExtra("workgroupname");
            if (!this.activity.joinResponded) {
                this.activity.joinResponded = true;
                this.activity.requestAgentView.setVisibility(8);
            }
        } else if (action.equals("com.zaltetro.lib.action.MSG_PRE_KNOW")) {
            // Sends the current input text, trimmed and passed through faceToCN, back to the agent
            // jid carried in the parcel.
            MsgPreKnow msgPrekKnow = (MsgPreKnow) intent.getParcelableExtra("msgpreknow");
            String source_str = KFExpressionUtil.faceToCN(this.activity, this.activity.inputEditText.getText().toString().trim());
            KFAPIs.msgPreKnowBack(this.activity.workgroupName, msgPrekKnow.getM_agentjid(), source_str, this.activity);
        }
    }
}
