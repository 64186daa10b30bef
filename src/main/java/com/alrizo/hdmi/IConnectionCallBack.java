package com.alrizo.hdmi;

/**
 * Events of a ZJConnection to the MT130 box; isSignal tells the signal channel from the media
 * channel.
 */
public interface IConnectionCallBack {
    void onConnected(boolean isSignal);

    void onDisconnect(boolean isSignal);

    void onRevMsg(byte[] msg, boolean isSignal);
}
