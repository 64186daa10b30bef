/*
 * Stand-in for OkGo (com.lzy.okgo, not served): the HTTP calls the app makes, handed on to
 * OkHttp 3, with callbacks on the main thread. Only the members the app calls.
 */
package com.lzy.okgo.model;

public class Response<T> {
    private final T body;
    private final okhttp3.Response rawResponse;

    public Response(T body, okhttp3.Response rawResponse) {
        this.body = body;
        this.rawResponse = rawResponse;
    }

    public T body() {
        return body;
    }

    /** The HTTP status, or -1 when no response came (a connection failure). */
    public int code() {
        return rawResponse == null ? -1 : rawResponse.code();
    }
}
