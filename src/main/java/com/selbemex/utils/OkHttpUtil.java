/*
 * Sends HTTP requests through one lazily built, shared OkHttpClient and hands each result to a
 * caller-supplied callback. Every request method builds a Request, optionally adds caller headers
 * and a User-Agent from VCUtil, then enqueues it asynchronously on the instance from getInstance.
 * GET, form POST, JSON POST, DELETE and multipart uploads of a file or an in-memory Bitmap are
 * covered. Image loading decodes the response bytes into a Bitmap before calling back. The
 * client's timeouts, connection pool and TLS settings are fixed when getNewClient builds it.
 */
package com.selbemex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.Nullable;

import com.selbemex.callbacks.VCCallback;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CipherSuite;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

import okio.BufferedSink;

public class OkHttpUtil {

    /**
     * Value in seconds, used for the shared client's connect, read and write timeouts.
     */
    private static final int TIMEOUT = 40;
    /**
     * Built on first use by getInstance; every request method sends through it, so they all share
     * one connection pool and one configuration.
     */
    private static OkHttpClient client;

    /**
     * Clearing the field makes the next getInstance call build a new client with a new connection
     * pool.
     */
    public static void resetClient() {
        client = null;
        getNewClient(TIMEOUT);
    }

    /**
     * Synchronized so that concurrent first calls build only one client.
     */
    public static synchronized OkHttpClient getInstance() {
        if (client == null) {
            client = getNewClient(TIMEOUT);
        }
        return client;
    }

    /**
     * Each call returns an independent client with its own pool, holding up to 5 idle connections
     * for 10 minutes each; timeout is in seconds, so 40 gives 40 s each for connect, read and
     * write.
     */
    public static OkHttpClient getNewClient(int timeout) {
        OkHttpRetryInterceptor retryInterceptor = new OkHttpRetryInterceptor.Builder()
                .executionCount(3)
                .retryInterval(1000)
                .build();
        ConnectionPool connectionPool = new ConnectionPool(5, 10, TimeUnit.MINUTES);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Below Lollipop the client may only use TLS 1.0 to 1.2 and the listed ECDHE cipher
        // suites.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.connectionSpecs(Collections.singletonList(new ConnectionSpec
                    .Builder(ConnectionSpec.COMPATIBLE_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
                    .cipherSuites(
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,
                            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA
                    ).build()));
        }
        // TLS sockets and the trust manager come from OkHttpSSLSocketFactoryCompat, and host names
        // are checked by the verifier from OkHttpSSLSocketClient.
        builder.retryOnConnectionFailure(true)
                .connectionPool(connectionPool)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .sslSocketFactory(OkHttpSSLSocketFactoryCompat.getSSLSocketFactory(), OkHttpSSLSocketFactoryCompat.getX509TrustManager())
                .hostnameVerifier(OkHttpSSLSocketClient.getHostnameVerifier());
        return builder.build();
    }

    /**
     * The request is sent and its outcome discarded, because both callback methods are empty;
     * unlike the other GETs, no User-Agent override is added.
     */
    public static void doGet(String url) {
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

            }
        };
        Request request = new Request.Builder().url(url).build();
        getInstance().newCall(request).enqueue(callback);
    }

    public static void doGet(String url, Callback callback) {
        Request.Builder builder = new Request.Builder();
        // Removing the header before adding it leaves exactly one User-Agent value on the request.
        if (VCUtil.getUserAgent() != null) {
            builder.removeHeader("User-Agent").addHeader("User-Agent", VCUtil.getUserAgent());
        }
        Request request = builder.url(url).build();
        getInstance().newCall(request).enqueue(callback);
    }

    public static void doGet(String url, Map<String, String> headerMap, Callback callback) {
        Request.Builder builder = new Request.Builder();
        // The User-Agent is set before the map entries, and addHeader appends, so a "User-Agent"
        // key in headerMap adds a second value instead of replacing the first.
        if (VCUtil.getUserAgent() != null) {
            builder.removeHeader("User-Agent").addHeader("User-Agent", VCUtil.getUserAgent());
        }
        if (headerMap != null) {
            for (String key : headerMap.keySet()) {
                builder.addHeader(key, headerMap.get(key));
            }
        }
        Request request = builder.url(url).build();
        getInstance().newCall(request).enqueue(callback);
    }

    public static void doPost(String url, Map<String, String> params, Map<String, String> headerMap, Callback callback) {
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        if (params != null) {
            for (String key : params.keySet()) {
                formBodyBuilder.add(key, params.get(key));
            }
        }

        Request.Builder requestBuilder = new Request.Builder();
        if (headerMap != null) {
            for (String key : headerMap.keySet()) {
                requestBuilder.addHeader(key, headerMap.get(key));
            }
        }
        // Here the override runs after the map entries, so it replaces any User-Agent the caller
        // supplied.
        if (VCUtil.getUserAgent() != null) {
            requestBuilder.removeHeader("User-Agent").addHeader("User-Agent", VCUtil.getUserAgent());
        }
        Request request = requestBuilder.url(url).post(formBodyBuilder.build()).build();
        getInstance().newCall(request).enqueue(callback);
    }

    public static void doPost(String url, String content, Map<String, String> headerMap, Callback callback) {
        // The content string is sent as given, as UTF-8 JSON text; it is neither built nor checked
        // here.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, content);
        Request.Builder requestBuilder = new Request.Builder();
        if (headerMap != null) {
            for (String key : headerMap.keySet()) {
                requestBuilder.addHeader(key, headerMap.get(key));
            }
        }
        if (VCUtil.getUserAgent() != null) {
            requestBuilder.removeHeader("User-Agent").addHeader("User-Agent", VCUtil.getUserAgent());
        }
        Request request = requestBuilder.url(url).post(body).build();
        getInstance().newCall(request).enqueue(callback);
    }

    public static void uploadFile(String url, File file, Map<String, String> headerMap, Callback callback) {
        // For a null or missing file the method returns before any request is made, so the
        // callback is never called.
        if (file == null || !file.exists()) {
            return;
        }
        // The form has a single part named "frame", labelled image/jpeg whatever the file holds;
        // headerMap is iterated without a null check, so callers must pass a map.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("frame", file.getName(),
                        RequestBody.create(MediaType.parse("image/jpeg"), file))
                .build();
        Request.Builder requestBuilder = new Request.Builder();
        for (String key : headerMap.keySet()) {
            requestBuilder.addHeader(key, headerMap.get(key));
        }
        Request request = requestBuilder.url(url).post(body).build();
        getInstance().newCall(request).enqueue(callback);
    }

    public static void uploadBitmap(String url, Bitmap bitmap, Map<String, String> headerMap, Callback callback) {
        // Uses the top JPEG quality of 100 and adds no extra form fields.
        uploadBitmap(url, bitmap, 100, headerMap, null, callback);
    }

    public static void uploadBitmap(String url, Bitmap bitmap, int jpgQuality, Map<String, String> headerMap, Map<String, String> paramMap, Callback callback) {
        // For a null bitmap the method returns without a request or a callback.
        if (bitmap == null) {
            return;
        }
        // The part has an empty file name; the JPEG bytes are made later, when OkHttp writes the
        // body, not while the request is built.
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("frame", "", new BitmapRequestBody(bitmap, jpgQuality));
        if (paramMap != null) {
            for (String key : paramMap.keySet()) {
                bodyBuilder.addFormDataPart(key, paramMap.get(key));
            }
        }
        RequestBody body = bodyBuilder.build();
        Request.Builder requestBuilder = new Request.Builder();
        for (String key : headerMap.keySet()) {
            requestBuilder.addHeader(key, headerMap.get(key));
        }
        Request request = requestBuilder.url(url).post(body).build();
        getInstance().newCall(request).enqueue(callback);
    }

    /**
     * A request body that encodes a Bitmap as JPEG while it is being written; contentLength is not
     * overridden, so the length is unknown and the bitmap must not be recycled before the request
     * is written.
     */
    private static class BitmapRequestBody extends RequestBody {

        private Bitmap bitmap;
        private int quality;

        public BitmapRequestBody(Bitmap bitmap, int quality) {
            this.bitmap = bitmap;
            this.quality = quality;
        }

        @Override
        public
        @Nullable
        MediaType contentType() {
            return MediaType.parse("image/jpeg");
        }

        @Override
        public void writeTo(BufferedSink bufferedSink) throws IOException {
            // Compresses straight into the sink's stream, so no full JPEG byte array is built
            // first; quality follows Bitmap.compress, from 0 to 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bufferedSink.outputStream());

            if (bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    public static void loadImage(String url, VCCallback callback) {
        loadImage(url, null, callback);
    }

    /**
     * The callback gets the string "load failed." on a transport failure, or otherwise the decoded
     * Bitmap; either way it runs on OkHttp's callback thread, not the caller's.
     */
    public static void loadImage(String url, Map<String, String> headerMap, VCCallback callback) {
        Request.Builder requestBuilder = new Request.Builder();
        if (headerMap != null) {
            for (String key : headerMap.keySet()) {
                requestBuilder.addHeader(key, headerMap.get(key));
            }
        }
        Request request = requestBuilder.url(url).build();
        getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.invoke("load failed.");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                byte[] bytes = response.body().bytes();
                // decodeByteArray returns null for bytes it cannot decode, so the callback can
                // receive null.
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                callback.invoke(bmp);
            }
        });
    }

    /**
     * The headers go on in the same order as in the three-argument doGet, and the DELETE is sent
     * with no body.
     */
    public static void doDelete(String url, Map<String, String> headerMap, Callback callback) {
        Request.Builder requestBuilder = new Request.Builder();
        if (VCUtil.getUserAgent() != null) {
            requestBuilder.removeHeader("User-Agent").addHeader("User-Agent", VCUtil.getUserAgent());
        }
        if (headerMap != null) {
            for (String key : headerMap.keySet()) {
                requestBuilder.addHeader(key, headerMap.get(key));
            }
        }
        Request request = requestBuilder.url(url).delete().build();
        getInstance().newCall(request).enqueue(callback);
    }
}
