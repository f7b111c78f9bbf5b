/*
 * Static helpers for local file paths: pictures and voice clips go under ZalteTro/Picture or
 * ZalteTro/Voice on external storage when it is mounted, otherwise under the data directory, and
 * the folder is created when it is missing.
 */
package com.zaltetro.lib;

import android.os.Environment;

import java.io.File;

public class StorageUtils {
	public static boolean isSdCardMounted() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
			return true;
		else
			return false;

	}

	public static String getPicturePath(String filename) {
		String filedir = "";

		if (isSdCardMounted())
			filedir = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/ZalteTro/Picture/";
		else
			filedir = Environment.getDataDirectory().getAbsolutePath()
					+ "/ZalteTro/Picture/";

		File file = new File(filedir);

		if (file.exists() == false)
			file.mkdirs();

		// The directory already ends in a slash, so "a.amr" becomes ".../ZalteTro/Voice/a.amr".
		return filedir + filename;
	}

	public static String getVoicePath(String filename) {
		String filedir = "";

		if (isSdCardMounted())
			filedir = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/ZalteTro/Voice/";
		else
			filedir = Environment.getDataDirectory().getAbsolutePath()
					+ "/ZalteTro/Voice/";

		File file = new File(filedir);

		if (file.exists() == false)
			file.mkdirs();

		return filedir + filename;
	}

	/**
	 * Returns the text after the last dot, so "a/b.png" gives "png"; a name with no dot comes back
	 * whole because lastIndexOf returns -1.
	 */
	public static String getFileExtension(String filename) {

		if (Utils.isEmpty(filename))
			return "";
		else
			return filename.substring(filename.lastIndexOf('.') + 1);
	}
}
