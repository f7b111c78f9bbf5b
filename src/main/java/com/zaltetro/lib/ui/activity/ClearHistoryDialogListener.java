/*
 * Confirmation handler for clearing a chat: on the positive button it deletes the workgroup's
 * stored messages, empties the activity's in-memory list and refreshes its adapter.
 */
package com.zaltetro.lib.ui.activity;

import android.content.DialogInterface;

import com.zaltetro.lib.db.MessageDatabase;

class ClearHistoryDialogListener implements DialogInterface.OnClickListener
{

	KFQChatActivity activity;
	
	ClearHistoryDialogListener(KFQChatActivity activity)
	{
		this.activity = activity;
	}
	
	public void onClick(DialogInterface dialog, int which)
	{
		MessageDatabase.getInstance(activity.getApplicationContext()).clearMessages(activity.workgroupName);
		activity.messages.clear();
		activity.chatAdapter.notifyDataSetChanged();
	}

}
