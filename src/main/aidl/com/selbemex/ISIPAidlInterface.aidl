package com.selbemex;

import com.selbemex.ISIPAidlCallback;

// SIPService's bound interface: SIPRTCCall places and runs its SIP call through it.
interface ISIPAidlInterface {
    void makeCall(String callee, String sdp);
    void answerCall(String sdp);
    void endCall();
    void sendFurRequest(String sdp);
    void sendReinvite(String sdp);
    void registerCallback(ISIPAidlCallback cb);
    void unregisterCallback(ISIPAidlCallback cb);
}
