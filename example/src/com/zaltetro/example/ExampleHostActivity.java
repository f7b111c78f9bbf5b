/*
 * Shows the connection state in one text view and opens a chat once the state reaches 3. onCreate
 * registers the receiver before it calls visitorLogin, so a state change broadcast during login is
 * not missed. Each broadcast updates the public connectionState field, which a test can poll.
 * onDestroy unregisters the receiver.
 */
package com.zaltetro.example;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.zaltetro.lib.interfaces.KFAPIs;

/**
 * What a host app writes: sign the visitor in, and once connected open the chat with a workgroup
 * (comId "c1", workgroup "sales" of the stand-in's data).
 */
public class ExampleHostActivity extends Activity {

    /**
     * Starts at 1, the same value the receiver uses when a broadcast has no "new_state" extra.
     */
    public int connectionState = 1;
    private TextView stateView;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            connectionState = intent.getIntExtra("new_state", 1);
            stateView.setText("connection state: " + connectionState);
            // Every broadcast that carries state 3 calls startChat again, so a connection that
            // drops and comes back opens the chat once more.
            if (connectionState == 3) {
                KFAPIs.startChat(ExampleHostActivity.this, "c1", "sales", "Customer service", null,
                        true, 10, null, null, false, false, null);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stateView = new TextView(this);
        setContentView(stateView);
        registerReceiver(receiver, new IntentFilter("com.zaltetro.lib.action.XMPP.CONNECTION_CHANGED"));
        KFAPIs.visitorLogin(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
