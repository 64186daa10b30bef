// Stand-in for the maker's additions to WebRTC (BFCP, RFC 8855), native in the maker's build: see README.
package org.webrtc;

/** Floor events of a BFCP client: "local" is the floor held by the peer, "remote" our own request. */
public interface BFCPCallback {
    void localFloorReleased();

    void localFloorRequested(boolean pendingExists);

    void localFloorTaken();

    void remoteFloorTaken();

    void remoteFloorReleased(boolean removed);

    void remoteRefuseFloorRequest();
}
