/*
 * Each constant carries a fixed Chinese description for display, read with getDescription; name()
 * still gives the constant's identifier.
 */
package com.selbemex.entities;

/**
 * Errors the SDK reports through SELBEMEXListener.onError.
 */
public enum ErrorCode {
    apiServerConnectFailed("无法连接服务器"),
    joinConferenceFailed("加入会议失败"),
    interfaceRequestFailed("接口请求失败"),
    networkRequestTimeout("网络请求超时"),
    webSocketError("WebSocket错误"),
    unauthorized("未授权"),
    noCameraFound("未找到摄像头"),
    siperror("SIP错误");

    private final String description;

    ErrorCode(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
