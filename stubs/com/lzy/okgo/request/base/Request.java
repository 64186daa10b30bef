/*
 * Stand-in for OkGo (com.lzy.okgo, not served): the HTTP calls the app makes, handed on to
 * OkHttp 3, with callbacks on the main thread. Only the members the app calls.
 */
package com.lzy.okgo.request.base;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;

public abstract class Request<T, R extends Request> {
    protected final String url;
    protected final Map<String, String> params = new LinkedHashMap<>();
    protected Object tag;

    protected Request(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(String key, String value) {
        params.put(key, value);
        return (R) this;
    }

    /** The request with its method, parameters and body; the common headers are added by execute. */
    protected abstract okhttp3.Request.Builder generateRequest();

    /** Runs the call on OkHttp's threads, retrying a failed connection retryCount times. */
    public void execute(Callback<T> callback) {
        OkGo okGo = OkGo.getInstance();
        okhttp3.Request.Builder builder = generateRequest().tag(tag);
        for (Map.Entry<String, String> header : okGo.getCommonHeaders().toMap().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        enqueue(okGo.getOkHttpClient().newCall(builder.build()), callback, okGo.getRetryCount());
    }

    private void enqueue(Call call, Callback<T> callback, int retriesLeft) {
        OkGo okGo = OkGo.getInstance();
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call failed, IOException e) {
                if (retriesLeft > 0 && !failed.isCanceled()) {
                    enqueue(failed.clone(), callback, retriesLeft - 1);
                } else {
                    okGo.getDelivery().post(() -> callback.onError(new Response<T>(null, null)));
                }
            }

            @Override
            public void onResponse(Call done, okhttp3.Response raw) {
                try {
                    if (!raw.isSuccessful()) {
                        throw new IOException("HTTP " + raw.code());
                    }
                    T body = callback.convertResponse(raw);
                    okGo.getDelivery().post(() -> callback.onSuccess(new Response<>(body, raw)));
                } catch (Throwable e) {
                    okGo.getDelivery().post(() -> callback.onError(new Response<T>(null, raw)));
                } finally {
                    raw.close();
                }
            }
        });
    }
}
