/*
 * Stand-in for the X5 browser SDK (com.tencent.smtt, not served): the project's web views run on
 * the system android.webkit.WebView. Only the members the app calls.
 */
package com.tencent.smtt.export.external.interfaces;

public interface WebResourceError {
}
