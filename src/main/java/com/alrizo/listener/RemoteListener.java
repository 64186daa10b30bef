package com.alrizo.listener;

/**
 * What WebRTCSipCall reports about the peer's SDP and the registration.
 */
public interface RemoteListener {
    /**
     * @param answer false for the SDP of a 2xx to this side's INVITE or re-INVITE; true for the
     *               peer's offer that this side has answered, given once the ACK arrives
     */
    void setRemoteSdp(String sdp, boolean answer);
    void registed();
    void registrationFailed(String reason);
    void unRegisterDown();
}
