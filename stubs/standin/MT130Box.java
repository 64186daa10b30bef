// Stand-in for the MT130 HDMI encoder box that com.alrizo.hdmi.ZJConnection talks to: its signal
// and media channels, each a nanomsg PAIR socket over TCP on the box's listening side. See README.
package standin;

import MtxxxApi.Mtxxx;

import com.google.gson.JsonObject;
import com.google.protobuf.InvalidProtocolBufferException;

import org.nanomsg.NanoLibrary;
import org.webrtc.engine.H264Camera;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The signal channel takes an encoded msg_base (10 bytes) and then its command: stream_codec_info
 * sets up one stream (size, frame rate, bitrate, profile 100 = high, key frame every iframe_secs)
 * and starts it; get_keyf_req asks the streams named for a key frame. The media channel carries
 * each started stream's H.264, one NAL a message behind a 24-byte header: the NAL's length, a
 * sequence number, the stream id, 0, and the time in ms, little-endian. A new media peer gets a
 * key frame of each stream. One peer a channel: a new connection replaces the old. The role's port
 * is the signal channel; config {"mediaPort": n} gives the media channel's (0 or none: a free one).
 */
public class MT130Box implements StandIn.Role {
    private final int signalWanted;
    private final int mediaWanted;
    private final Map<Integer, H264Camera> streams = new ConcurrentHashMap<>();
    private ServerSocket signal;
    private ServerSocket media;
    private Socket signalPeer;
    private Socket mediaPeer;
    private DataOutputStream mediaOut;
    private int sequence;

    public MT130Box(int port, JsonObject cfg) {
        signalWanted = port;
        mediaWanted = StandIn.num(cfg, "mediaPort", 0);
    }

    @Override
    public void start() throws IOException {
        signal = new ServerSocket(signalWanted, 50, Server.LOOPBACK);
        media = new ServerSocket(mediaWanted, 50, Server.LOOPBACK);
        daemon(() -> accept(signal, true));
        daemon(() -> accept(media, false));
    }

    @Override
    public int port() {
        return signal.getLocalPort();
    }

    public int mediaPort() {
        return media.getLocalPort();
    }

    @Override
    public synchronized void stop() {
        streams.values().forEach(H264Camera::stop);
        for (Closeable c : new Closeable[]{signal, media, signalPeer, mediaPeer}) {
            close(c);
        }
        mediaOut = null;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "MT130Box");
        t.setDaemon(true);
        t.start();
    }

    private static void close(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
            // gone already
        }
    }

    private void accept(ServerSocket server, boolean isSignal) {
        while (!server.isClosed()) {
            try {
                Socket peer = server.accept();
                daemon(() -> serve(peer, isSignal));
            } catch (IOException e) {
                // closed: the loop ends
            }
        }
    }

    /** The SP handshake, then the peer's messages until it leaves. */
    private void serve(Socket peer, boolean isSignal) {
        try (Socket s = peer) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());
            NanoLibrary.handshake(in, out);
            synchronized (this) {
                if (isSignal) {
                    close(signalPeer);
                    signalPeer = s;
                } else {
                    close(mediaPeer);
                    mediaPeer = s;
                    mediaOut = out;
                    streams.values().forEach(H264Camera::requestKeyFrame);
                }
            }
            while (true) {
                byte[] message = NanoLibrary.readMessage(in, 1 << 24);
                if (isSignal) {
                    command(message);
                }
            }
        } catch (IOException e) {
            // the peer left
        }
    }

    private void command(byte[] message) {
        if (message.length < 10) {
            return;
        }
        try {
            int cmdid = Mtxxx.msg_base.parseFrom(Arrays.copyOf(message, 10)).getCmdid();
            byte[] body = Arrays.copyOfRange(message, 10, message.length);
            if (cmdid == Mtxxx.mt_cmdid.v_stream_codec_info_VALUE) {
                Mtxxx.stream_codec_info info = Mtxxx.stream_codec_info.parseFrom(body);
                H264Camera camera = streams.computeIfAbsent(info.getStreamId(),
                        id -> new H264Camera("MT130-" + id, nal -> send(id, nal)));
                camera.configure(info.getWidth(), info.getHeight(), info.getFps(), info.getBw(), info.getProfile() == 100);
                camera.setGop(info.getFps() * info.getIframeSecs());
                camera.start();
            } else if (cmdid == Mtxxx.mt_cmdid.v_get_keyf_req_VALUE) {
                for (int id : Mtxxx.get_keyf_req.parseFrom(body).getStreamIdsList()) {
                    H264Camera camera = streams.get(id);
                    if (camera != null) {
                        camera.requestKeyFrame();
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // not a command of the box: ignored
        }
    }

    private synchronized void send(int streamId, byte[] nal) {
        if (mediaOut == null) {
            return;
        }
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(nal.length).putInt(++sequence).putInt(streamId).putInt(0).putLong(System.currentTimeMillis());
        try {
            NanoLibrary.writeMessage(mediaOut, header.array(), nal);
        } catch (IOException e) {
            mediaOut = null;
        }
    }
}
