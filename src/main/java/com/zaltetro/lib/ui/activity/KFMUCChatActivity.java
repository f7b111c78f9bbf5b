/*
 * Shows one chat room's messages and sends the user's typed text to that room. onCreate builds the
 * layout in code, binds the messages list to MUCChatAdapter and registers messageReceiver. Each
 * accepted broadcast appends an entry and scrolls to the end, while send passes the text to
 * KFTools.send addressed to roomJid. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.zaltetro.lib.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zaltetro.lib.ui.adapter.MUCChatAdapter;
import com.zaltetro.lib.ui.entity.KFMUCChatEntity;
import com.zaltetro.lib.utils.KFTools;
import com.zaltetro.lib.utils.KFUtils;

import java.util.ArrayList;

/**
 * A chat room (extra "roomJid"): the room's messages as MUCChatPacketListener broadcasts them
 * (MESSAGE_RECEIVED with type groupchat), shown through MUCChatAdapter; what is typed goes to the
 * room as groupchat.
 */
public class KFMUCChatActivity extends Activity {

    /**
     * Both panels are added empty and GONE in onCreate, and this class never shows them.
     */
    public View expressionPanel;
    public View panelLayout;

    String roomJid;
    ListView messageList;
    EditText inputEditText;
    /**
     * The same list object is handed to MUCChatAdapter in onCreate. The receiver adds to it and
     * then calls notifyDataSetChanged.
     */
    ArrayList<KFMUCChatEntity> messages = new ArrayList<KFMUCChatEntity>();
    MUCChatAdapter chatAdapter;

    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing type extra is null, which also fails this check.
            if (!"groupchat".equals(intent.getStringExtra("type"))) {
                return;
            }
            String from = intent.getStringExtra("from");
            if (from == null || !from.startsWith(roomJid)) {
                return;
            }
            // The timestamp is the local time of arrival from KFUtils.getDate(), not a time
            // carried by the message.
            messages.add(new KFMUCChatEntity(intent.getStringExtra("nick"),
                    intent.getStringExtra("body"), KFUtils.getDate(), 0));
            chatAdapter.notifyDataSetChanged();
            // The list cannot be empty here because an entry was just added, so size - 1 is the
            // newest row.
            messageList.setSelection(messages.size() - 1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the receiver's filter and send depend on this value.
        roomJid = getIntent().getStringExtra("roomJid");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        messageList = new ListView(this);
        // A height of 0 with weight 1 gives the list all the vertical space the input row leaves.
        root.addView(messageList, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout inputLayout = new LinearLayout(this);
        inputEditText = new EditText(this);
        inputLayout.addView(inputEditText, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button sendButton = new Button(this);
        sendButton.setText("发送");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        inputLayout.addView(sendButton);
        root.addView(inputLayout);
        expressionPanel = new LinearLayout(this);
        expressionPanel.setVisibility(View.GONE);
        root.addView(expressionPanel);
        panelLayout = new LinearLayout(this);
        panelLayout.setVisibility(View.GONE);
        root.addView(panelLayout);
        setContentView(root);

        chatAdapter = new MUCChatAdapter(this, messages);
        messageList.setAdapter(chatAdapter);

        IntentFilter messageFilter =
                new IntentFilter("com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED");
        // From API 33, a receiver registered at runtime must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(messageReceiver, messageFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver, messageFilter);
        }
    }

    void send() {
        String body = inputEditText.getText().toString();
        // Only an empty field is skipped. Text made only of spaces is still sent, because nothing
        // is trimmed.
        if (body.length() == 0) {
            return;
        }
        KFTools.send(body, roomJid, "groupchat", this);
        inputEditText.setText("");
    }

    @Override
    protected void onDestroy() {
        // This matches the registration in onCreate.
        unregisterReceiver(messageReceiver);
        super.onDestroy();
    }
}
