/*
 * Stand-in for OkGo (com.lzy.okgo, not served): the HTTP calls the app makes, handed on to
 * OkHttp 3, with callbacks on the main thread. Only the members the app calls.
 */
package com.lzy.okgo.cookie.store;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public interface CookieStore {
    void saveCookie(HttpUrl url, List<Cookie> cookies);

    List<Cookie> loadCookie(HttpUrl url);
}
