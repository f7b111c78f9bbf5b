package com.zaltetro.lib.ui.activity;

import android.app.Activity;

/**
 * Base of the SDK's screens.
 */
public class KFBaseActivity extends Activity {
}
