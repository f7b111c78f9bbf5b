package com.zaltetro.lib.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * A dialog with no title that shows the given layout.
 */
public class KFBaseDialog extends Dialog {

    public KFBaseDialog(Context context, int layoutResId) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutResId);
    }
}
