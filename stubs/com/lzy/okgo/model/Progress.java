/*
 * Stand-in for OkGo (com.lzy.okgo, not served): the HTTP calls the app makes, handed on to
 * OkHttp 3, with callbacks on the main thread. Only the members the app calls.
 */
package com.lzy.okgo.model;

public class Progress {
    /** Bytes in all, -1 when the server gave no length. */
    public long totalSize;
    public long currentSize;
}
