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
 * What a meeting reports to the app. Events from the conference server arrive on the main thread;
 * HTTP results may arrive on OkHttp's threads.
 */
public interface SELBEMEXListener {
    // Lifecycle
    /** The session is open; uuid is this participant's. */
    void onConnected(String uuid);

    void onCallConnected();

    void onCallReconnected();

    void onCallDisconnect(String reason);

    void onDisconnect(String reason);

    /** ICE failed on a connected call. */
    void onMediaDisconnect();

    void onError(ErrorCode errorCode, String message);

    /** false: the SDK is unlicensed and the meeting ends after the 30-minute trial. */
    void onAuthorizationStatus(boolean authorized);

    /** "HOST" or "GUEST". */
    void onRoleUpdate(String role);

    void onDecline(String reason);

    // Media and views
    void onCameraStream(String streamURL);

    /** type is e.g. "camera", "cameraBig", "cameraSmall", "localStream", "HDMI_IN". */
    void onLocalStream(String uuid, String streamURL, String streamType);

    void onLocalVideo(String uuid, SELBEMEXView view);

    void onRemoteVideo(String callUUID, SELBEMEXView view);

    /** type is "video", "video1", "video2" or "presentation". */
    void onRemoteStream(String uuid, String streamURL, String streamType);

    void onAddView(String uuid, SELBEMEXView view, String streamType);

    void onRemoveView(String uuid, SELBEMEXView view);

    // Layout
    void onLayoutUpdate(String view, String hostView, String guestView);

    /** The participants shown, in layout order. */
    void onLayoutUpdateParticipants(List<String> participants);

    void onEnableOverlay(boolean enable);

    // Participants
    void onAddParticipant(Participant participant);

    void onUpdateParticipant(Participant participant);

    void onRemoveParticipant(String uuid);

    void onParticipantList(List<Participant> participants);

    void onLiveState(boolean living);

    void onRecordState(boolean recording);

    void onStageVoice(List<Stage> stages);

    /** The host asks this participant to unmute. */
    void onUnmutePls(String requester);

    // Messages
    void onSubtitle(String subtitle);

    /** The raw data of a chat message. */
    void onChatMessage(String message);

    // Presentation
    void onPresentation(boolean isPresentation, String uuid);

    /** A new still image of the presentation is at url. */
    void onPresentationReload(String url);

    void onPresentationShareState(boolean success, String message);

    void onScreenShareState(boolean sharing);

    // Conference and whiteboard
    void onConferenceUpdate(ConferenceStatus conferenceStatus);

    void onWhiteboardStart(String uuid, boolean isMark);

    void onWhiteboardStop();

    void onWhiteboardImageUpdate(Bitmap bitmap);

    void onWhiteboardAddPayload(int cmdId, WhiteboardPayload payload);

    void onWhiteboardDeletePayload(int cmdId);

    void onWhiteboardClearPayload();
}
