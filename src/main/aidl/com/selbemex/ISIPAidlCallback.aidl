package com.selbemex;

// What SIPService asks of or tells its bound clients; getLocalSDP and onReInvite answer at once.
interface ISIPAidlCallback {
    String getLocalSDP();
    String onReInvite(String remoteOffer);
    void setRemoteSDP(String sdp, boolean ack);
    void requestKeyFrame(boolean isSip);
    void onCallDisconnect(String reason);
    void onDecline(String reason);
}
