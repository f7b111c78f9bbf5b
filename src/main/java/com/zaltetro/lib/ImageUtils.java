/*
 * Turns a picked image reference into a file path and a Bitmap. It offers two ways to resolve a
 * Uri to a path, file decoding with optional BitmapFactory options, and stretching a bitmap to an
 * exact size. The decode and scale methods return null instead of throwing when the file is
 * missing, memory runs out or the input bitmap is null.
 */
package com.zaltetro.lib;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ImageUtils {
    public static Bitmap decodeFile(String path) {
        return decodeFileWithOptions(path, null);
    }

    public static Bitmap decodeFileWithOptions(String path, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            File file = new File(path);
            fis = new FileInputStream(file);
            // Null options decode at full size with default settings.
            bitmap = BitmapFactory.decodeStream(fis, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            try {
                fis.close();
            } catch (Exception ignored) {}
        }

        return bitmap;
    }

    public static String getPathFromUri(Uri uri) {
        String thePath = null;
        // Decoding first turns escapes such as %20 into spaces before the prefix test.
        String realPath = Uri.decode(uri.toString());
        String sdcardPath = "file://" + "/sdcard" + File.separator;
        String mntsdcardPath = "file://" + "/mnt/sdcard" + File.separator;

        if (realPath.startsWith(sdcardPath))
            thePath = Environment.getExternalStorageDirectory().getPath() + File.separator + realPath.substring(sdcardPath.length());
        else if (realPath.startsWith(mntsdcardPath)) {
            thePath = Environment.getExternalStorageDirectory().getPath() + File.separator + realPath.substring(mntsdcardPath.length());
        }

        return thePath;
    }

    public static String getPathFromActivityUri(Activity activity, Uri uri) {
        String result = "";
        String[] projection = {MediaStore.Images.Media.DATA};
        // managedQuery ties the cursor's lifecycle to the activity, which is why it is not closed
        // here.
        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
        if (cursor != null) {
            int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            // Returns "" when the query gives no cursor or no rows. getColumnIndexOrThrow throws
            // if the DATA column is absent.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                result = cursor.getString(pathColumn);
            }
        }

        return result;
    }

    public static Bitmap decodeScaledFile(String path, int w, int h) {
        // Decodes at full size first, so the whole image must fit in memory before it is resized.
        Bitmap bitmap = decodeFile(path);
        return scaleBitmap(bitmap, w, h);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int w, int h) {
        Bitmap newBitmap = null;
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix matrix = new Matrix();
            // Each axis is scaled separately, so aspect ratio is not kept: 200x100 to 100x100
            // gives factors 0.5 and 1.0. The filter flag smooths the result.
            matrix.postScale((float)w / (float)width, (float)h / (float)height);
            newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }
        return newBitmap;
    }
}
