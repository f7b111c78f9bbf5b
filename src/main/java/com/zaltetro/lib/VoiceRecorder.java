/*
 * Wraps one MediaRecorder that records microphone audio as AMR-NB to a file in external storage.
 * Start, stop and amplitude reads all go through the recorder field, which is null whenever no
 * recording is active.
 */
package com.zaltetro.lib;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.IOException;

public class VoiceRecorder {

    private MediaRecorder recorder = null;
    private double amplitude = 0;

    public void startRecording(String filename) {
        String state = android.os.Environment.getExternalStorageState();

        // Nothing is recorded when external storage is not mounted.
        if (!state.equals(android.os.Environment.MEDIA_MOUNTED))
            return;

        // A call while already recording is ignored, so the first file keeps being written.
        if (recorder == null) {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(Environment.getExternalStorageDirectory() + "/" + filename);

            try {
                recorder.prepare();
                recorder.start();
                amplitude = 0;
            } catch (IllegalStateException e) {
                System.out.print(e.getMessage());
                // On failure the recorder is released and cleared, so the next start can try
                // again.
                recorder.release();
                recorder = null;
            } catch (IOException e) {
                System.out.print(e.getMessage());
                recorder.release();
                recorder = null;
            }
        }
    }

    public void stopRecording() {
        if (recorder != null) {
            try {
                // stop throws RuntimeException when no valid audio was captured, for example right
                // after start; the recorder is still released below.
                recorder.stop();
            } catch (RuntimeException e) {
                System.out.print(e.getMessage());
            }
            recorder.release();
            recorder = null;
        }
    }

    public double getAmplitude() {
        if (recorder != null) {
            // getMaxAmplitude reports the peak since the previous call, so polling every 300 ms
            // gives each interval's peak. For example, 5400 gives 2.0, and the ratio is not
            // capped.
            return (double) recorder.getMaxAmplitude() / 2700.0;
        } else
            return 0;
    }
}
