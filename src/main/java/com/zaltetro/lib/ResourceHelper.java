/*
 * Wraps KFResUtil so callers can fetch layout, view, drawable, string and animation ids by
 * resource name. Each kind has several alias methods that all resolve the same way. getInstance
 * builds a fresh wrapper around KFResUtil.getResofR(context) on every call.
 */
package com.zaltetro.lib;

import android.content.Context;

import com.zaltetro.lib.utils.KFResUtil;

/**
 * The simple chat app's name for KFResUtil: looks up the SDK's resources by name.
 */
public class ResourceHelper {

    private final KFResUtil res;

    private ResourceHelper(KFResUtil res) {
        this.res = res;
    }

    public static ResourceHelper getInstance(Context context) {
        return new ResourceHelper(KFResUtil.getResofR(context));
    }

    public int getLayoutId(String name) { return res.getLayout(name); }
    public int layout(String name) { return res.getLayout(name); }
    public int getViewId(String name) { return res.getId(name); }
    public int id(String name) { return res.getId(name); }
    public int getId(String name) { return res.getId(name); }
    public int getDrawableId(String name) { return res.getDrawable(name); }
    public int drawable(String name) { return res.getDrawable(name); }
    /**
     * getResId and getResourceId resolve drawables only, not resources of any type.
     */
    public int getResId(String name) { return res.getDrawable(name); }
    public int getResourceId(String name) { return res.getDrawable(name); }
    public int getStringId(String name) { return res.getString(name); }
    public int string(String name) { return res.getString(name); }
    public int getAnimId(String name) { return res.getAnim(name); }
    public int anim(String name) { return res.getAnim(name); }
}
