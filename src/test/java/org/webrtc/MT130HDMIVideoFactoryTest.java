/*
 * Robolectric tests of MT130HDMIVideoFactory against an MT130Box that listens on local signal and
 * media ports. Before each test, the box is started, its address and both ports are written to the
 * app's shared preferences, and the factory is built and subscribed with a consumer that queues
 * each NAL; after each test, the factory is disposed and then the box is stopped. keyFrame() pulls
 * queued NALs until it finds one of type SPS, which holds a whole key frame. The tests check that
 * key frame's size and IDR, a key frame after a request, the disconnect logs when the box stops,
 * and reconnecting a ZJConnection after close.
 */
package org.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alrizo.hdmi.IConnectionCallBack;
import com.alrizo.hdmi.ZJConnection;
import com.google.gson.JsonObject;
import com.selbemex.SELBEMEXPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.engine.H264Bitstream;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.MT130Box;

/** The MT130 box link: both channels, codec info and key-frame requests out, the box's H.264 in. */
@RunWith(RobolectricTestRunner.class)
public class MT130HDMIVideoFactoryTest {
    /**
     * Filled on the factory's delivery thread and drained by the tests; cleared where only NALs
     * after a given point count.
     */
    private final BlockingQueue<byte[]> nals = new LinkedBlockingQueue<>();
    private MT130Box box;
    private MT130HDMIVideoFactory factory;

    @Before
    public void subscribe() throws Exception {
        box = new MT130Box(0, new JsonObject());
        box.start();
        // Written before the factory is built, since its constructor takes only size, rate and
        // bitrate and no address or port.
        RuntimeEnvironment.getApplication().getSharedPreferences(SELBEMEXPreferences.NAME, Context.MODE_PRIVATE).edit()
                .putString("mt130ServerIP", "127.0.0.1").putInt("mt130SignalPort", box.port())
                .putInt("mt130MediaPort", box.mediaPort()).commit();
        factory = new MT130HDMIVideoFactory(640, 360, 15, 400);
        factory.Subscribe(new RawH264Consumer() {
            @Override
            public void OnH264Nal(byte[] nal) {
                nals.add(nal);
            }

            @Override
            public void change_resolution(int width, int height) {
            }
        }, (byte) 0);
    }

    @After
    public void stop() {
        factory.dispose();
        box.stop();
    }

    /** The next key frame: SPS, PPS and IDR in one buffer. */
    private byte[] keyFrame() throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        byte[] nal;
        // Waits only for what is left of the 3 s; once that runs out, poll returns null at once
        // and the loop ends, and NALs of other types are dropped on the way.
        while ((nal = nals.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (H264Bitstream.nalType(nal) == H264Bitstream.SPS) {
                return nal;
            }
        }
        throw new AssertionError("no key frame from the box");
    }

    @Test
    public void boxStreamsAsTheCodecInfoSaysAndSendsKeyFramesOnRequest() throws Exception {
        List<byte[]> parts = H264Bitstream.split(keyFrame());
        // The SPS must be the one for the 640x360 the factory was built with, and the buffer
        // splits into SPS, PPS and IDR in that order.
        assertArrayEquals(H264Bitstream.sps(640, 360, true), parts.get(0));
        assertEquals(H264Bitstream.IDR, H264Bitstream.nalType(parts.get(2)));
        // The pause and clear drop NALs already on their way, so the key frame waited for below is
        // not one queued before the request.
        Thread.sleep(300);
        nals.clear();
        factory.requestKeyFrame((byte) 0);
        keyFrame();
    }

    @Test
    public void boxGoingAwayIsADisconnect() throws Exception {
        keyFrame();
        box.stop();
        long end = System.currentTimeMillis() + 3000;
        // Both channels must log their disconnect within 3 s, checked every 20 ms in the log
        // ShadowLog captures.
        while (!logged("Signal channel is disconnected!") || !logged("media channel is disconnected!")) {
            assertTrue("no disconnect", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void closedConnectionConnectsAgain() throws Exception {
        BlockingQueue<Boolean> connected = new LinkedBlockingQueue<>();
        IConnectionCallBack callBack = new IConnectionCallBack() {
            @Override public void onConnected(boolean isSignal) { connected.add(isSignal); }
            @Override public void onDisconnect(boolean isSignal) { }
            @Override public void onRevMsg(byte[] msg, boolean isSignal) { }
        };
        ZJConnection conn = ZJConnection.getInstance("127.0.0.1", box.port(), true);
        conn.setNotifyCallBack(callBack);
        conn.connect();
        assertNotNull("not connected", connected.poll(3, TimeUnit.SECONDS));
        conn.close(callBack);
        // got and initialised again, it connects anew
        ZJConnection.getInstance("127.0.0.1", box.port(), true).setNotifyCallBack(callBack);
        conn.connect();
        assertNotNull("not connected again", connected.poll(3, TimeUnit.SECONDS));
        conn.close(callBack);
    }

    private static boolean logged(String message) {
        // Matches the whole message exactly, and only among entries under the factory's log tag.
        return ShadowLog.getLogsForTag("MT130HDMIVideoFactory").stream().anyMatch(item -> message.equals(item.msg));
    }
}
