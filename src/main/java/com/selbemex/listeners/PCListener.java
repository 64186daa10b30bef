package com.selbemex.listeners;

/**
 * Events of one peer connection, as RTCManager reports them.
 */
public interface PCListener {
    /** ICE gathering state name, "COMPLETE" once the local description holds every candidate. */
    void onICEGatheringState(String state);

    /** ICE connection state name, e.g. "CONNECTED", "COMPLETED", "FAILED". */
    void onIceConnectionChange(String state);

    /** A remote stream: its id or label, and the key RTCManager knows it by. */
    void onAddStream(String streamId, String streamKey);

    void onRemoveStream(String streamId, String streamKey);

    /** A remote track of kind "audio" or "video" on the stream known by streamKey. */
    void onAddRemoteTrack(String streamKey, String kind);

    /** The remote side asks for a key frame of the stream streamId. */
    void onKeyFrameRequsting(String streamId);
}
