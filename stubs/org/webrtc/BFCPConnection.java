// Stand-in for the maker's additions to WebRTC (BFCP, RFC 8855), native in the maker's build: see README.
package org.webrtc;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * One BFCP floor over UDP with the call's peer, as client (the peer grants) or as floor control
 * server (requests of the peer wait for grantFloor; our own request is granted at once unless the
 * peer holds the floor). Floor events go to the callbacks on the receiving thread.
 */
public class BFCPConnection {
    private static final String TAG = "BFCPConnection";
    private static final int FLOOR_REQUEST = 1;
    private static final int FLOOR_RELEASE = 2;
    private static final int FLOOR_REQUEST_STATUS = 4;
    private static final int FLOOR_STATUS = 8;
    private static final int HELLO = 11;
    private static final int HELLO_ACK = 12;
    private static final int FLOOR_REQUEST_STATUS_ACK = 14;
    private static final int FLOOR_STATUS_ACK = 15;
    private static final int A_FLOOR_ID = 2;
    private static final int A_FLOOR_REQUEST_ID = 4;
    private static final int A_REQUEST_STATUS = 5;
    private static final int A_FLOOR_REQUEST_INFORMATION = 15;
    private static final int A_OVERALL_REQUEST_STATUS = 16;
    private static final int A_FLOOR_REQUEST_STATUS = 17;
    private static final int PENDING = 1;
    private static final int GRANTED = 3;
    private static final int DENIED = 4;
    private static final int RELEASED = 6;
    private static final int REVOKED = 7;
    private static final int BFCP_OVER_UDP = 2;

    private final int userId;
    private final int confId;
    private final int floorId;
    private final boolean serverMode;
    private final BFCPCallback callback;
    private final BFCPServerCallback serverCallback;
    private DatagramSocket socket;
    private InetSocketAddress peer;
    private int transaction;
    private int requestIds;
    /** Client: the id the server gave our request. Server: the peer's request. */
    private int requestId;
    private boolean peerHolds;
    private boolean peerPending;
    private boolean ownFloor;

    public BFCPConnection(int userId, int confId, int floorId, int streamId, boolean serverMode,
                          BFCPCallback callback, BFCPServerCallback serverCallback) {
        this.userId = userId;
        this.confId = confId;
        this.floorId = floorId;
        this.serverMode = serverMode;
        this.callback = callback;
        this.serverCallback = serverCallback;
    }

    public boolean createBFCPConnection(String localIp, int localPort, String remoteIp, int remotePort, int transport) {
        if (transport != BFCP_OVER_UDP) {
            Logging.e(TAG, "only BFCP over UDP is supported");
            return false;
        }
        try {
            socket = new DatagramSocket(new InetSocketAddress(localIp, localPort));
            peer = new InetSocketAddress(remoteIp, remotePort);
        } catch (Exception e) {
            Logging.e(TAG, "cannot open BFCP socket " + localIp + ":" + localPort, e);
            return false;
        }
        Thread receiver = new Thread(this::receive, "BFCP receiver");
        receiver.setDaemon(true);
        receiver.start();
        if (!serverMode) {
            send(HELLO, ++transaction);
        }
        return true;
    }

    public synchronized boolean requestFloor() {
        if (socket == null) {
            return false;
        }
        if (!serverMode) {
            send(FLOOR_REQUEST, ++transaction, attr16(A_FLOOR_ID, floorId));
        } else if (peerHolds) {
            serverCallback.remoteRefuseFloorRequestServer();
        } else {
            ownFloor = true;
            send(FLOOR_STATUS, ++transaction, attr16(A_FLOOR_ID, floorId), requestInformation(++requestIds, GRANTED));
            serverCallback.remoteFloorTakenServer();
        }
        return true;
    }

    public synchronized boolean releaseFloor() {
        if (socket == null) {
            return false;
        }
        if (!serverMode) {
            send(FLOOR_RELEASE, ++transaction, attr16(A_FLOOR_REQUEST_ID, requestId));
        } else if (ownFloor) {
            ownFloor = false;
            send(FLOOR_STATUS, ++transaction, attr16(A_FLOOR_ID, floorId), requestInformation(requestIds, RELEASED));
            serverCallback.remoteFloorReleasedServer(false);
        }
        return true;
    }

    /** Server: grants the peer's pending request. */
    public synchronized void grantFloor() {
        if (!serverMode || !peerPending) {
            return;
        }
        if (ownFloor) {
            ownFloor = false;
            serverCallback.remoteFloorReleasedServer(true);
        }
        peerPending = false;
        peerHolds = true;
        send(FLOOR_REQUEST_STATUS, ++transaction, requestInformation(requestId, GRANTED));
        serverCallback.localFloorTakenServer();
    }

    public synchronized void Release() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    // ---------------------------------------------------------------- wire format

    private static byte[] attr16(int type, int value) {
        return new byte[]{(byte) (type << 1 | 1), 4, (byte) (value >> 8), (byte) value};
    }

    /** FLOOR-REQUEST-INFORMATION with the overall status of a request on our floor. */
    private byte[] requestInformation(int id, int status) {
        byte[] requestStatus = {(byte) (A_REQUEST_STATUS << 1 | 1), 4, (byte) status, 0};
        byte[] overall = concat(new byte[]{(byte) (A_OVERALL_REQUEST_STATUS << 1 | 1), 8, (byte) (id >> 8), (byte) id}, requestStatus);
        byte[] floorStatus = {(byte) (A_FLOOR_REQUEST_STATUS << 1 | 1), 4, (byte) (floorId >> 8), (byte) floorId};
        return concat(new byte[]{(byte) (A_FLOOR_REQUEST_INFORMATION << 1 | 1), 16, (byte) (id >> 8), (byte) id}, overall, floorStatus);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /**
     * Each message is sent once and never retransmitted. RFC 8855 has requests over UDP
     * retransmitted until they are answered.
     */
    private void send(int primitive, int tx, byte[]... attributes) {
        byte[] payload = concat(attributes);
        ByteBuffer b = ByteBuffer.allocate(12 + payload.length);
        b.put((byte) 0x20).put((byte) primitive).putShort((short) (payload.length / 4)).putInt(confId)
                .putShort((short) tx).putShort((short) userId).put(payload);
        try {
            DatagramSocket s = socket;
            if (s != null) {
                s.send(new DatagramPacket(b.array(), b.position(), peer));
            }
        } catch (Exception e) {
            Logging.e(TAG, "BFCP send failed", e);
        }
    }

    /** Finds FLOOR-REQUEST-ID (as [0]) and the request status (as [1]), also inside grouped attributes. */
    private static void read(ByteBuffer b, int end, int[] found) {
        while (b.position() + 2 <= end) {
            int start = b.position();
            int type = (b.get() & 0xff) >> 1;
            int length = b.get() & 0xff;
            if (length < 2 || start + length > end) {
                return;
            }
            if (type == A_FLOOR_REQUEST_ID || type == A_FLOOR_REQUEST_INFORMATION || type == A_OVERALL_REQUEST_STATUS) {
                found[0] = b.getShort() & 0xffff;
            } else if (type == A_REQUEST_STATUS) {
                found[1] = b.get() & 0xff;
            } else if (type == A_FLOOR_REQUEST_STATUS) {
                b.getShort();
            }
            if (type == A_FLOOR_REQUEST_INFORMATION || type == A_OVERALL_REQUEST_STATUS || type == A_FLOOR_REQUEST_STATUS) {
                read(b, start + length, found);
            }
            b.position(start + ((length + 3) & ~3));
        }
    }

    private void receive() {
        byte[] data = new byte[1500];
        while (true) {
            DatagramSocket s = socket;
            if (s == null) {
                return;
            }
            DatagramPacket packet = new DatagramPacket(data, data.length);
            try {
                s.receive(packet);
            } catch (Exception e) {
                return;
            }
            if (packet.getLength() < 12) {
                continue;
            }
            ByteBuffer b = ByteBuffer.wrap(data, 0, packet.getLength());
            // The byte holding the header flags is skipped. A message fragmented over several
            // datagrams under RFC 8855 is therefore not reassembled: each fragment is parsed as if
            // it were a whole message.
            b.get();
            int primitive = b.get() & 0xff;
            // The conference id, the user id and the sender's address are never checked, so any
            // datagram is handled. An RFC 8855 floor control server answers a message for an
            // unknown conference with an Error.
            b.position(8);
            int tx = b.getShort() & 0xffff;
            b.position(12);
            int[] found = {-1, -1};
            read(b, packet.getLength(), found);
            synchronized (this) {
                handle(primitive, tx, found[0], found[1]);
            }
        }
    }

    private void handle(int primitive, int tx, int id, int status) {
        switch (primitive) {
            case HELLO:
                send(HELLO_ACK, tx);
                break;
            case FLOOR_REQUEST:
                if (serverMode) {
                    requestId = ++requestIds;
                    peerPending = true;
                    send(FLOOR_REQUEST_STATUS, tx, requestInformation(requestId, PENDING));
                    serverCallback.localFloorRequestedServer(ownFloor);
                }
                break;
            case FLOOR_RELEASE:
                if (serverMode && (peerHolds || peerPending)) {
                    peerHolds = false;
                    peerPending = false;
                    send(FLOOR_REQUEST_STATUS, tx, requestInformation(requestId, RELEASED));
                    serverCallback.localFloorReleasedServer();
                }
                break;
            case FLOOR_REQUEST_STATUS:
                send(FLOOR_REQUEST_STATUS_ACK, tx);
                if (id >= 0) {
                    requestId = id;
                }
                if (status == GRANTED) {
                    callback.remoteFloorTaken();
                } else if (status == DENIED) {
                    callback.remoteRefuseFloorRequest();
                } else if (status == RELEASED || status == REVOKED) {
                    callback.remoteFloorReleased(status == REVOKED);
                }
                break;
            case FLOOR_STATUS:
                send(FLOOR_STATUS_ACK, tx);
                if (!serverMode && id != requestId) {
                    if (status == GRANTED) {
                        callback.localFloorTaken();
                    } else if (status == PENDING) {
                        callback.localFloorRequested(true);
                    } else if (status == RELEASED || status == REVOKED) {
                        callback.localFloorReleased();
                    }
                }
                break;
            default:
                break;
        }
    }
}
