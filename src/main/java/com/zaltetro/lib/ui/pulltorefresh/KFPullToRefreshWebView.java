package com.zaltetro.lib.ui.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * Pull-to-refresh around a WebView; a pull is possible while the page is scrolled to its top.
 */
public class KFPullToRefreshWebView extends KFPullToRefreshBase<WebView> {

    public KFPullToRefreshWebView(Context context) {
        super(context);
    }

    public KFPullToRefreshWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected WebView createRefreshableView(Context context, AttributeSet attrs) {
        WebView webView = new WebView(context, attrs);
        // The XML attributes include this layout's id; the inner view must not repeat it.
        webView.setId(View.NO_ID);
        return webView;
    }

    @Override
    protected boolean isReadyForPull() {
        return getRefreshableView().getScrollY() == 0;
    }
}
