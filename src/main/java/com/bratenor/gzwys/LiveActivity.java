/*
 * Shows one web page, whose address comes from the launching intent's "url" extra, in a WebView
 * under a status-bar spacer. MyWebViewClient shows the loading dialog when a page starts and
 * dismisses it when it finishes, keeps ordinary links inside the same view and cancels loads with
 * certificate errors. When the page asks for full-screen video, webChromeClient swaps the WebView
 * for the supplied view and turns the screen to landscape; setPortrait or onHideCustomView undo
 * that. mCustomView is the shared marker for that mode, and the back key uses it to choose between
 * leaving full screen and closing.
 */
package com.bratenor.gzwys;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bratenor.gzwys.status_utils.StatusBarUtil;

public class LiveActivity extends AppCompatActivity {

    private WebView webview;
    /**
     * Full-screen view handed over by the page; non-null only between onShowCustomView and the
     * next setPortrait or onHideCustomView.
     */
    private View mCustomView;
    private LinearLayout parentLayout;
    /**
     * Callback from the same onShowCustomView call; it is told when the full-screen view goes
     * away.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private LoadingDialog loadingDialog;
    /**
     * Spacer at the top whose height is set to the status-bar height, so content starts below the
     * translucent status bar.
     */
    private View view;
    private boolean isHideCustomView;
    /**
     * Screen width in pixels, read once in initView and later used to size the full-screen view's
     * height.
     */
    private int width;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for as long as this window is showing.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        StatusBarUtil.setTranslucentStatus(this);
        setContentView(R.layout.activity_live);
        initView();
        initWebView();
    }
    private void initView() {
        webview =  findViewById(R.id.webview);
         view= findViewById(R.id.view);
        parentLayout = findViewById(R.id.linear);
        StatusBarUtil.setStatusBarDarkTheme(this, true);
         width=Utils.getWidth(this);
        int height = Utils.getStatusBarHeight(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        view.setLayoutParams(params);
    }

    private void initWebView() {
        AndroidBug5497Workaround.assistActivity(this);
        WebSettings webSettings = webview.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);  //支持缩放
        webSettings.setBuiltInZoomControls(true);  //出现缩放工具
        webSettings.setSupportMultipleWindows(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);//允许使用js；
        webSettings.setGeolocationEnabled(true);
        // Together with clearWebView below, page loads go to the network instead of using a stored
        // copy.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 不使用缓存
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        // 设置appcache、数据库、定位数据库路径
        webSettings.setAppCachePath(this.getDir("appcache", Context.MODE_PRIVATE).getPath());
        webSettings.setDatabasePath(this.getDir("databases", Context.MODE_PRIVATE).getPath());
        webSettings.setGeolocationDatabasePath(this.getDir("geolocation", Context.MODE_PRIVATE)
                .getPath());
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // 允许JS自动打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Lets the page start audio or video without a tap first.
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webview.setWebViewClient(new MyWebViewClient());
        webview.setWebChromeClient(webChromeClient);
        clearWebView();
        // Created before loadUrl below, because onPageStarted shows it as soon as the first page
        // begins.
        loadingDialog = new LoadingDialog(this);
        Intent intent = getIntent();
        if (intent != null) {
            String url = intent.getStringExtra("url");
            webview.loadUrl(url);
        }
    }


    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape swaps the force-not-fullscreen flag for full screen so the status bar hides;
        // portrait does the reverse; other orientations leave the flags alone.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            default:
                break;
        }
    }


    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
            loadingDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("youku://")) {
                return false;
            }
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loadingDialog.dismissLoading();
            //屏幕软键盘bug解决
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN|WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
            return super.shouldInterceptRequest(webView, webResourceRequest);
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            // On newer APIs this also fires for failed sub-resources, so one page can show several
            // toasts.
            Toast.makeText(LiveActivity.this, "网页加载出错！", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {

            // Cancelling stops the load, so the page whose certificate failed is not shown.
            sslErrorHandler.cancel();

        }
    }

    private void clearWebView() {
        // Clearing cache, history and find-in-page matches and deleting the two database files
        // makes each opening of this activity start fresh; any exception from the deletes is only
        // logged.
        webview.clearCache(true);
        webview.clearHistory();
        webview.clearMatches();
        try {
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        webview.getUrl();
        // Back leaves full-screen video, else closes the page; other keys (volume) go on as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mCustomView != null) {
                setPortrait();
            } else {
                LiveActivity.this.finish();
            }
            return true;
        }
        return false;
    }

    /**
     * 缩小到竖屏
     */
    private void setPortrait() {
        //显示webview
        view.setVisibility(View.VISIBLE);
        // The WebView and spacer are made visible before the null check, so they are restored even
        // when no full-screen view is showing.
        webview.setVisibility(View.VISIBLE);

        if (mCustomView == null)
            return;
        mCustomView.setVisibility(View.GONE);
        parentLayout.removeView(mCustomView);
        // The WebView is told the full-screen view is gone before mCustomView is cleared; clearing
        // it is what lets the next onShowCustomView be accepted.
        mCustomViewCallback.onCustomViewHidden();
        mCustomView = null;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        StatusBarUtil.setTranslucentStatus(this);
        Toast.makeText(this, "退出全屏", Toast.LENGTH_SHORT).show();

        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Clears just the full-screen bit in the window flags and leaves the others as they are.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            return super.onJsConfirm(null, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one full-screen view at a time: a second request is declined at once by calling
            // its own callback.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            isHideCustomView = true;
            // 1. Stash the current state
            mCustomView = view;

            //隐藏webview
            webview.setVisibility(View.GONE);
            // 隐藏状态栏
            LiveActivity.this.view.setVisibility(View.GONE);
            //把自定义视图放到主框架视图
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, width-20);
            // Height is width minus 20 using the width measured in initView; if that was taken in
            // portrait, for example 1080 px, the view becomes 1060 px tall, just under the short
            // side of the screen after the turn to landscape.
            mCustomView.setLayoutParams(params);
            parentLayout.addView(mCustomView);
            mCustomViewCallback = callback;

            // 4. Change the state of the window
            LiveActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            super.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            // Mirrors setPortrait for a hide started by the page, without its toast or status-bar
            // reset.
            webview.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);
            if (mCustomView == null)
                return;
            mCustomView.setVisibility(View.GONE);
            parentLayout.removeView(mCustomView);
            mCustomViewCallback.onCustomViewHidden();
            mCustomView = null;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            super.onHideCustomView();
        }
    };

}
