/*
 * Runs UVCInterface against a UVCService that Robolectric builds and creates. The shadow
 * application hands the service's binder to any bindService for that component, so the interface's
 * own binding reaches it. Each test starts capture at 640x360, collects the H.264 NAL units the
 * consumer receives into a queue, and waits for particular ones to show that a command took
 * effect. unbind lets the service see an unbind and a destroy after every test.
 */
package com.selbemex.uvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.webrtc.UVCConsumer;
import org.webrtc.engine.H264Bitstream;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** UVCInterface bound to UVCService, which drives the UVC camera (the stand-in under /dev/video0). */
@RunWith(RobolectricTestRunner.class)
public class UVCInterfaceTest {
    /**
     * OnH264Nal fills this queue and await drains it; a blocking queue lets await wait for the
     * next unit with a timeout.
     */
    private final BlockingQueue<byte[]> nals = new LinkedBlockingQueue<>();
    private ServiceController<UVCService> service;
    private UVCInterface uvc;

    @Before
    public void bind() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(UVCService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UVCService.class),
                service.get().onBind(new Intent("com.selbemex.service.uvc.action")));
        uvc = new UVCInterface(app);
        // Runs the queued service connection so UVCInterface is bound before the consumer is set
        // and Start is called.
        shadowOf(Looper.getMainLooper()).idle();
        uvc.setUVCConsumer(new UVCConsumer() {
            @Override
            public void OnCameraCapturedData(byte[] nal, int width, int height) {
            }

            @Override
            public void OnH264Nal(byte[] nal) {
                nals.add(nal);
            }
        });
        assertTrue(uvc.Start(640, 360, 10, 200, 100));
    }

    @After
    public void unbind() {
        service.get().onUnbind(null);
        service.destroy();
    }

    /**
     * Takes NALs in arrival order and drops each one that fails the predicate, until one matches
     * or 3000 ms have passed in all; the poll timeout shrinks each round, so the deadline bounds
     * the whole wait rather than each poll.
     */
    private byte[] await(Predicate<byte[]> wanted) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        byte[] nal;
        while ((nal = nals.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (wanted.test(nal)) {
                return nal;
            }
        }
        throw new AssertionError("no such NAL from the camera");
    }

    @Test
    public void startedCameraSendsItsNalsToTheConsumer() throws Exception {
        await(nal -> Arrays.equals(nal, H264Bitstream.sps(640, 360, true)));
        await(nal -> H264Bitstream.nalType(nal) == H264Bitstream.SLICE);
    }

    @Test
    public void ptzBitrateResolutionAndKeyFrameReachTheCamera() throws Exception {
        assertTrue(uvc.PTZControl(1, 3));
        assertEquals(3, uvc.getPTZPosition(1));
        uvc.setPTZPosition(2, 9, 0);
        assertEquals(9, uvc.getPTZPosition(2));
        assertTrue(uvc.PTZPreset(1, 2));
        uvc.change_bitrate(80);
        // 80 * 1000 / 8 / 10 is 1000, so only a NAL of 1005 bytes counts as a frame sized for the
        // new bitrate.
        await(nal -> nal.length == 5 + 80 * 1000 / 8 / 10);
        uvc.request_keyframe(true);
        await(nal -> H264Bitstream.nalType(nal) == H264Bitstream.IDR);
        uvc.change_resolution(320, 180);
        await(nal -> Arrays.equals(nal, H264Bitstream.sps(320, 180, true)));
    }

    @Test
    public void stopResetAndRelease() throws Exception {
        await(nal -> H264Bitstream.nalType(nal) == H264Bitstream.SLICE);
        uvc.Stop();
        // The sleep lets NALs already in flight arrive before the queue is cleared; the following
        // 300 ms must then bring none.
        Thread.sleep(200);
        nals.clear();
        Thread.sleep(300);
        assertTrue(nals.isEmpty());
        assertTrue(uvc.Reset());
        uvc.Release();
        // Once released, the PTZ query answers -1.
        assertEquals(-1, uvc.getPTZPosition(1));
    }
}
