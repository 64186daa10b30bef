package com.selbemex.webrtc;

import org.webrtc.EglBase;

/**
 * The one EGL context that capturers, encoders and views share.
 */
public class EglUtils {
    private static EglBase rootEglBase;

    public static synchronized EglBase.Context getRootEglBaseContext() {
        if (rootEglBase == null) {
            rootEglBase = EglBase.create();
        }
        return rootEglBase.getEglBaseContext();
    }
}
