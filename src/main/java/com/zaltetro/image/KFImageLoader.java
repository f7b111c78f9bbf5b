package com.zaltetro.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFImageUtils;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFNetworkUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures into ImageViews. An http(s) address is downloaded once into a cache file;
 * anything else is taken as a local file path. Decoding and downloading run on worker threads,
 * and the bitmap is set on the main thread.
 */
public class KFImageLoader {

    private static final int THREAD_COUNT = 5;
    // Pictures are subsampled by powers of two while both sides stay at least this many pixels.
    private static final int REQUIRED_SIZE = 200;

    private static KFImageLoader s_instance = null;

    private Context m_context;
    private LruCache<String, Bitmap> m_memoryCache;
    // The address each view was last asked to show. List rows recycle their views, so a load
    // that finishes for an older address must not overwrite the view.
    private Map<ImageView, String> m_imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private ExecutorService m_executorService = Executors.newFixedThreadPool(THREAD_COUNT);
    private Handler m_handler = new Handler(Looper.getMainLooper());

    private KFImageLoader(Context context) {
        m_context = context;

        // An eighth of the heap, counted in kilobytes.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        m_memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    public static synchronized KFImageLoader getInstance(Context context) {
        if (s_instance == null) {
            Context appContext = context.getApplicationContext();
            s_instance = new KFImageLoader(appContext != null ? appContext : context);
        }
        return s_instance;
    }

    /**
     * Shows the picture at url in the view: at once when it is in memory, otherwise after a
     * background load. With isLoadOnlyFromCache set, only the memory cache is used.
     */
    public void DisplayImage(String url, ImageView imageView, boolean isLoadOnlyFromCache) {
        m_imageViews.put(imageView, url);
        if (url == null || url.length() == 0) {
            return;
        }

        Bitmap bitmap = m_memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (!isLoadOnlyFromCache) {
            m_executorService.execute(new ImageLoadTask(url, imageView));
        }
    }

    /**
     * The file the picture at url is read from: the cache file for an http(s) address, the path
     * itself otherwise. The cache file exists only once the download has finished.
     */
    public File getImageFile(String url) {
        if (!isRemote(url)) {
            return new File(url);
        }

        String fileName = String.valueOf(url.hashCode());
        // On the SD card the file can be opened by other apps, such as the image viewer.
        if (KFFileUtils.isSDCardExist()) {
            return new File(KFFileUtils.getPictureWritePath(fileName));
        }
        return new File(m_context.getCacheDir(), fileName);
    }

    private boolean isRemote(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    private boolean imageViewReused(String url, ImageView imageView) {
        String current = m_imageViews.get(imageView);
        return current == null || !current.equals(url);
    }

    private Bitmap getBitmap(String url) {
        File file = getImageFile(url);
        if (isRemote(url) && !file.exists()) {
            download(url, file);
        }
        return decodeFile(file);
    }

    // Downloads into a temporary file next to the target and renames it when complete, so a
    // failed or concurrent download never leaves a partial file under the cache name.
    private void download(String url, File file) {
        File tempFile;
        try {
            tempFile = File.createTempFile("img", ".tmp", file.getParentFile());
        } catch (IOException e) {
            KFLog.d("image download failed: " + url + " " + e.toString());
            return;
        }
        if (!KFNetworkUtils.downloadToFile(url, tempFile) || !tempFile.renameTo(file)) {
            tempFile.delete();
        }
    }

    private Bitmap decodeFile(File file) {
        if (!file.exists()) {
            return null;
        }

        try {
            return KFImageUtils.loadImgThumbnail(file.getPath(), REQUIRED_SIZE, REQUIRED_SIZE);
        } catch (OutOfMemoryError e) {
            KFLog.d("image decode out of memory: " + file.getPath());
            return null;
        }
    }

    private class ImageLoadTask implements Runnable {

        private String m_url;
        private ImageView m_imageView;

        ImageLoadTask(String url, ImageView imageView) {
            m_url = url;
            m_imageView = imageView;
        }

        @Override
        public void run() {
            if (imageViewReused(m_url, m_imageView)) {
                return;
            }

            final Bitmap bitmap = getBitmap(m_url);
            if (bitmap == null) {
                return;
            }
            m_memoryCache.put(m_url, bitmap);

            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!imageViewReused(m_url, m_imageView)) {
                        m_imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }
}
