/*
 * Binds HdmiInterface to an in-process HdmiService and checks the service's answers as
 * HdmiInterface logs them. The test creates the service with Robolectric and registers its binder
 * for the component, so the interface's bind goes straight to it. After the connection, a context
 * is created and the test waits for the first answer. It then sends codec commands, destroys the
 * context and sends one more codec command. messages() pulls the answers back out of the log, and
 * the teardown resets HDMIClient's static state.
 */
package com.selbemex.nsthdmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.potevio.decodercapatest.hdmi.HDMIClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** HdmiInterface bound to HdmiService, which drives the HDMI client and relays its messages. */
@RunWith(RobolectricTestRunner.class)
public class HdmiInterfaceTest {
    private ServiceController<HdmiService> service;

    @After
    public void unbind() {
        // Resets HDMIClient's static context and listener so the next test starts without them,
        // then destroys the service.
        HDMIClient.hdmiClientNstDetory();
        HDMIClient.setHDMIInfoListener(null);
        service.destroy();
    }

    /** The service's messages as HdmiInterface's callback got them. */
    private static List<String> messages() {
        // Keeps only the callback lines and strips their 18-character prefix "mCallback  msg is:"
        // (two spaces after the first word), leaving the bare message.
        return ShadowLog.getLogsForTag("HdmiInterface").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("mCallback  msg is:")).map(msg -> msg.substring(18))
                .collect(Collectors.toList());
    }

    @Test
    public void contextAndCodecGoThroughTheServiceAndItsMessagesComeBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(HdmiService.class).create();
        // Robolectric returns this binder to any bindService for the HdmiService component, so
        // HdmiInterface connects to the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HdmiService.class),
                service.get().onBind(new Intent("com.selbemex.service.nsthdmi.action")));
        HdmiInterface hdmi = new HdmiInterface(app);
        // Delivers the pending service connection before the first call goes through it.
        shadowOf(Looper.getMainLooper()).idle();

        hdmi.createHdmiContext("rtsp://127.0.0.1/live.sdppcm");
        long end = System.currentTimeMillis() + 3000;
        // The answer to createHdmiContext arrives asynchronously; the loop polls the log for up to
        // 3 s.
        while (messages().isEmpty()) {
            assertTrue("no answer to createHdmiContext", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        hdmi.changeCodecParam("{\"cmdtype\":\"requestidr\"}");
        hdmi.changeCodec("{\"stream\":\"main\"}");
        hdmi.destoryHdmiContext();
        hdmi.changeCodec("{\"stream\":\"main\"}");
        // Five calls give four messages. The codec change sent after the destroy reports "failed:
        // no context".
        assertEquals(Arrays.asList("success", "success", "success", "failed: no context"), messages());
    }
}
