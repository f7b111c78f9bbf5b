package com.zaltetro.lib;

import java.io.Closeable;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Small helpers of the simple chat app.
 */
class Utils {

    private static final ThreadLocal dateTimeFormat = new DateTimeFormatHolder();

    static String getCurrentTime() {
        return ((SimpleDateFormat) dateTimeFormat.get()).format(new Date());
    }

    static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    static boolean isEmptyPath(String path) {
        return isEmpty(path) || "null".equals(path);
    }

    // Closes a stream that may be null; a failure to close is only printed.
    static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
