/*
 * Implements every PCListener callback as a no-op. A subclass overrides the ones it needs, and any
 * event it leaves alone returns at once, with no effect and no error.
 */
package com.selbemex.listeners;

/**
 * PCListener with empty bodies, for listeners that take only some events.
 */
public class PCListenerImpl implements PCListener {
    @Override
    public void onICEGatheringState(String state) {
    }

    @Override
    public void onIceConnectionChange(String state) {
    }

    @Override
    public void onAddStream(String streamId, String streamKey) {
    }

    @Override
    public void onRemoveStream(String streamId, String streamKey) {
    }

    @Override
    public void onAddRemoteTrack(String streamKey, String kind) {
    }

    @Override
    public void onKeyFrameRequsting(String streamId) {
    }
}
