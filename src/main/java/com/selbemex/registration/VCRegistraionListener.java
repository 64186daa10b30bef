/*
 * Callbacks through which registration reports login outcome, user data, session IDs, pushed
 * messages and online state.
 */
package com.selbemex.registration;

public interface VCRegistraionListener {
    void onLoginSuccess();
    void onLoginFaild(String msg);
    void onUserInfo(String userInfo);
    void onSessionID(String sessionID);
    void onMessage(String msg);
    void onlineStatus(boolean online);
}
