/*
 * Drives SIPRegister against a SipPeer on loopback TCP and checks its callbacks in the order they
 * arrive. The listener turns each RegisterListener callback into one text line on a blocking
 * queue, and next() takes those lines one at a time, so each assertion waits for exactly the
 * following event. The test registers user 1001, takes a call from the peer, answers it, gets a
 * key-frame request by SIP INFO and sees the peer hang up. tearDown needs register to have been
 * set, so every test must create it.
 */
package com.selbemex.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.SipPeer;

@RunWith(RobolectricTestRunner.class)
public class SIPRegisterTest {
    /**
     * A blocking queue, so that next() can wait for lines the callbacks add while the test thread
     * is blocked.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private SipPeer peer;
    private SIPRegister register;

    @After
    public void tearDown() throws Exception {
        // Closing is asynchronous; waiting for the unregistered event here means the peer is
        // stopped only after the unregistration has been reported.
        register.closeSIPAsync();
        assertEquals("unregistered", next());
        peer.stop();
    }

    @Test
    public void incomingCallOverTcp() throws Exception {
        HashMap<String, String> users = new HashMap<>();
        users.put("1001", "secret");
        // Port 0, with the port actually in use read back through peer.port() for the server
        // parameter below.
        peer = new SipPeer(0, users);
        peer.start();
        register = new SIPRegister(listener);
        HashMap<String, String> params = new HashMap<>();
        params.put("username", "1001");
        params.put("password", "secret");
        params.put("domain", "127.0.0.1");
        params.put("server", "127.0.0.1:" + peer.port());
        params.put("localAddressProbe", "127.0.0.1");
        register.initSIPAsync(params, "TCP", true);
        assertEquals("registered", next());

        peer.call("1001");
        String incoming = next();
        // the caller's name comes out whole over TCP, and its address as user@domain
        assertTrue(incoming, incoming.startsWith("incoming TCP 对端 peer@127.0.0.1:" + peer.port() + " v=0\r\no=peer"));
        // A minimal answer body; the event that follows must carry the offer, not this answer.
        register.answerCallAsync("v=0 answer\r\n");
        // The substring from the first "v=0" drops the protocol, name and address prefix of the
        // incoming line, leaving only the offer SDP that setRemoteSDP must report with ack true.
        assertEquals("remote true " + incoming.substring(incoming.indexOf("v=0")), next());

        // a key frame asked for the presentation stream (label 3)
        peer.sendInfo("<media_control><vc_primitive><to_encoder><picture_fast_update></picture_fast_update>"
                + "</to_encoder><stream_id>3</stream_id></vc_primitive></media_control>");
        // requestKeyFrame is expected with true for this label-3 request.
        assertEquals("keyframe true", next());
        peer.bye();
        assertEquals("disconnect disconnected by peer!", next());
    }

    /**
     * Waits at most 10 s; a timeout fails the test with "no event" instead of handing null to the
     * assertion.
     */
    private String next() throws InterruptedException {
        String s = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no event", s);
        return s;
    }

    /**
     * Each callback becomes one line of the form "name arguments"; getLocalSDP and onReInvite add
     * no line and return null.
     */
    private final SIPRegister.RegisterListener listener = new SIPRegister.RegisterListener() {
        @Override public String getLocalSDP() { return null; }
        @Override public void setRemoteSDP(String sdp, boolean ack) { events.add("remote " + ack + " " + sdp); }
        @Override public void onIncomingCall(String protocol, String name, String address, String sdp) {
            events.add("incoming " + protocol + " " + name + " " + address + " " + sdp);
        }
        @Override public void onDecline(String s) { events.add("decline " + s); }
        @Override public void onRegisterFailed(String s) { events.add("failed " + s); }
        @Override public void onRegistered() { events.add("registered"); }
        @Override public void onUnRegistered() { events.add("unregistered"); }
        @Override public void onCallDisconnect(String s) { events.add("disconnect " + s); }
        @Override public void onError(String s) { events.add("error " + s); }
        @Override public void requestKeyFrame(boolean b) { events.add("keyframe " + b); }
        @Override public String onReInvite(String s) { return null; }
    };
}
