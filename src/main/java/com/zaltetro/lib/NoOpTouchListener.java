/*
 * Consumes no touches. Returning false lets each touch event continue to the view's own handling,
 * such as click detection.
 */
package com.zaltetro.lib;

import android.view.MotionEvent;
import android.view.View;

class NoOpTouchListener implements View.OnTouchListener {

        final ChatActivity activity;

        NoOpTouchListener(ChatActivity chatActivity) {
            activity = chatActivity;
        }

         public boolean onTouch(View view, MotionEvent motionevent) {
            return false;
        }
     }
