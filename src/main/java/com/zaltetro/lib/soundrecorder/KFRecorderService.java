package com.zaltetro.lib.soundrecorder;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.IBinder;

import com.zaltetro.lib.utils.KFLog;

import java.io.File;
import java.io.IOException;

/**
 * Owns the MediaRecorder while a voice clip is recorded, so that recording can go on while
 * the chat screen is paused. KFRecorder starts and stops the recording; the service is kept
 * started for as long as it runs.
 *
 * State changes and errors are broadcast with the action "com.android.soundrecorder.broadcast"
 * and the extra "is_recording" (boolean) or "error_code" (int).
 *
 * The chat screen sends the extra "action_type": 3 when it is paused during a recording, which
 * puts the service in the foreground with notification 62343234, and 4 when it comes back,
 * which removes that notification again.
 */
public class KFRecorderService extends Service {

    private static final int SDCARD_ACCESS_ERROR = 1;
    private static final int INTERNAL_ERROR = 2;

    private static final String ACTION_NAME = "action_type";
    private static final int ACTION_ENABLE_FOREGROUND = 3;
    private static final int ACTION_DISABLE_FOREGROUND = 4;

    private static final String RECORDER_SERVICE_BROADCAST_NAME = "com.android.soundrecorder.broadcast";
    private static final String RECORDER_SERVICE_BROADCAST_STATE = "is_recording";
    private static final String RECORDER_SERVICE_BROADCAST_ERROR = "error_code";

    private static final int NOTIFICATION_ID = 62343234;

    // Only touched on the main thread.
    private static MediaRecorder s_recorder = null;
    private static String s_filePath = null;
    private static long s_startTime = 0;
    private static Context s_context = null;

    public static boolean isRecording() {
        return s_recorder != null;
    }

    static String getFilePath() {
        return s_filePath;
    }

    static long getStartTime() {
        return s_startTime;
    }

    static int getMaxAmplitude() {
        if (s_recorder == null) {
            return 0;
        }
        return s_recorder.getMaxAmplitude();
    }

    /**
     * Starts recording to path. highQuality selects the AMR wide-band encoder, which needs the
     * AMR_WB output format; otherwise the narrow-band AMR encoder is used. maxFileSize -1 means
     * no limit; when a limit is reached the recording stops by itself. Failures are broadcast as
     * an error code and leave the service idle.
     */
    static void startRecording(Context context, int outputFormat, String path, boolean highQuality, long maxFileSize) {
        s_context = context.getApplicationContext();

        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(outputFormat);
            recorder.setAudioEncoder(highQuality ? MediaRecorder.AudioEncoder.AMR_WB : MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(path);
            if (maxFileSize != -1) {
                recorder.setMaxFileSize(maxFileSize);
            }
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                        stopRecording(s_context);
                    }
                }
            });
            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    KFLog.d("recorder error: " + what + ", " + extra);
                    stopRecording(s_context);
                    sendErrorBroadcast(INTERNAL_ERROR);
                }
            });
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            KFLog.d("recorder cannot write " + path + ": " + e.toString());
            recorder.release();
            sendErrorBroadcast(SDCARD_ACCESS_ERROR);
            return;
        } catch (RuntimeException e) {
            // Thrown among others when the microphone is in use or not permitted.
            KFLog.d("recorder cannot start: " + e.toString());
            recorder.release();
            sendErrorBroadcast(INTERNAL_ERROR);
            return;
        }

        s_recorder = recorder;
        s_filePath = path;
        s_startTime = System.currentTimeMillis();
        sendStateBroadcast(true);

        context.startService(new Intent(context, KFRecorderService.class));
    }

    /**
     * Stops a running recording at once, so the file is complete when this returns, and stops
     * the service.
     */
    static void stopRecording(Context context) {
        if (s_recorder != null) {
            try {
                s_recorder.stop();
            } catch (RuntimeException e) {
                // MediaRecorder throws when stopped before any audio was written.
                KFLog.d("recorder stopped without data: " + e.toString());
            }
            s_recorder.release();
            s_recorder = null;
            sendStateBroadcast(false);
        }
        context.stopService(new Intent(context, KFRecorderService.class));
    }

    private static void sendStateBroadcast(boolean isRecording) {
        Intent intent = new Intent(RECORDER_SERVICE_BROADCAST_NAME);
        intent.setPackage(s_context.getPackageName());
        intent.putExtra(RECORDER_SERVICE_BROADCAST_STATE, isRecording);
        s_context.sendBroadcast(intent);
    }

    private static void sendErrorBroadcast(int error) {
        Intent intent = new Intent(RECORDER_SERVICE_BROADCAST_NAME);
        intent.setPackage(s_context.getPackageName());
        intent.putExtra(RECORDER_SERVICE_BROADCAST_ERROR, error);
        s_context.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isRecording()) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        int action = intent.getIntExtra(ACTION_NAME, 0);
        if (action == ACTION_ENABLE_FOREGROUND) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (action == ACTION_DISABLE_FOREGROUND) {
            stopForeground(true);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Ongoing notification naming the app and the file being recorded.
    private Notification buildNotification() {
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(getApplicationInfo().icon);
        builder.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()));
        builder.setContentText(new File(s_filePath).getName());
        builder.setWhen(s_startTime);
        builder.setOngoing(true);
        return builder.getNotification();
    }
}
