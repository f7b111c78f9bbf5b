package com.zaltetro.lib.ui.activity;

/**
 * Holds the activity so the tick loop can be re-posted through its handler.
 */
class KFChatActivity$1 implements Runnable {
    final KFChatActivity activity;

    KFChatActivity$1(KFChatActivity activity) {
        this.activity = activity;
    }

    // Runs the tick and schedules the next one in 100 ms
    @Override
    public void run() {
        this.activity.onTick();
        // Posts the tickRunnable field, not this, so the next tick runs whatever that field holds.
        this.activity.tickHandler.postDelayed(this.activity.tickRunnable, 100);
    }
}
