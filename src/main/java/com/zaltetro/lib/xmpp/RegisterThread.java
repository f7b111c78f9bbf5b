/*
 * Runs account registration on a background thread, because register blocks on network calls, and
 * posts the outcome to the supplied Handler. The outcome is a message with what = 1 and a Boolean
 * obj, which the handler from registerThread turns into a toast.
 */
package com.zaltetro.lib.xmpp;

import android.os.Handler;
import android.os.Message;

class RegisterThread extends Thread {
    private final String username;
    private final String password;
    private final Handler handler;

    RegisterThread(final String username, final String password,
            final Handler handler) {
        super();
        this.username = username;
        this.password = password;
        this.handler = handler;
    }

    @Override
    public void run() 
    {
        Message message = new Message();
        message.what = 1;
        
		boolean result = XmppAccountManager.register(username, password) == 1;
		
		message.obj = result;
		// sendMessage delivers the result on the Handler's own thread, not this one.
		handler.sendMessage(message);
    }
}
