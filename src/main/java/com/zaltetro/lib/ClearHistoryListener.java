/*
 * Handles the confirm click of a clear-history dialog: it deletes the stored messages for the
 * current peer, then empties the in-memory list and refreshes the adapter so the screen matches
 * the database.
 */
package com.zaltetro.lib;

import android.content.DialogInterface;

class ClearHistoryListener
    implements android.content.DialogInterface.OnClickListener
{
	final ChatViewActivity activity;

    ClearHistoryListener(ChatViewActivity appkefuchatviewactivity)
    {
    	activity = appkefuchatviewactivity;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        MessageManager.getInstance(activity.getApplicationContext()).deleteMessages(activity.peerName);
        activity.messages.clear();
        activity.messageAdapter.notifyDataSetChanged();
    }
}
