package com.zaltetro.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Where the SDK keeps its files: voice clips and pictures live under
 * &lt;external storage&gt;/zaltetro/voice/ and &lt;external storage&gt;/zaltetro/picture/.
 */
public class KFFileUtils {

    // Message.what values of a download result; they are used as case labels.
    public static final int DOWNLOAD_SUCCESS = 1;
    public static final int DOWNLOAD_FAIL = 0;

    private static final String ROOT_DIR_NAME = "zaltetro";
    private static final String VOICE_DIR_NAME = "voice";
    private static final String PICTURE_DIR_NAME = "picture";
    private static final String AVATAR_DIR_NAME = "avatar";

    public static boolean isSDCardExist() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Full path of a voice file with the given name. The folder is created if missing.
     */
    public static String getVoiceWritePath(String fileName) {
        return getWritePath(VOICE_DIR_NAME, fileName);
    }

    /**
     * Full path of a picture file with the given name. The folder is created if missing.
     */
    public static String getPictureWritePath(String fileName) {
        return getWritePath(PICTURE_DIR_NAME, fileName);
    }

    /**
     * Full path of a cached avatar with the given name. The folder is created if missing.
     */
    public static String getAvatarWritePath(String fileName) {
        return getWritePath(AVATAR_DIR_NAME, fileName);
    }

    /**
     * The file a camera capture is written to. The name is given without extension and ".jpg"
     * is added, so the chat list recognises the path as a picture.
     */
    public static File getTempImage(String fileName) {
        return new File(getPictureWritePath(fileName + ".jpg"));
    }

    /**
     * A file: Uri for the file, as handed to the camera and to image viewers.
     */
    public static Uri getUri(File file, Context context) {
        return Uri.fromFile(file);
    }

    /**
     * Writes the bitmap as a JPEG into the picture folder under the given name (extension
     * included). Returns the written path, or null when there is no SD card or writing fails.
     */
    public static String savePhotoToSDCard(String fileName, Bitmap bitmap) {
        if (!isSDCardExist()) {
            return null;
        }

        String path = getPictureWritePath(fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                return null;
            }
            out.flush();
        } catch (IOException e) {
            KFLog.d("savePhotoToSDCard failed: " + e.toString());
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    KFLog.d(e.toString());
                }
            }
        }
        return path;
    }

    /**
     * Opens the picture in the system image viewer.
     */
    public static void viewLargeImage(File file, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUri(file, context), "image/*");
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static String getWritePath(String dirName, String fileName) {
        File dir = new File(Environment.getExternalStorageDirectory(), ROOT_DIR_NAME + File.separator + dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileName).getAbsolutePath();
    }
}
