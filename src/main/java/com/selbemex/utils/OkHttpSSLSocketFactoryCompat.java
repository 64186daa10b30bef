/*
 * Builds, once and lazily, a TLS socket factory whose trust manager performs no certificate
 * checks. It also hands out that same trust manager, so an OkHttp client can be configured with
 * the pair. getSSLSocketFactory is synchronized so that concurrent first calls create only one
 * SSLContext, and the factory is reused after that.
 */
package com.selbemex.utils;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS for the SDK's HTTP client. The conference servers it talks to may use self-signed
 * certificates, so every certificate is accepted.
 */
public class OkHttpSSLSocketFactoryCompat {
    /**
     * Each check method returns without throwing, which the TLS layer takes as acceptance. This
     * holds for the Socket and SSLEngine overloads and for the plain ones alike.
     */
    private static final X509ExtendedTrustManager TRUST_ALL = new X509ExtendedTrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };
    private static SSLSocketFactory factory;

    public static X509TrustManager getX509TrustManager() {
        return TRUST_ALL;
    }

    public static synchronized SSLSocketFactory getSSLSocketFactory() {
        if (factory == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // Null key managers and a null random source take the provider's defaults.
                context.init(null, new TrustManager[]{TRUST_ALL}, null);
                factory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                // A missing TLS algorithm can't be recovered from here, so it is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }
        return factory;
    }
}
