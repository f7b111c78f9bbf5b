package com.zaltetro.lib.utils;

import android.app.Activity;
import android.widget.Toast;

import com.amap.api.maps.AMap;

/**
 * Checks that an AMap is there before a screen draws on it.
 */
public class KFAMapUtil {

    /**
     * True when the map is ready; otherwise tells the user and returns false.
     */
    public static boolean checkReady(Activity activity, AMap map) {
        if (map == null) {
            Toast.makeText(activity, "map not ready", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
