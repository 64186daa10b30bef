package com.selbemex.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS for the SDK's WebSockets and host names; like OkHttpSSLSocketFactoryCompat it accepts every
 * certificate and every host.
 */
public class OkHttpSSLSocketClient {
    public static SSLSocketFactory getSSLSocketFactory() {
        return OkHttpSSLSocketFactoryCompat.getSSLSocketFactory();
    }

    public static HostnameVerifier getHostnameVerifier() {
        return (hostname, session) -> true;
    }
}
