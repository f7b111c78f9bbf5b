/*
 * Maps a file extension to "audio", "video" or "photo" through a static table filled once at class
 * load. The literal key "null" also supplies the answer for a null extension.
 */
package com.zaltetro.lib;

import java.util.HashMap;
import java.util.Map;

public class MediaTypeMap {
    private static Map extensionTypes = new HashMap();

    static {
        extensionTypes.put("mp3", "audio");
        extensionTypes.put("mid", "audio");
        extensionTypes.put("midi", "audio");
        extensionTypes.put("asf", "audio");
        extensionTypes.put("wm", "audio");
        extensionTypes.put("wma", "audio");
        extensionTypes.put("wmd", "audio");
        extensionTypes.put("amr", "audio");
        extensionTypes.put("wav", "audio");
        extensionTypes.put("3gpp", "audio");
        extensionTypes.put("mod", "audio");
        extensionTypes.put("mpc", "audio");

        extensionTypes.put("fla", "video");
        extensionTypes.put("flv", "video");
        extensionTypes.put("wav", "audio");
        extensionTypes.put("wmv", "video");
        extensionTypes.put("avi", "video");
        extensionTypes.put("rm", "video");
        extensionTypes.put("rmvb", "video");
        // "3gp" maps to video, while "3gpp" above maps to audio.
        extensionTypes.put("3gp", "video");
        extensionTypes.put("mp4", "video");
        extensionTypes.put("mov", "video");
        extensionTypes.put("swf", "video");

        // This is not a real extension. getMediaType reads this entry as the default for a null
        // argument, which therefore yields "video".
        extensionTypes.put("null", "video");

        extensionTypes.put("jpg", "photo");
        extensionTypes.put("jpeg", "photo");
        extensionTypes.put("png", "photo");
        extensionTypes.put("bmp", "photo");
        extensionTypes.put("gif", "photo");
    }

    public static String getMediaType(String extension) {
        // Lookup lowercases first, so "JPG" gives "photo". A non-null extension missing from the
        // table gives null, not this default.
        String ret = (String) extensionTypes.get("null");

        if (extension != null)
            ret = (String) extensionTypes.get(extension.toLowerCase());

        return ret;
    }
}
