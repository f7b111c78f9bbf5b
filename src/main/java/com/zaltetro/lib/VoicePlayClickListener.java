/*
 * Plays a voice entry when its row is clicked. Content containing ".amr" is taken as a bare file
 * name, resolved under the external storage directory and passed to the adapter's playAudio; any
 * other content is ignored.
 */
package com.zaltetro.lib;

import android.os.Environment;
import android.view.View;

class VoicePlayClickListener
    implements android.view.View.OnClickListener
{

    VoicePlayClickListener(ChatMessageAdapter chatmessageadapter, ChatMessage chatmessage1)
    {
        adapter = chatmessageadapter;
        message = chatmessage1;
    }

    public void onClick(View v)
    {
        // The check is "contains", not "ends with", so any content holding ".amr" is treated as a
        // voice file name.
        if(message.getContent().contains(".amr"))
            adapter.playAudio((new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory()))).append("/").append(message.getContent()).toString());
    }

    final ChatMessageAdapter adapter;
    private final ChatMessage message;
}
