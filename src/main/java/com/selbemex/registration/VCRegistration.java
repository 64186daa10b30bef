/*
 * Keeps a device registered with one of two server kinds and reports what it learns to a
 * VCRegistraionListener. login posts the credentials to the verify_user endpoint. On success, when
 * vcPrefs.isShiTongPlatform() is true, it starts a long-poll loop in refreshSessionID against the
 * session data endpoint, and whenever a poll fails it logs in again through requestSessionID.
 * Otherwise it stores the hosts from the reply and opens a WebSocket that authenticates on open
 * and is rebuilt ten seconds after each close or error. The volatile isLogined flag gates the
 * re-login and reconnect paths, so logout, which clears it, stops them. hangUp chooses its request
 * shape from the same platform check and from the most recent incoming push.
 */
package com.selbemex.registration;

import android.text.TextUtils;
import android.util.Log;

import com.selbemex.SELBEMEXPreferences;
import com.selbemex.utils.AESUtil;
import com.selbemex.utils.OkHttpSSLSocketClient;
import com.selbemex.utils.OkHttpUtil;
import com.selbemex.utils.VCUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class VCRegistration {

    private static final String TAG = "VCRegister";

    /**
     * URL templates. The first %s is the API host, and the scheme is prepended where the template
     * is used; the second %s, where present, is the session ID. SERVICES_END_SESSION carries its
     * own https scheme and takes the MCU host, the URL-encoded service ID and a token.
     */
    private static String VERIFY_USER = "%s/api/v3/app/user/login/verify_user.shtml";
    private static String REFRESH_SESSIONID = "%s/rest/v1/app1/manager/sessions/%s/data/";
    private static String REJECT_LISTEN_URL = "%s/api/v3/app/registrations/reject_listen";
    private static String LOGOUT_URL = "%s/api/v3/app/user/logout";
    private static String SERVICES_END_SESSION = "https://%s/api/services/%s/end_session?token=%s";

    /**
     * Same path as REFRESH_SESSIONID without the host. refreshSessionID hashes this path into
     * md5token, so the two templates must stay in step.
     */
    private static String REFRESH_SESSIONID_PATH = "/rest/v1/app1/manager/sessions/%s/data/";

    /**
     * Credentials are kept from login so that requestSessionID can log in again and getAuth can
     * hash the password for the WebSocket.
     */
    private String account;
    private String password;
    private String accessToken;
    private String certMode;
    /**
     * Session ID from the last verify_user reply with code 200 on the isShiTongPlatform() path.
     * hangUp and the logout request send it as a header, and refreshSessionID puts it in the poll
     * URL.
     */
    private String sessionId;
    /**
     * Keeps the refreshSessionID long-poll going. stopRefreshSessionID clears it, so the loop ends
     * when the poll already in flight answers.
     */
    private boolean isRefresh;
    /**
     * Set only after a verify_user reply with code 200, and cleared by logout. login
     * short-circuits on it, and reconnectWebSocket and requestSessionID stop retrying once it is
     * false. It is volatile because it is read from callback and timer threads.
     */
    private volatile boolean isLogined;

    private VCRegistraionListener listener;
    private SELBEMEXPreferences vcPrefs;

    private String platType;

    // zjcloud平台的参数
    private static boolean isVia;// 是否是众云
    /**
     * These fields are static, so every instance shares them. They are filled from the login reply
     * on the non-isShiTongPlatform() path. createWebSocket uses the Via variants when isVia is
     * set, and hangUp uses them when pushVia is set.
     */
    private static String mcuHost; // MCU的地址
    private static String mcuHostVia;
    private static String registerHost;// 登陆时返回的注册服务器host
    private static String registerHostVia;
    /**
     * Rewritten by each incoming WebSocket message that is not an authentication reply, so hangUp
     * follows the platform of the most recent push.
     */
    private static boolean  pushVia;// 推送是否来自众云

    /**
     * Holds trueName from the login reply. It is sent only in the pushVia form of the reject
     * request.
     */
    private String nickname;

    /**
     * Non-null while a client exists. createWebSocket does nothing if one is present, so
     * disconnectWebSocket must null it before a rebuild can happen.
     */
    private WebSocketClient mWebSocketClient;

    /**
     * A single timer thread runs the delayed reconnect. connectWebSocketTask holds the pending
     * task so that disconnectWebSocket can cancel it.
     */
    private Timer timer = new Timer();
    private TimerTask connectWebSocketTask;

    public VCRegistration(SELBEMEXPreferences vcPrefs, VCRegistraionListener listener) {
        this.vcPrefs = vcPrefs;
        this.listener = listener;
        this.isLogined = false;
    }

    /**
     * If already logged in, it reports success again without sending a request. Otherwise it
     * stores the credentials, posts them to verify_user and reports through the listener.
     * onLoginFaild receives the exception message, the server's results text, or the HTTP status
     * joined with the body. On success the order is onUserInfo, then onLoginSuccess, then the
     * keep-alive for the platform: session polling or the WebSocket.
     */
    public void login(String platType, String userAccout, String userPassword, String accessToken, String certMode) {
        Log.d(TAG, "login userAccout:" + userAccout);

        if (isLogined) {
            listener.onLoginSuccess();
            return;
        }

        // An empty account returns without any listener callback, so the caller gets no failure
        // notice.
        if (TextUtils.isEmpty(userAccout)) {
            return;
        }

        this.account = userAccout;
        this.password = userPassword;
        this.accessToken = accessToken;
        this.certMode = certMode;
        this.platType = platType;

        String url = null;
        if (vcPrefs.isShiTongPlatform()) {
            // The isShiTongPlatform() server uses getApiServer with a configurable scheme. The
            // other server always uses https with getNewApiServer.
            String schema = vcPrefs.isUseSecure() ? "https://" : "http://";
            url = String.format(schema + VERIFY_USER, vcPrefs.getApiServer());
        } else {
            url = String.format("https://" + VERIFY_USER, vcPrefs.getNewApiServer());
        }
        JSONObject data = new JSONObject();
        try {
            data.put("account", this.account);
            // The AES form applies only to isShiTongPlatform(). If encryption throws, the pwd key
            // is left out of the body entirely.
            if (vcPrefs.isShiTongPlatform() && vcPrefs.isUseAES()) {
                try {
                    data.put("pwd", "j:" + AESUtil.encrypt("YOUR_AES_KEY", this.password));
                }catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                data.put("pwd", this.password);
            }
            // access_token and certmode are sent only to the isShiTongPlatform() server, and only
            // when they are non-empty.
            if (vcPrefs.isShiTongPlatform()) {
                if (!TextUtils.isEmpty(accessToken)) {
                    data.put("access_token", accessToken);
                }
                if (!TextUtils.isEmpty(certMode)) {
                    data.put("certmode", certMode);
                }
            }
            if (vcPrefs.getApiServer().contains(":")) {
                data.put("host", vcPrefs.getApiServer().split(":")[0]);
            } else {
                data.put("host", vcPrefs.getApiServer());
            }
            data.put("login_url", url);
            data.put("plat_type", platType);
            // Sent only on the first login. The re-login body in requestSessionID does not include
            // it.
            data.put("del_jpush_token", 1);
        } catch (JSONException e) {
            // A JSONException leaves the body partly built, and the request is still sent.
            e.printStackTrace();
        }

        Map<String, String> headerParams = new HashMap<>();
        headerParams.put("Accept-Charset", "utf-8");
        Log.d(TAG, "login -> url:" + url);

        // Success needs two checks: the HTTP status must be 200, and then the JSON code field must
        // be 200. results holds either the error text or a nested JSON object.
        OkHttpUtil.doPost(url, data.toString(), headerParams, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onLoginFaild(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.d(TAG, "login -> response:" + result);

                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code");
                        String results = jsonObject.optString("results");
                        if(code != 200){
                            listener.onLoginFaild(results);
                            return;
                        }
                        // results is parsed before any callback fires, so a results string that is
                        // not JSON ends in onLoginFaild rather than a half-finished login.
                        JSONObject data = new JSONObject(results);
                        listener.onUserInfo(results);
                        // Marked logged in before the keep-alive starts, because requestSessionID
                        // and reconnectWebSocket both require this flag.
                        isLogined = true;
                        listener.onLoginSuccess();
                        if (vcPrefs.isShiTongPlatform()) {
                            sessionId = data.optString("session_id");
                            listener.onSessionID(sessionId);
                            startRefreshSessionID();
                        } else {
                            nickname = data.optString("trueName");
                            if (data.has("userName")) {
                                // When present, userName replaces the typed account. This is the
                                // value that getAuth and the pushVia reject request send.
                                account = data.optString("userName");
                            }
                            // Only createWebSocket reads isVia. hangUp chooses its host by pushVia
                            // instead.
                            isVia = "viazijing".equals(data.optString("platform"));
                            mcuHost = data.optString("mcuHost");
                            mcuHostVia = data.optString("mcuHostVia");
                            registerHost = data.optString("reqisterHost");
                            registerHostVia = data.optString("reqisterHostVia");

                            createWebSocket();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onLoginFaild(e.getMessage());
                    }
                } else {
                    listener.onLoginFaild(response.code() + result);
                }
            }
        });
    }

    /**
     * isLogined is cleared first so that the onClose fired by disconnectWebSocket does not
     * schedule a reconnect. stopRefreshSessionID reports offline and posts the server logout
     * whenever sessionId is non-null.
     */
    public void logout() {
        isLogined = false;
        stopRefreshSessionID();
        disconnectWebSocket();
    }

    /**
     * On isShiTongPlatform() it posts reject_listen with the numeric reason, under the sessionId
     * header. Otherwise it posts to the end_session URL on the MCU host, with callee as the token
     * query parameter. Both replies are only logged.
     */
    public void hangUp(String serviceID, String callee, int reason) {
        if (vcPrefs.isShiTongPlatform()) {
            Map<String, String> headerParams = new HashMap<>();
            headerParams.put("sessionId", sessionId);

            String schema = vcPrefs.isUseSecure() ? "https://" : "http://";
            String url = String.format((schema + REJECT_LISTEN_URL), vcPrefs.getApiServer());
            JSONObject data = new JSONObject();
            try {
                data.put("cmdid", "reject_listen");
                data.put("reason", reason);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d(TAG, "hangup -> url:" + url + " params:" + data.toString());

            OkHttpUtil.doPost(url, data.toString(), headerParams, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, "hangup -> onFailure:" + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String result = response.body().string();
                    Log.d(TAG, "hangup -> onResponse:" + result);
                }
            });
        } else {
            String encodedServiceId = null;
            try {
                // The service ID goes into the URL path, so it is encoded. callee goes into the
                // query string as given.
                encodedServiceId = URLEncoder.encode(serviceID, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The host follows the platform of the last push: mcuHostVia when pushVia is set,
            // otherwise mcuHost.
            String url = String.format(SERVICES_END_SESSION, pushVia ? mcuHostVia : mcuHost, encodedServiceId, callee);
            JSONObject data = new JSONObject();
            try {
                if (pushVia) {
                    data.put("action", "reject_call");
                    data.put("token", callee);
                    data.put("account", account);
                    data.put("nickname", nickname);
                    data.put("reason", reason);// 拒绝原因（1呼叫时忙，其他为拒绝接听）
                } else {
                    // Without pushVia the reason is mapped: 1 becomes "busy" and any other value
                    // becomes "refuse". With pushVia the number is sent unchanged.
                    if (reason == 1) {
                        data.put("reason", "busy");
                    } else {
                        data.put("reason", "refuse");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d(TAG, "hangup -> url:" + url + " params:" + data.toString());

            // Passes null for the headers, unlike the isShiTongPlatform() branch, which sends
            // sessionId.
            OkHttpUtil.doPost(url, data.toString(), null, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, "hangup -> onFailure:" + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String result = response.body().string();
                    Log.d(TAG, "hangup -> onResponse:" + result);
                }
            });
        }
    }

    /**
     * Builds the wss URL from registerHostVia or registerHost according to isVia, and connects
     * only when no client exists. The client authenticates on open and turns authentication
     * replies into onlineStatus. It forwards every other message. On close or error it reports
     * offline and asks reconnectWebSocket for a delayed rebuild.
     */
    private void createWebSocket() {
        String registerUrl = "wss://" + (isVia ? registerHostVia : registerHost);
        Log.d(TAG, "createWebSocket:" + registerUrl);

        URI uri = null;
        try {
            uri = new URI(registerUrl);
        } catch (URISyntaxException e) {
            // On a syntax error uri stays null and is still passed to the client constructor,
            // inside the outer try.
            e.printStackTrace();
        }

        if (mWebSocketClient == null) {
            try {
                mWebSocketClient = new WebSocketClient(uri) {

                    @Override
                    public void onOpen(ServerHandshake handshakedata) {
                        Log.d(TAG, "WebSocket onOpen: ");
                        // 需要先发auth消息鉴权
                        sendAuth();
                    }

                    @Override
                    public void onMessage(String message) {
                        Log.d(TAG, "WebSocket onMessage: " + message);
                        try {
                            JSONObject jsonObject = new JSONObject(message);
                            // An authentication reply means online if its code is 200 and offline
                            // for anything else. These replies are not forwarded to onMessage.
                            if (jsonObject.has("_eventName") && "authentication".equals(jsonObject.optString("_eventName"))) {
                                listener.onlineStatus(jsonObject.optInt("code") == 200);
                            } else {
                                // 检测来电是否是众云下发
                                if (message.contains("platform")) {
                                    // pushVia becomes true unless the platform field is "zjcloud",
                                    // and false when the message lacks one. The check is a
                                    // substring test on the raw text, so the word platform
                                    // anywhere in the message counts.
                                    pushVia = !"zjcloud".equals(jsonObject.optString("platform"));
                                } else {
                                    pushVia = false;
                                }
                                listener.onMessage(message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Text that is not JSON is still forwarded, and pushVia keeps its
                            // previous value.
                            listener.onMessage(message);
                        }
                    }

                    @Override
                    public void onClose(int code, String reason, boolean remote) {
                        Log.d(TAG, "WebSocket onClose: code:" + code + " reason:" + reason + " remote:" + remote);
                        listener.onlineStatus(false);

                        reconnectWebSocket();
                    }

                    @Override
                    public void onError(Exception ex) {
                        Log.d(TAG, "WebSocket onError: " + ex);
                        listener.onlineStatus(false);

                        // If both close and error fire for one failure, the second call's
                        // disconnectWebSocket cancels the task the first call scheduled, so only
                        // one rebuild runs.
                        reconnectWebSocket();
                    }
                };
                // TLS uses the socket factory from OkHttpSSLSocketClient. The library's
                // lost-connection check is set to 60 seconds.
                mWebSocketClient.setSocketFactory(OkHttpSSLSocketClient.getSSLSocketFactory());
                mWebSocketClient.setConnectionLostTimeout(60);
                // connect() starts the connection on the client's own thread and returns without
                // waiting. onOpen follows later.
                mWebSocketClient.connect();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "WebSocket connect exception:" + e.getMessage());
            }
        }
    }

    /**
     * Called from onOpen, when mWebSocketClient is the client that has just connected.
     */
    private void sendAuth() {
        String auth = getAuth();
        mWebSocketClient.send(auth);
        Log.d(TAG, "sendAuth:" + auth);
    }

    /**
     * The hash field is the current epoch milliseconds. The password field is the lowercase MD5 of
     * password + "__" + that timestamp, so the plain password is not sent in this frame. For
     * example, with password "abc" at time 12345, the hashed text is "abc__12345".
     */
    private String getAuth() {
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String temp = password + "__" + timeStamp;
        String md5Password = VCUtil.MD5(temp).toLowerCase();

        JSONObject auth = new JSONObject();
        try {
            auth.put("action", "auth");
            auth.put("device_type", "ps");
            auth.put("hash", timeStamp);
            auth.put("password", md5Password);
            auth.put("username", account);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return auth.toString();
    }

    /**
     * Runs only while logged in. It closes and drops the current client, cancels any pending
     * rebuild, then schedules createWebSocket after 10 seconds. It is synchronized because close
     * and error callbacks can overlap.
     */
    private synchronized void reconnectWebSocket() {
        if (isLogined) {
            disconnectWebSocket();
            connectWebSocketTask = new TimerTask() {
                @Override
                public void run() {
                    createWebSocket();
                }
            };
            timer.schedule(connectWebSocketTask, 10000);
        }
    }

    /**
     * The field is nulled right after close(), so a following createWebSocket builds a new client.
     * Cancelling the task stops a rebuild that has not run yet.
     */
    private void disconnectWebSocket() {
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
            mWebSocketClient = null;
        }
        if (connectWebSocketTask != null) {
            connectWebSocketTask.cancel();
        }
    }

    /**
     * Reports online at once, before any poll succeeds, and runs the first poll on the calling
     * thread.
     */
    public void startRefreshSessionID() {
        listener.onlineStatus(true);
        this.isRefresh = true;
        refreshSessionID();
    }

    /**
     * Clearing isRefresh ends the loop only after the poll in flight answers. A poll that fails
     * still goes to requestSessionID, which returns at once when isLogined is false, as it is
     * after logout.
     */
    public void stopRefreshSessionID() {
        listener.onlineStatus(false);
        this.isRefresh = false;

        if (sessionId != null) {
            String schema = null;
            String url = null;
            if (vcPrefs.isUseSecure()) {
                schema = "https://";
            } else {
                schema = "http://";
            }
            url = String.format((schema + LOGOUT_URL), vcPrefs.getApiServer());

            Map<String, String> headerParams = new HashMap<>();
            headerParams.put("sessionId", sessionId);

            Log.d(TAG, "logout -> url:" + url);

            // The server logout is fire-and-forget: its reply is only logged, and sessionId is
            // left as it was.
            OkHttpUtil.doGet(url, headerParams, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, "logout -> onFailure:" + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String result = response.body().string();
                    Log.d(TAG, "logout -> onResponse:" + result);
                }
            });
        }
    }

    /**
     * Recovers a session by logging in again. It first blocks its thread for 10 seconds, then
     * posts login's verify_user body without del_jpush_token. Success stores the new session ID,
     * reports online and restarts polling. A network failure, a non-200 status or code, or bad
     * JSON makes it call itself again. So it retries about every 10 seconds until it succeeds or
     * isLogined turns false.
     */
    private void requestSessionID() {
        if (!isLogined) {
            return;
        }

        try {
            // For retries this sleep blocks the thread that delivered the previous HTTP callback.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String schema = null;
        if (vcPrefs.isUseSecure()) {
            schema = "https://";
        } else {
            schema = "http://";
        }
        // Always uses getApiServer with the configurable scheme, like the isShiTongPlatform()
        // branch of login.
        String url = String.format((schema + VERIFY_USER), vcPrefs.getApiServer());

        JSONObject data = new JSONObject();
        try {
            data.put("account", account);
            // Unlike login, the AES form here depends only on isUseAES().
            if (vcPrefs.isUseAES()) {
                try {
                    data.put("pwd", "j:" + AESUtil.encrypt("YOUR_AES_KEY", password));
                }catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                data.put("pwd", password);
            }
            if (!TextUtils.isEmpty(accessToken)) {
                data.put("access_token", accessToken);
            }
            if (!TextUtils.isEmpty(certMode)) {
                data.put("certmode", certMode);
            }
            if (vcPrefs.getApiServer().contains(":")) {
                data.put("host", vcPrefs.getApiServer().split(":")[0]);
            } else {
                data.put("host", vcPrefs.getApiServer());
            }
            data.put("login_url", url);
            data.put("plat_type", platType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> headerParams = new HashMap<>();
        headerParams.put("Accept-Charset", "utf-8");
        Log.d(TAG, "requestSessionID -> url:" + url);

        OkHttpUtil.doPost(url, data.toString(), headerParams, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                requestSessionID();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.d(TAG, "requestSessionID -> response:" + result);

                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code");
                        String results = jsonObject.optString("results");
                        if (code == 200) {
                            JSONObject data = new JSONObject(results);
                            sessionId = data.optString("session_id");
                            listener.onlineStatus(true);
                            listener.onSessionID(sessionId);
                            refreshSessionID();
                        } else {
                            requestSessionID();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        requestSessionID();
                    }
                } else {
                    requestSessionID();
                }
            }
        });
    }

    /**
     * One long-poll. It posts get_changes with block_secs 10 to the session data URL, signed with
     * devid, randdtm and md5token. A 200 reports online and forwards any body that is neither
     * empty nor "{}". While isRefresh holds, it then issues the next poll at once. Any other
     * status, or a network failure, reports offline and falls back to requestSessionID.
     */
    private void refreshSessionID() {
        String schema = null;
        if (vcPrefs.isUseSecure()) {
            schema = "https://";
        } else {
            schema = "http://";
        }
        String url = String.format((schema + REFRESH_SESSIONID), vcPrefs.getApiServer(), sessionId);
        String path = String.format(REFRESH_SESSIONID_PATH, sessionId);
        String devId = "YOUR_DEVICE_ID";
        String pwd = "YOUR_DEVICE_SECRET";
        String randdtm = String.valueOf(System.currentTimeMillis());
        // md5token is the lowercase MD5 of the device ID, secret, randdtm and path, joined by
        // commas. With session s1, the hashed path is "/rest/v1/app1/manager/sessions/s1/data/",
        // which is the same path that appears in url.
        String md5token = VCUtil.MD5(devId + "," + pwd + "," + randdtm + "," + path).toLowerCase();

        Map<String, String> headerParams = new HashMap<>();
        headerParams.put("devid", devId);
        headerParams.put("randdtm", String.valueOf(randdtm));
        headerParams.put("md5token", md5token);

        JSONObject data = new JSONObject();
        try {
            data.put("cmdid", "get_changes");
            data.put("block_secs", 10);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "refreshSessionID -> url:" + url + " params:" + data.toString());

        OkHttpUtil.doPost(url, data.toString(), headerParams, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onlineStatus(false);
                requestSessionID();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.d(TAG, "refreshSessionID: isRefresh:" + isRefresh + " response.code()" + response.code() + " onResponse.body().string():" + result);

                if (response.code() == 200) {
                    listener.onlineStatus(true);
                    if (!TextUtils.isEmpty(result) && !"{}".equals(result)) {
                        listener.onMessage(result);
                    }
                    if (isRefresh) {
                        refreshSessionID();
                    }
                } else {
                    listener.onlineStatus(false);
                    requestSessionID();
                }
            }
        });
    }
}
