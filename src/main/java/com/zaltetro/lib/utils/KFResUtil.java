/*
 * Keeps one shared instance bound to the application context and resolves resource IDs through
 * getIdentifier against that context's own package name, with each typed getter only choosing the
 * resource type.
 */
package com.zaltetro.lib.utils;

import android.content.Context;

/**
 * Looks up the SDK's resources by name, so that the code does not depend on
 * the R class of the application that holds it.
 */
public class KFResUtil {

    private static KFResUtil instance;

    private final Context context;

    private KFResUtil(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized KFResUtil getResofR(Context context) {
        // Activities of the same app share one application context, so their calls reuse the
        // instance, while a context from another application context replaces it.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new KFResUtil(context);
        }
        return instance;
    }

    private int get(String name, String type) {
        // getIdentifier returns 0 when no resource has that name and type, so a misspelt name
        // gives 0 rather than an exception.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public int getId(String name) {
        return get(name, "id");
    }

    public int getLayout(String name) {
        return get(name, "layout");
    }

    public int getDrawable(String name) {
        return get(name, "drawable");
    }

    public int getString(String name) {
        return get(name, "string");
    }

    public int getRaw(String name) {
        return get(name, "raw");
    }

    public int getAnim(String name) {
        return get(name, "anim");
    }

    public int getArray(String name) {
        return get(name, "array");
    }
}
