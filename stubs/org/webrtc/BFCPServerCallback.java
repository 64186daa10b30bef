// Stand-in for the maker's additions to WebRTC (BFCP, RFC 8855), native in the maker's build: see README.
package org.webrtc;

/** Floor events of a BFCP floor control server, named as for a client. */
public interface BFCPServerCallback {
    void localFloorReleasedServer();

    void localFloorRequestedServer(boolean pendingExists);

    void localFloorTakenServer();

    void remoteFloorTakenServer();

    void remoteFloorReleasedServer(boolean removed);

    void remoteRefuseFloorRequestServer();
}
