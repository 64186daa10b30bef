/*
 * Applies one fixed set of settings to an X5 WebView before it loads pages; it only changes the
 * view's settings object and keeps no state of its own.
 */
package com.bratenor.gzwys;

import android.content.Context;
import android.webkit.WebSettings;

import com.tencent.smtt.sdk.WebView;

public class WebViewUtils {

    /**
     * Settings for the app's pages: JavaScript, DOM storage, wide viewport and zoom, no cache.
     */
    public static void initX5VebView(Context context, WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Built-in zoom stays on while its on-screen buttons are hidden, so pinch zoom works
        // without controls.
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Page media may start playing without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Lets an HTTPS page load HTTP subresources instead of blocking them.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }
}
