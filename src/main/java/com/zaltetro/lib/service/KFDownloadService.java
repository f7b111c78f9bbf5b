package com.zaltetro.lib.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFNetworkUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a received voice file. KFMainService starts it with the extras "flag" ("start"),
 * "fileurl" (the http address) and "fileSavePath" (the local path the message points at).
 * Downloads run one after another on a worker thread, and the service stops itself once the
 * last request has been handled.
 */
public class KFDownloadService extends Service {

    private ExecutorService m_executorService;

    @Override
    public void onCreate() {
        super.onCreate();
        m_executorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final boolean start = "start".equals(intent.getStringExtra("flag"));
        final String fileUrl = intent.getStringExtra("fileurl");
        final String fileSavePath = intent.getStringExtra("fileSavePath");

        // Every request, downloading or not, goes through the single worker, so stopSelf(startId)
        // runs in start order and only the last request actually stops the service.
        m_executorService.execute(new Runnable() {
            @Override
            public void run() {
                if (start) {
                    download(fileUrl.trim(), fileSavePath);
                }
                stopSelf(startId);
            }
        });

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        m_executorService.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void download(String fileUrl, String fileSavePath) {
        KFLog.d("download " + fileUrl + " to " + fileSavePath);

        File file = new File(fileSavePath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        // A partial file would be offered for playback, so it is removed.
        if (!KFNetworkUtils.downloadToFile(fileUrl, file)) {
            file.delete();
        } else {
            KFLog.d("download finished: " + fileSavePath);
        }
    }
}
