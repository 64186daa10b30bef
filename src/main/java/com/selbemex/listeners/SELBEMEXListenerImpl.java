/*
 * Implements every SELBEMEXListener callback as a no-op, so an app subclasses it and overrides
 * only the events it handles. An event without an override is dropped silently, and that includes
 * errors, disconnects and the authorization status, so an app that must react to those has to
 * override them. Overrides need not call super, because the bodies are empty. A method added to
 * SELBEMEXListener needs a body here too, or this class stops compiling.
 */
package com.selbemex.listeners;

import android.graphics.Bitmap;

import com.selbemex.SELBEMEXView;
import com.selbemex.entities.ConferenceStatus;
import com.selbemex.entities.ErrorCode;
import com.selbemex.entities.Participant;
import com.selbemex.entities.Stage;
import com.selbemex.entities.WhiteboardPayload;

import java.util.List;

/**
 * SELBEMEXListener with empty bodies, for listeners that take only some events.
 */
public class SELBEMEXListenerImpl implements SELBEMEXListener {
    /**
     * Each override runs on whichever thread delivers its event. The interface says HTTP results
     * may come on OkHttp's threads, so an override that updates views has to post to the main
     * thread itself.
     */
    @Override
    public void onConnected(String uuid) {
    }

    @Override
    public void onCallConnected() {
    }

    @Override
    public void onCallReconnected() {
    }

    @Override
    public void onCallDisconnect(String reason) {
    }

    @Override
    public void onDisconnect(String reason) {
    }

    /**
     * Dropped by default, so an app without an override gets no notice that ICE failed on a
     * connected call.
     */
    @Override
    public void onMediaDisconnect() {
    }

    /**
     * Ignored by default: errors reach the app only through an override.
     */
    @Override
    public void onError(ErrorCode errorCode, String message) {
    }

    /**
     * Ignored by default, so a false value reaches the app only if this is overridden.
     */
    @Override
    public void onAuthorizationStatus(boolean authorized) {
    }

    @Override
    public void onRoleUpdate(String role) {
    }

    @Override
    public void onDecline(String reason) {
    }

    @Override
    public void onCameraStream(String streamURL) {
    }

    @Override
    public void onLocalStream(String uuid, String streamURL, String streamType) {
    }

    @Override
    public void onLocalVideo(String uuid, SELBEMEXView view) {
    }

    @Override
    public void onRemoteVideo(String callUUID, SELBEMEXView view) {
    }

    @Override
    public void onRemoteStream(String uuid, String streamURL, String streamType) {
    }

    @Override
    public void onAddView(String uuid, SELBEMEXView view, String streamType) {
    }

    @Override
    public void onRemoveView(String uuid, SELBEMEXView view) {
    }

    @Override
    public void onLayoutUpdate(String view, String hostView, String guestView) {
    }

    @Override
    public void onLayoutUpdateParticipants(List<String> participants) {
    }

    @Override
    public void onEnableOverlay(boolean enable) {
    }

    @Override
    public void onAddParticipant(Participant participant) {
    }

    @Override
    public void onUpdateParticipant(Participant participant) {
    }

    @Override
    public void onRemoveParticipant(String uuid) {
    }

    @Override
    public void onParticipantList(List<Participant> participants) {
    }

    @Override
    public void onLiveState(boolean living) {
    }

    @Override
    public void onRecordState(boolean recording) {
    }

    @Override
    public void onStageVoice(List<Stage> stages) {
    }

    /**
     * With no override, this side gives no reaction to the host's unmute request.
     */
    @Override
    public void onUnmutePls(String requester) {
    }

    @Override
    public void onSubtitle(String subtitle) {
    }

    @Override
    public void onChatMessage(String message) {
    }

    @Override
    public void onPresentation(boolean isPresentation, String uuid) {
    }

    @Override
    public void onPresentationReload(String url) {
    }

    @Override
    public void onPresentationShareState(boolean success, String message) {
    }

    @Override
    public void onScreenShareState(boolean sharing) {
    }

    @Override
    public void onConferenceUpdate(ConferenceStatus conferenceStatus) {
    }

    @Override
    public void onWhiteboardStart(String uuid, boolean isMark) {
    }

    @Override
    public void onWhiteboardStop() {
    }

    @Override
    public void onWhiteboardImageUpdate(Bitmap bitmap) {
    }

    @Override
    public void onWhiteboardAddPayload(int cmdId, WhiteboardPayload payload) {
    }

    @Override
    public void onWhiteboardDeletePayload(int cmdId) {
    }

    @Override
    public void onWhiteboardClearPayload() {
    }
}
