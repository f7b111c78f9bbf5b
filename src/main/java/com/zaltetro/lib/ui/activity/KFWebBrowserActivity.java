/*
 * Shows a web page inside a pull-to-refresh WebView whose address comes either from intent extras
 * (menu mode) or from a query parameter of an incoming URI, as chosen in onCreate. Stored cookies
 * are cleared before the view is configured, and each page load opens a progress dialog that
 * onPageFinished closes. Downloads go to an external viewer, and JavaScript alerts appear as
 * native dialogs. Web file-picker requests are parked in two callback fields, sent out through
 * startActivityForResult with request codes 1 and 2, and answered and cleared in onActivityResult.
 */
package com.zaltetro.lib.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zaltetro.lib.ui.pulltorefresh.KFPullToRefreshWebView;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFUtils;

public class KFWebBrowserActivity extends Activity implements View.OnClickListener {
    private KFPullToRefreshWebView refreshWebView;
    private WebView webView;
    private TextView titleView;
    /**
     * Selects where the page address comes from: true uses the url and title extras, false parses
     * the intent's data URI.
     */
    private Boolean isMenu;
    private String uid;
    private String url;
    private String title;

    private ProgressDialog progressDialog = null;
    /**
     * Holds the pending single-file callback from openImageChooser until onActivityResult answers
     * request code 1; null when nothing is pending.
     */
    private ValueCallback<Uri> fileUploadCallback;
    /**
     * Holds the pending multi-file callback from onShowFileChooser until onActivityResult answers
     * request code 2; null when nothing is pending.
     */
    private ValueCallback<Uri[]> fileUploadCallbackArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(KFResUtil.getResofR(this).getLayout("zaltetro_activity_kfweb_browser"));

        // Runs before the WebView exists, so the first load starts with an empty cookie store
        // while cookies stay accepted afterwards.
        this.clearCookies();

        refreshWebView = (KFPullToRefreshWebView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_web_browser"));
        // The pull-to-refresh wrapper owns the real WebView; every setting below and each loadUrl
        // call goes to this inner view.
        webView = refreshWebView.getRefreshableView();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true); 
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setNeedInitialFocus(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Keeps the platform's default agent string and appends a fixed token after a space
        // instead of replacing it.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " " + "HDM-PBS/1.0");
        webView.setDownloadListener(new MyWebViewDownLoadListener());
        // Starts at 25 percent scale, which works with the wide viewport and overview mode set
        // above.
        webView.setInitialScale(25);
        webView.setWebViewClient(new SampleWebViewClient());
        webView.setWebChromeClient(chromeClient);

        titleView = (TextView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_title_textview"));

        // The extra defaults to false, so intents that lack it take the URI path.
        isMenu = getIntent().getBooleanExtra("ismenu", false);
        if (isMenu) {
            url = getIntent().getStringExtra("url");
            title = getIntent().getStringExtra("title");
            titleView.setText(title);
            loadPage(url);
        } else {
            // In this path uid holds a full http or https URL, not an id, and the title shows that
            // URL. If parsing rejects it, uid stays null, so no page loads and the title is set to
            // null.
            parseUid();
            titleView.setText(uid);
            if (uid != null) {
                loadPage(uid);
            }
        }

        findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn")).setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes back in history only when an earlier entry exists. Otherwise the
        // default handling runs, which normally closes the activity.
        if (webView.canGoBack() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            int curIndex = webView.copyBackForwardList().getCurrentIndex();
            if (curIndex > 0) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        KFLog.d("orientation changed");
    }

    private void parseUid() {
        Intent intent = getIntent();
        Uri data = intent.getData();

        if (data == null) {
            return;
        }
        String scheme = data.getScheme();
        Uri zaltetro_scheme = Uri.parse(KFUtils.getUrlScheme(getApplicationContext()));
        String zaltetro_scheme_str = zaltetro_scheme.getScheme();
        if (zaltetro_scheme_str.equals(scheme)) {
            String value = data.getQueryParameter("zaltetro_uid");
            KFLog.d("uid from url: " + value);
            if (isWebUrl(value)) {
                uid = value;
            }
        }
    }

    private static boolean isWebUrl(String value) {
        if (value == null) {
            return false;
        }
        String s = Uri.parse(value).getScheme();
        return "http".equalsIgnoreCase(s) || "https".equalsIgnoreCase(s);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn")) {
            finish();
        }
    }

    /**
     * Starts the load first and then shows an indeterminate, cancelable dialog. Each call replaces
     * the progressDialog field, so only the latest dialog is tracked.
     */
    private void loadPage(String url) {

        if (webView != null) {
            webView.loadUrl(url);
            progressDialog = ProgressDialog.show(KFWebBrowserActivity.this, null, getResources().getString(KFResUtil.getResofR(this).getString("zaltetro_webview_loadingprogress")),
                    true, true);
        }
    }

    /**
     * Each download request is logged and then handed to any app that can view its URL, rather
     * than being saved by the WebView.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            KFLog.d("url=" + url);
            KFLog.d("userAgent=" + userAgent);
            KFLog.d("contentDisposition=" + contentDisposition);
            KFLog.d("mimetype=" + mimetype);
            KFLog.d("contentLength=" + contentLength);

            Uri contentUrl = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, contentUrl);

            KFWebBrowserActivity.this.startActivity(intent);
        }
    }

    private class SampleWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false for other schemes lets the WebView handle them itself. http and
            // https links are loaded again in this same view, and returning true stops the default
            // handling.
            if (!isWebUrl(url)) {
                return false;
            }
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        	// Closes the dialog opened by the most recent loadPage call.
        	progressDialog.dismiss();
        }
    }

    private final WebChromeClient chromeClient = new WebChromeClient() {
        public void onProgressChanged(WebView view, int progress) {
        }

        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

        }

        // The alert is shown and result.confirm() runs right away, so the page's script resumes
        // without waiting for the OK button. Returning true suppresses the WebView's own alert.
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            AlertDialog.Builder b2 = new AlertDialog.Builder(view.getContext());
            b2.setTitle(KFWebBrowserActivity.this.getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_promotion_title")))
             .setMessage(message)
             .setPositiveButton(KFWebBrowserActivity.this.getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_ok")), null);
            b2.setCancelable(false);  
            b2.setIcon(KFWebBrowserActivity.this.getResources().getDrawable(KFResUtil.getResofR(getApplicationContext()).getDrawable("ic_launcher")));
            AlertDialog dialog = b2.create();  
            dialog.show();
            result.confirm();
            return true;
        }

        // These three overloads carry no @Override because they are not part of the public
        // WebChromeClient API. All of them ignore the accept type and capture hint and use the
        // single-Uri path with request code 1.
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openImageChooser(uploadMsg);
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            openImageChooser(uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            openImageChooser(uploadFile);
        }

        // Returning true promises the WebView that the callback will be answered later, which
        // happens in onActivityResult for request code 2.
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            openMultiFileChooser(filePathCallback);
            return true;
        }

    };

    /**
     * Replaces any earlier pending callback. Only image MIME types are offered.
     */
    private void openImageChooser(ValueCallback<Uri> uploadMsg) {
        this.fileUploadCallback = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, this.getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_picture"))), 1);
    }

    private void openMultiFileChooser(ValueCallback<Uri[]> uploadMsgArray) {
        this.fileUploadCallbackArray = uploadMsgArray;
        Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT); // 打开文件管理器
        innerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        innerIntent.setType("image/*"); // 指定选择文件的MIME

        // Wraps the picker in an explicit chooser with a title. Request code 2 routes the result
        // to the array callback.
        Intent outerIntent = new Intent(Intent.ACTION_CHOOSER);
        outerIntent.putExtra(Intent.EXTRA_INTENT, innerIntent);
        outerIntent.putExtra(Intent.EXTRA_TITLE, this.getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_picture")));

        startActivityForResult(outerIntent, 2);
    }

    /**
     * A cancel or a null intent delivers null for code 1 and an empty array for code 2, so the
     * page is always answered. Each callback is cleared after one delivery, so a stray result
     * arriving later is ignored. Only intent.getData() is read, so at most one file is returned.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1) {
            if (null == this.fileUploadCallback)
                return;
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            this.fileUploadCallback.onReceiveValue(result);
            this.fileUploadCallback = null;
        } else if (requestCode == 2) {
            if (null == fileUploadCallbackArray)
                return;
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            if (result != null) {
                fileUploadCallbackArray.onReceiveValue(new Uri[] { result });
            } else {
                fileUploadCallbackArray.onReceiveValue(new Uri[0]);
            }
            fileUploadCallbackArray = null;
        }
    }

    private void clearCookies() {
        try {
            // createInstance is called before the CookieManager is used. Any exception is logged
            // and swallowed so that onCreate continues.
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieManager.setAcceptCookie(true);
        } catch (Exception e) {
            KFLog.d(e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only requests a collection; the runtime may ignore it.
        Runtime.getRuntime().gc();
    }

}
