/*
 * Shared fixture for the SIP tests: a SipPeer on loopback, SIPService created and bound the way
 * Android would, and everything they report as text lines in one queue. start() fills the peer's
 * users, writes the SIP settings into shared preferences, grants camera and microphone
 * permissions, adds a front camera, registers a receiver for the register-status and incoming-call
 * broadcasts, creates the service, makes binding return its binder and sends init. Tests call
 * start() first (or create peer and service themselves); deliver, next, idle and peerTook depend
 * on it. stop() destroys the service and then waits until the SIP ports are free again.
 */
package com.selbemex.sip;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;

import com.selbemex.SELBEMEXPreferences;
import com.selbemex.webrtc.RTCManagerTest;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.SipPeer;

/** The SIP peer on loopback, SIPService run and bound as Android would, and what they report, in order. */
abstract class SipHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the broadcast receiver registered in start() and read by next().
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Tests change this map after the peer has started and expect the registrar to see the change,
     * as in the wrong-password retry.
     */
    final Map<String, String> users = new HashMap<>();
    SipPeer peer;
    ServiceController<SIPService> service;

    /** Starts the peer (users 1001/secret), points the SIP settings at it and inits SIPService. */
    void start(String protocol, String password) throws Exception {
        // The password argument only sets the client's preference; the registrar always expects
        // "secret" for 1001.
        users.put("1001", "secret");
        users.put("1002", "secret");
        // The keystore and its password serve the peer's TLS listener, with the same password the
        // service uses.
        peer = new SipPeer(0, users, "src/main/assets/server.pfx", SIPService.keystorePassword);
        peer.start();
        // A TLS run points sipServer at the peer's TLS port, every other protocol at its plain
        // port; commit() writes synchronously, so the values are in place before init reads them.
        app.getSharedPreferences(SELBEMEXPreferences.NAME, Context.MODE_PRIVATE).edit()
                .putString("sipServer", "127.0.0.1:" + (protocol.equals("TLS") ? peer.tlsPort() : peer.port()))
                .putString("sipDomain", "127.0.0.1").putString("sipUsername", "1001").putString("sipPassword", password)
                .putString("sipProtocol", protocol).putBoolean("sipRegisterEnable", true)
                .putString("localAddressProbe", "127.0.0.1").commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        RTCManagerTest.addCamera(app, "0", CameraMetadata.LENS_FACING_FRONT);
        IntentFilter filter = new IntentFilter(SIPService.ACTION_REGISTER_STATUS);
        filter.addAction(SIPService.ACTION_INCOMING_CALL);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A status line carries the int extra (0 if absent); an incoming line carries
                // transport and address, then a newline, then the offer SDP, which callers split
                // off at the first newline.
                if (intent.getAction().equals(SIPService.ACTION_REGISTER_STATUS))
                    events.add("status " + intent.getIntExtra("register_status", 0));
                else
                    events.add("incoming " + intent.getStringExtra("transport") + " " + intent.getStringExtra("address")
                            + "\n" + intent.getStringExtra("remoteOfferSDP"));
            }
        }, filter);
        service = Robolectric.buildService(SIPService.class).create();
        // Without this, bindService to SIPService would never connect under Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SIPService.class),
                service.get().onBind(null));
        // init only sends an intent; deliver() is what makes the service act on it.
        SIPService.init(app, "Tester");
        deliver();
    }

    /** Runs the start-service intent the static helper just sent. */
    void deliver() {
        // Takes the oldest start-service intent not yet taken; start id 1 is used for every
        // delivery.
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    }

    /** The next event, letting the main looper run meanwhile. */
    String next() throws InterruptedException {
        // Each round runs 100 ms of main-looper time, so broadcasts posted there get delivered,
        // then waits up to 100 ms for a line; 150 rounds give about 15 s before failing.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String s = events.poll(100, TimeUnit.MILLISECONDS);
            if (s != null)
                return s;
        }
        throw new AssertionError("no event");
    }

    void idle(int ms) {
        // Advances the main looper's clock by ms and runs the tasks due; with 0 it runs only those
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The body of the next request of that method the peer took. */
    String peerTook(String method) throws InterruptedException {
        // Each peer event is the method line, a newline and the body; lines for other methods are
        // skipped. For example "ACK\n..." is skipped when waiting for "INVITE", and
        // "INVITE\nv=0..." returns "v=0...". The prefix may include a status, as with "200
        // INVITE".
        String s;
        do {
            s = peer.events.poll(10, TimeUnit.SECONDS);
            assertNotNull("the peer took no " + method, s);
        } while (!s.startsWith(method + "\n"));
        return s.substring(method.length() + 1);
    }

    @After
    public void stop() throws Exception {
        // Null when a test built no service or already destroyed it.
        if (service != null)
            service.destroy();
        // the registers close on their own threads (a registered one unregisters first and reports it):
        // wait until the SIP ports are free again, so that nothing of this test reaches the next one
        for (int i = 0; i < 300; i++) {
            // All three binds must succeed together; up to 300 tries 100 ms apart, about 30 s,
            // after which teardown goes on anyway.
            try (DatagramSocket u = new DatagramSocket(5060, InetAddress.getByName("127.0.0.1"));
                 ServerSocket t = new ServerSocket(5060, 1, InetAddress.getByName("127.0.0.1"));
                 ServerSocket tls = new ServerSocket(5061, 1, InetAddress.getByName("127.0.0.1"))) {
                break;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        if (peer != null)
            peer.stop();
    }
}
