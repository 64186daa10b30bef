package com.selbemex.listeners;

/**
 * Events of one media leg (SELBEMEXCall, SELBEMEXCustomCall, VCPresentationReceive) for SELBEMEX.
 */
public interface SELBEMEXCallListener {
    /** A local stream ready to be sent; type is e.g. "camera", "cameraBig", "cameraSmall". */
    void onLocalStream(String streamURL, String streamType);

    /** The camera stream, captured before the call is made. */
    void onCameraStream(String streamURL);

    /** The mixed remote stream (not simulcast). */
    void onRemoteStream(String streamURL);

    /** One remote stream in simulcast: its id or label, and the key RTCManager knows it by. */
    void onAddStream(String streamId, String streamURL);

    void onRemoveStream(String streamId, String streamURL);

    /** The answer is applied and the leg acknowledged. */
    void onConnected();
}
