package com.selbemex;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selbemex.entities.ConferenceStatus;
import com.selbemex.entities.LayoutBean;
import com.selbemex.entities.Participant;
import com.selbemex.entities.Roster;
import com.selbemex.entities.WhiteboardPayload;
import com.selbemex.webrtc.RTCManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dispatches messages to the listener by msg.what; every case runs on the thread of the Looper
 * passed in, so the listener is always called from that thread.
 */
class SELBEMEX$11 extends Handler {
    final SELBEMEX this$0;

	SELBEMEX$11(SELBEMEX this$0, Looper looper) {
        super(looper);
        this.this$0 = this$0;
    }

    @Override
    public void handleMessage(Message msg) {
    	switch(msg.what) {
    	case 0: // camera stream URL
    		String mediaStreamURL = msg.obj.toString();
    		this.this$0.listener.onCameraStream(mediaStreamURL);
    		break;
    		
    	case 1: // local stream URL
    		Bundle data = msg.getData();
    		String streamType = data.getString("streamType");
    		this.this$0.listener.onLocalStream(this.this$0.uuid, data.getString("streamURL"), streamType);
    		// Only a "camera" stream gets a view; streamType must be present, since equals is
    		// called on it. closeViewCallback suppresses all view handling.
    		if (streamType.equals("camera") && !this.this$0.closeViewCallback) {
    			// While reconnecting, the existing view is re-pointed at the new URL, so
    			// onLocalVideo is not announced a second time.
    			if (this.this$0.state.equals(SELBEMEX.State.RECONNECTING)) {
    				this.this$0.localView.setStreamURL(data.getString("streamURL"));
    			} else {
    				this.this$0.localView = new SELBEMEXView(this.this$0.context);
        			this.this$0.localView.setCleanRender(this.this$0.cleanRender);
        			this.this$0.localView.setStreamURL(data.getString("streamURL"));
        			this.this$0.listener.onLocalVideo(this.this$0.uuid, this.this$0.localView);
    			}
    		}
    		break;
    	case 2: // layout (remote) stream URL
    		String layoutStreamURL = msg.obj.toString();
    		// Same rule as the local camera view: reuse the view on reconnect, otherwise create
    		// and announce it.
    		if (!this.this$0.closeViewCallback) {
    			if (this.this$0.state.equals(SELBEMEX.State.RECONNECTING)) {
    				this.this$0.remoteView.setStreamURL(layoutStreamURL);
    			} else {
    				this.this$0.remoteView = new SELBEMEXView(this.this$0.context);
        			this.this$0.remoteView.setCleanRender(this.this$0.cleanRender);
        			this.this$0.remoteView.setStreamURL(layoutStreamURL);
        			this.this$0.listener.onRemoteVideo(this.this$0.call.callUUID, this.this$0.remoteView);
    			}
    		}
			// Sent even when view callbacks are closed.
			this.this$0.listener.onRemoteStream(this.this$0.call.callUUID, layoutStreamURL, "video");
    		break;
    	case 3: // participant stream URL
    		String streamId = msg.getData().getString("streamId");
    		String streamURL = msg.getData().getString("streamURL");
    		// Each roster is expected to hold at least three streams. Index 0 also drives the
    		// roster's view. A match on index 0 does not stop the checks on indices 1 and 2.
    		for(String uuid: this.this$0.rosters.keySet()) {
    			if(streamId.equals(this.this$0.rosters.get(uuid).getStreams()[0].getStreamId())) {
        			if(this.this$0.rosters.get(uuid).getView() != null) {
        				this.this$0.rosters.get(uuid).getView().setStreamURL(streamURL);
        			}
        			this.this$0.listener.onRemoteStream(uuid, streamURL, this.this$0.rosters.get(uuid).getStreams()[0].getStreamType());
    			}
    			if(streamId.equals(this.this$0.rosters.get(uuid).getStreams()[1].getStreamId())) {
    				this.this$0.listener.onRemoteStream(uuid, streamURL, this.this$0.rosters.get(uuid).getStreams()[1].getStreamType());
    			} else if(streamId.equals(this.this$0.rosters.get(uuid).getStreams()[2].getStreamId())) {
    				this.this$0.listener.onRemoteStream(uuid, streamURL, this.this$0.rosters.get(uuid).getStreams()[2].getStreamType());
    			}
    		}
    		break;
    	case 4: // layout change
    	    // Any failure, including a wrong message type, is logged and swallowed. If a listener
    	    // throws, updateSSRCByLayout is skipped.
    	    try {
        	    LayoutBean layoutBean = (LayoutBean) msg.obj;
        	    
        	    this.this$0.listener.onLayoutUpdate(layoutBean.getView(), layoutBean.getHost_view(), layoutBean.getGuest_view());
        	    this.this$0.listener.onLayoutUpdateParticipants(layoutBean.getParticipants());
        	    this.this$0.listener.onEnableOverlay(layoutBean.isEnable_overlay());
        	    
        	    this.this$0.updateSSRCByLayout(layoutBean);
    	    }catch(Exception e) {
    	        e.printStackTrace();
    	    }
    	    
    		break;
    	case 5: // presentation stream URL
    		String presentationStreamURL = msg.getData().getString("streamURL");
    		this.this$0.listener.onRemoteStream(this.this$0.uuidPresentation, presentationStreamURL, "presentation");
    		break;
    	case 6: // add participant
    		Participant part = (Participant) msg.obj;
    		
    		// Names containing "anonymous_" are never reported as participants. Only the two exact
    		// names below change live or record state; other anonymous names produce no callback.
    		if(!part.getDisplay_name().contains("anonymous_")) {
    			this.this$0.listener.onAddParticipant(part);
    		}else {
    			if(part.getDisplay_name().equals("anonymous_living")) {
    				this.this$0.listener.onLiveState(true);
    			}else if(part.getDisplay_name().equals("anonymous_recorder")) {
    				this.this$0.listener.onRecordState(true);
    			}
    		}
    		
    		// Anonymous entries are stored too, so a later removal can tell which state to clear.
    		this.this$0.participants.put(part.getUuid(), part);
    		
    		break;
		case 7: // update participant
    		Participant updatedPart = (Participant) msg.obj;
    		
    		// An update for an unknown uuid is handled as an add.
    		if(!this.this$0.participants.containsKey(updatedPart.getUuid())) {
    			
    			if(!updatedPart.getDisplay_name().contains("anonymous_")) {
    				this.this$0.listener.onAddParticipant(updatedPart);
    			}else {
        			if(updatedPart.getDisplay_name().equals("anonymous_living")) {
        				this.this$0.listener.onLiveState(true);
        			}else if(updatedPart.getDisplay_name().equals("anonymous_recorder")) {
        				this.this$0.listener.onRecordState(true);
        			} 
    			}
    		}else {
    			
    			if(!updatedPart.getDisplay_name().contains("anonymous_")) {
    				//Update role
    				if(updatedPart.getUuid().equals(this.this$0.uuid)) {
    					String role = "";
    					// "chair" maps to HOST and any other role maps to GUEST. onRoleUpdate
    					// fires only when the mapped role changes.
    					if(updatedPart.getRole().equals("chair"))
      					  role = "HOST";
      				  else
      					  role = "GUEST";
      				  
    					if(!role.equals(this.this$0.role)) {
    						this.this$0.role = role;
    						this.this$0.listener.onRoleUpdate(this.this$0.role);
    					}
    				}
    				
    				this.this$0.listener.onUpdateParticipant(updatedPart);
    			}
    		}
    		
    		this.this$0.participants.put(updatedPart.getUuid(), updatedPart);
    		
    		break;
		case 8: // remove participant
    		String uuid = msg.obj.toString();
    		
    		// Unknown uuids are ignored. The stored display name decides between the live, record
    		// and participant-removed callbacks.
    		if(this.this$0.participants.containsKey(uuid)) {
    			if(this.this$0.participants.get(uuid).getDisplay_name().equals("anonymous_living")) {
    				this.this$0.listener.onLiveState(false);
    			}else if(this.this$0.participants.get(uuid).getDisplay_name().equals("anonymous_recorder")) {
    				this.this$0.listener.onRecordState(false);
    			} else {
    				this.this$0.listener.onRemoveParticipant(uuid);
    			}
    			this.this$0.participants.remove(uuid);
    		}
    		
    		break;
			case 9: // stage voice
				List<String> voiceList = (List<String>) msg.obj;
				this.this$0.listener.onStageVoice(voiceList);
				break;
			case 10: // subtitle
				try {
					// Malformed JSON is logged and no callback is made. A missing key yields an
					// empty string from optString.
					JSONObject subtitle = new JSONObject(msg.obj.toString());
					String content = subtitle.optString("payload");
					this.this$0.listener.onSubtitle(content);
				}catch(JSONException e) {
					e.printStackTrace();
				}
				break;
    	case 11: // chat message
    		String message = msg.obj.toString();
    		
    		this.this$0.listener.onChatMessage(message);
    		break;
    	case 12: // disconnect
    		//Disconnect now!
    		try {
				JSONObject jso = new JSONObject(msg.obj.toString());
				String reason = jso.optString("reason");
				this.this$0.listener.onDisconnect(reason);
			}catch(JSONException e) {
				e.printStackTrace();
			}
    		
    		break;
        case 13: // call disconnect
        	try {
				JSONObject jso = new JSONObject(msg.obj.toString());
				String disconnectReason = jso.optString("reason");
				this.this$0.listener.onCallDisconnect(disconnectReason);
			}catch(JSONException e) {
				e.printStackTrace();
			}
			break;
    	case 14: // start presentation
    		//Receive Presentation Stream
    		try {
    			JSONObject jso = new JSONObject(msg.obj.toString());
        		String uuidPresentation = jso.optString("presenter_uuid");
        		
        		// Reported for every start, including this device's own presentation.
        		this.this$0.listener.onPresentation(true, uuidPresentation);
        		
        		//Local device is deploying presentation conferencing, no need to receive presentation stream
        		//When receivePresentationByStream, receive presentation stream
        		if(!RTCManager.isIsShitongPlatform() && this.this$0.prefs.isReceivePresentationByStream() && (!uuidPresentation.equals(this.this$0.uuidPresentation)) && (!uuidPresentation.equals(this.this$0.uuid))) {
        			// Stored before receivePresentation, so a repeated start for the same
        			// presenter does not request the stream again.
        			this.this$0.uuidPresentation = uuidPresentation;
        			this.this$0.receivePresentation();
        		}
    			
    		}catch(JSONException e) {
    			e.printStackTrace();
    		}
    		
    		break;
    	case 15: // stop presentation
    		// Cleared first, so the next start from the same presenter is received again. With
    		// malformed JSON, onPresentation still fires with an empty uuid.
    		this.this$0.uuidPresentation = null;
    		String uuidPre = "";
        	try {
				JSONObject json = new JSONObject(msg.obj.toString());
				uuidPre = json.optString("presenter_uuid");
    		}catch(JSONException e) {
    			e.printStackTrace();
    		}
    		
    		this.this$0.listener.onPresentation(false, uuidPre);
    		
    		if(this.this$0.prefs.isReceivePresentationByStream()) {
    			this.this$0.stopReceivePresentation();
    		}
    		
    		break;
    	
    	case 16: // presentation reload
    	    this.this$0.listener.onPresentationReload(this.this$0.getPresentationURL(msg.obj.toString()));
    	    break;
    	case 17: // conference update
    	    ConferenceStatus conferenceStatus = (ConferenceStatus) msg.obj;
    	    // Stored before the listener runs, so the listener sees the new value.
    	    this.this$0.forceMcuLayout = conferenceStatus.isForce_mcu_layout();
    	    this.this$0.listener.onConferenceUpdate(conferenceStatus);	
    	    //start white board
    	    if(conferenceStatus.isWhiteboard()) {
    	        this.this$0.listener.onWhiteboardStart(conferenceStatus.getUuid(),conferenceStatus.isIsmark());
    	        // The current image is fetched only when someone other than this device started
    	        // the whiteboard. The result is delivered through mHandler.
    	        if(!this.this$0.uuid.equals(conferenceStatus.getUuid())) {
    	            //get the latest image, if has 
    	            this.this$0.getWhiteboardImage(args -> {
                        this.this$0.mHandler.post(() -> {
                            this.this$0.listener.onWhiteboardImageUpdate((Bitmap)args[0]);
                        });
                    });
    	        }
    	    } else {
    	        this.this$0.listener.onWhiteboardStop();
    	    }
    	    
    	    // On this platform, live and record state come from the conference status. Otherwise
    	    // they come from the anonymous participants in cases 6 to 8.
    	    if(RTCManager.isIsShitongPlatform()) {
        	     this.this$0.listener.onLiveState(conferenceStatus.isLive_status());
        	     this.this$0.listener.onRecordState(conferenceStatus.isRecord_status());
    	    }
    	    
    	    break;
    	case 18: // decline
    	    this.this$0.listener.onDecline(msg.obj.toString());
    	    break;
        case 19: // unmute request
            String requester = "";
            try {
                JSONObject json = new JSONObject(msg.obj.toString());
                requester = json.optString("requester");
            }catch(JSONException e) {
                e.printStackTrace();
            }
            // Called even when the JSON is malformed, with an empty requester.
            this.this$0.listener.onUnmutePls(requester);
            break;
    	case 20: // whiteboard
    	    try {
                JSONObject jsonObject = new JSONObject(msg.obj.toString());
                // Unknown ops are ignored. A missing cmdid reads as 0.
                switch(jsonObject.optString("op")) {
                case "add":
                    WhiteboardPayload whiteboardPayload = this.this$0.gson.fromJson(jsonObject.optString("payload"),WhiteboardPayload.class);
                    int cmdidForAdd = jsonObject.optInt("cmdid");
                    this.this$0.listener.onWhiteboardAddPayload(cmdidForAdd,whiteboardPayload);
                    break;
                case "delete":
                    int cmdidForDelete = jsonObject.optInt("cmdid");
                    this.this$0.listener.onWhiteboardDeletePayload(cmdidForDelete);
                    break;
                case "clear":
                    this.this$0.listener.onWhiteboardClearPayload();
                    break;
                case "reload_background":
                    this.this$0.getWhiteboardImage(args -> {
                        this.this$0.mHandler.post(() -> {
                            this.this$0.listener.onWhiteboardImageUpdate((Bitmap)args[0]);
                        });
                    });
                    break;
                }
    	    }catch(JSONException e) {
                e.printStackTrace();
    	    }
    	    
    	    break;
        case 21: // initial participant list
            String participantsJSON = msg.obj.toString();
            
            try {
                JSONArray participantsJSONArray = new JSONArray(participantsJSON);
                // An empty list produces no callback.
                if(participantsJSONArray.length() > 0) {
                    List<Participant> partList = new ArrayList<>();
                    for(int i = 0; i < participantsJSONArray.length(); i++) {
                        String participantStr = participantsJSONArray.get(i).toString();
                        Participant participant = this.this$0.gson.fromJson(participantStr, Participant.class);
                        partList.add(participant);
                        // Entries with the same uuid replace earlier ones. A JSONException
                        // part-way through leaves the entries parsed so far stored, and
                        // onParticipantList is not called.
                        this.this$0.participants.put(participant.getUuid(), participant);
                    }
                    
                    this.this$0.listener.onParticipantList(partList);
                }
            }catch(JSONException e) {
                e.printStackTrace();
            }
            break;
    	default:
    		super.handleMessage(msg);
    	}
    }
}
