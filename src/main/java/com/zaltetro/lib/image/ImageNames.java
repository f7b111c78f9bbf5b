package com.zaltetro.lib.image;

/**
 * The local file name of a remote image: the last part of its URL without the extension.
 */
public class ImageNames {

    public static String getImageName(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
