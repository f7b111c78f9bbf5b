/*
 * Reads the recorder's amplitude ratio and passes it to the volume icon. It then reschedules
 * itself on the activity's handler, so the icon refreshes every 300 ms.
 */
package com.zaltetro.lib;

class AmplitudeUpdateTask implements Runnable {

        final ChatActivity activity;

        AmplitudeUpdateTask(ChatActivity chatActivity) {
            activity = chatActivity;
        }

         @Override
         public void run() {
             double ratio = activity.voiceRecorder.getAmplitude();
             activity.updateVolumeIcon(ratio);
             // Nothing here ends the loop. It stops only if the posted callback is removed from
             // the handler.
             activity.handler.postDelayed(activity.amplitudeTask, 300);
        }
    }
