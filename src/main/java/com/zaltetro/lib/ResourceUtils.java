package com.zaltetro.lib;

import android.content.Context;

/**
 * 009's name for ResourceHelper (KFResUtil).
 */
public class ResourceUtils {

    public static ResourceHelper getInstance(Context context) {
        return ResourceHelper.getInstance(context);
    }
}
