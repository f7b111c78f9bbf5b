/*
 * Logs the visitor in with an XmppFacade in the background and then, on the UI thread, opens the
 * chat for the ChatActivity it was built with. On success it stores the connection's ChatManager,
 * registers a chat listener, creates a Chat with the contact's full JID and enables the send
 * button; on failure it shows a toast and disables sending.
 */
package com.zaltetro.lib;

import android.util.Log;
import android.widget.Toast;

import com.zaltetro.lib.service.LoginAsyncTask;
import com.zaltetro.lib.service.XmppFacade;

class LoginTask extends LoginAsyncTask {
	
	final ChatActivity activity;
	private String  mVisitorName;
	
	public LoginTask(ChatActivity activity, String visitorName)
	{
		this.activity = activity;
		mVisitorName = visitorName;
		
		Log.d(ChatActivity.TAG, "LoginTask.Construction");
	}

	@Override
	protected Boolean doInBackground(XmppFacade... params) {
		// The caller must pass the facade as the first execute argument; an empty argument list
		// throws here.
		return params[0].login(mVisitorName);
	}
	
	@Override
	protected void onPostExecute(Boolean b){
		
		Log.d(ChatActivity.TAG, "LoginTask.onPostExecute");
		
		if(b == true)
		{
			// Reads activity.xmppFacade and activity.contact, so both must be set before this
			// runs.
			this.activity.chatManager = this.activity.xmppFacade.getXmppConnection().getChatManager();
			this.activity.chatManager.addChatListener(new ChatCreatedListener(this));
			this.activity.chat = this.activity.chatManager.createChat(this.activity.contact.getFullJid(), new LoginMessageListener(this));
			
			activity.sendButton.setEnabled(true);
		}
		else
		{
    		// A false login result disables the send button as well as showing the toast.
    		Toast.makeText(this.activity, ResourceHelper.getInstance(this.activity).getStringId("zaltetro_appkey_is_invalide"), Toast.LENGTH_LONG).show();
			System.out.println("appkey is invalide");
			activity.sendButton.setEnabled(false);
		}
		
	}
	
	@Override
	protected void onCancelled(){
		super.onCancelled();
		
		Log.d(ChatActivity.TAG, "LoginTask.onCancelled");
	}

}
