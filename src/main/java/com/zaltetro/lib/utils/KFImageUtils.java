package com.zaltetro.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

public class KFImageUtils {

    // Longest side of a chat thumbnail, in dp.
    private static final int THUMBNAIL_SIZE_DP = 100;

    /**
     * Decodes a local picture as a chat thumbnail whose longest side is at most 100dp, keeping
     * the aspect ratio. Smaller pictures keep their size. Returns null if the file cannot be
     * decoded.
     */
    public static Bitmap loadImgThumbnail(String filePath, Context context) {
        int size = (int) (THUMBNAIL_SIZE_DP * context.getResources().getDisplayMetrics().density + 0.5f);

        Bitmap bitmap = loadImgThumbnail(filePath, size, size);
        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = (float) size / Math.max(width, height);
        if (scale >= 1) {
            return bitmap;
        }

        int thumbWidth = Math.max(1, Math.round(width * scale));
        int thumbHeight = Math.max(1, Math.round(height * scale));
        Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, true);
        if (thumbnail != bitmap) {
            bitmap.recycle();
        }
        return thumbnail;
    }

    /**
     * Decodes a local picture subsampled so that it is not much larger than width x height.
     * Returns null if the file cannot be decoded.
     */
    public static Bitmap loadImgThumbnail(String filePath, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // Subsample by powers of two while both sides stay at least the asked size, so the
        // decoded bitmap is never much larger than needed.
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * The file path of a picture picked from the gallery: the DATA column of a content: Uri, or
     * the path of a file: Uri.
     */
    public static String getAbsoluteImagePath(Activity activity, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = activity.getContentResolver().query(uri,
                new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }
}
