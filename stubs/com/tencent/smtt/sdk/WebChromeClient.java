/*
 * Stand-in for the X5 browser SDK (com.tencent.smtt, not served): the project's web views run on
 * the system android.webkit.WebView. Only the members the app calls.
 */
package com.tencent.smtt.sdk;

import android.net.Uri;
import android.view.View;

import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsResult;

public class WebChromeClient {

    public static class FileChooserParams {
    }

    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return false;
    }

    public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
        callback.onReceiveValue(null);
    }

    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        return false;
    }

    public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
    }

    public void onHideCustomView() {
    }

    /** The system client that hands the system WebView's events to this one. */
    android.webkit.WebChromeClient toSystemClient(final WebView view) {
        // Only alerts, file choosers and custom views are forwarded, so openFileChooser is never
        // called, and the file chooser gets empty params in place of the system's accept types and
        // mode.
        return new android.webkit.WebChromeClient() {
            @Override
            public boolean onJsAlert(android.webkit.WebView v, String url, String message, android.webkit.JsResult result) {
                return WebChromeClient.this.onJsAlert(view, url, message, result::confirm);
            }

            @Override
            public boolean onShowFileChooser(android.webkit.WebView v, android.webkit.ValueCallback<Uri[]> callback, android.webkit.WebChromeClient.FileChooserParams params) {
                return WebChromeClient.this.onShowFileChooser(view, callback::onReceiveValue, new WebChromeClient.FileChooserParams());
            }

            @Override
            public void onShowCustomView(View customView, CustomViewCallback callback) {
                WebChromeClient.this.onShowCustomView(customView, callback::onCustomViewHidden);
            }

            @Override
            public void onHideCustomView() {
                WebChromeClient.this.onHideCustomView();
            }
        };
    }
}
