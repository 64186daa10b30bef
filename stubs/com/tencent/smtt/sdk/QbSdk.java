/*
 * Stand-in for the X5 browser SDK (com.tencent.smtt, not served): the project's web views run on
 * the system android.webkit.WebView. Only the members the app calls.
 */
package com.tencent.smtt.sdk;

import android.content.Context;

public class QbSdk {

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean x5Core);
    }

    /** No X5 core is loaded here: the core is ready at once and the views are the system's. */
    public static void initX5Environment(Context context, PreInitCallback callback) {
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        }
    }
}
