package com.zaltetro.lib.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a toast when run. KFMainService posts it to a Handler so the toast is made on that
 * handler's thread.
 */
public class KFDisplayToast implements Runnable {

    private String m_text;
    private String m_fromUser;
    private Context m_context;
    private boolean m_isSender;

    public KFDisplayToast(String text, String fromUser, Context context, boolean isSender) {
        m_text = text;
        m_fromUser = fromUser;
        m_context = context;
        m_isSender = isSender;
    }

    @Override
    public void run() {
        // A received message names its sender in front of the text; the user's own messages
        // and plain notices (fromUser null) show the text alone.
        String text = m_text;
        if (m_fromUser != null && !m_isSender) {
            text = m_fromUser + ": " + m_text;
        }
        Toast.makeText(m_context, text, Toast.LENGTH_SHORT).show();
    }
}
