package com.selbemex.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.alrizo.listener.RemoteListener;
import com.alrizo.sip.SipProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.SipPeer;

/** WebRTCSipCall on its own against the SIP peer (SipHost's; SIPService is not used here). */
@RunWith(RobolectricTestRunner.class)
public class WebRTCSipCallTest extends SipHost {
    /**
     * Audio, main video labelled 1, slides labelled 3 that only send, and a BFCP stream offering
     * either floor-control role.
     */
    private static final String OFFER = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
            + "m=audio 10002 RTP/AVP 9\r\na=rtpmap:9 G722/8000\r\na=sendrecv\r\n"
            + "m=video 10004 RTP/AVP 100\r\na=rtpmap:100 H264/90000\r\na=content:main\r\na=label:1\r\na=sendrecv\r\n"
            + "m=video 10006 RTP/AVP 100\r\na=rtpmap:100 H264/90000\r\na=content:slides\r\na=label:3\r\na=sendonly\r\n"
            + "m=application 10040 UDP/BFCP *\r\na=floorctrl:c-s\r\na=floorid:1\r\n";
    /**
     * A picture-fast-update request for stream 3, sent as an INFO body.
     */
    private static final String FUR = "<?xml version = \"1.0\" encoding=\"utf-8\" ?><media_control><vc_primitive>"
            + "<to_encoder><picture_fast_update></picture_fast_update></to_encoder><stream_id>3</stream_id>"
            + "</vc_primitive></media_control>";

    private final List<WebRTCSipCall> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Only 1001 is known to the registrar here; setUp gives the peer no TLS keystore.
        users.put("1001", "secret");
        peer = new SipPeer(0, users);
        peer.start();
    }

    @After
    public void tearDown() {
        for (WebRTCSipCall c : calls)
            c.close();
    }

    @Test
    public void registerChecksThePassword() throws Exception {
        Events good = new Events();
        // "registed" is the callback's own spelling.
        ua("1001", "secret", "UDP", good, true).register();
        assertEquals("registed", good.next());

        Events wrong = new Events();
        ua("1001", "wrong", "TCP", wrong, true).register();
        // The rejection reason is reported as code and reason phrase.
        assertEquals("registrationFailed 403 Forbidden", wrong.next());

        // a registrar out of reach is a failure too (SIPRegister tries again), not an error
        Events away = new Events();
        // With the peer stopped, no registrar answers; the reason text is not fixed, so only its
        // prefix is checked.
        peer.stop();
        ua("1001", "secret", "TCP", away, true).register();
        assertTrue(away.next().startsWith("registrationFailed "));
    }

    @Test
    public void outgoingCall() throws Exception {
        Events e = new Events();
        WebRTCSipCall call = ua("1001", "secret", "UDP", e, true);
        // Routed through the peer as outbound proxy; the INVITE body must equal OFFER exactly, so
        // the offer is sent unchanged.
        call.makeCall(new SipProfile.Builder("1002@127.0.0.1").build(), OFFER);
        assertEquals(OFFER, peerTook("INVITE"));
        // the answer is made from the offer: same media, mirrored direction, BFCP as the floor server
        String answer = e.next();
        assertTrue(answer, answer.startsWith("remote false v=0"));
        // The slides section, sendonly in the offer, comes back recvonly.
        assertTrue(answer, answer.contains("a=rtpmap:9 G722/8000") && answer.contains("a=label:3\r\na=recvonly"));
        // The offer's c-s lets the answer take the server role, and the floor is tied to the
        // slides stream by its label 3.
        assertTrue(answer, answer.contains("a=floorctrl:s-only") && answer.contains("a=floorid:1 mstrm:3"));
        peerTook("ACK");

        // The new answer mirrors inactive for the slides and is reported to the listener as the
        // next event.
        call.sendReinvite(OFFER.replace("a=sendonly", "a=inactive"));
        assertTrue(peerTook("INVITE").contains("a=inactive"));
        assertTrue(e.next().contains("a=label:3\r\na=inactive"));

        // The INFO body must be the request text exactly as given.
        call.sendFurRequest(FUR);
        assertEquals(FUR, peerTook("INFO"));

        call.endCall();
        peerTook("BYE");
    }

    @Test
    public void reinviteTakenIsAnsweredAtOnce() throws Exception {
        Events a = new Events();
        Events b = new Events();
        // No password and no outbound proxy: the two instances talk to each other directly,
        // without the peer.
        WebRTCSipCall caller = ua("1001", null, "TCP", a, false);
        // The callee needs a known port so that the caller's target URI can name it.
        int calleePort = SipPeer.freePort();
        WebRTCSipCall callee = ua("1002", null, "TCP", b, false, calleePort);
        caller.makeCall(new SipProfile.Builder("1002@127.0.0.1:" + calleePort).build(), OFFER);
        // The caller is reported as its profile's string form, display name in quotes then the
        // URI, followed by the offer.
        assertTrue(b.next().startsWith("ringing \"UA 1001\" <sip:1001@127.0.0.1> " + OFFER));
        callee.answerCall("v=0 answer\r\n");
        // The caller gets the callee's answer text unchanged as a remote SDP with answer false,
        // and the callee then reports the original offer with true.
        assertEquals("remote false v=0 answer\r\n", a.next());
        assertEquals("remote true " + OFFER, b.next());

        // Set before the re-INVITE so that the caller's onReInvite returns this text as its answer
        // at once.
        a.reinviteAnswer = "v=0 new answer\r\n";
        callee.sendReinvite("v=0 new offer\r\n");
        // The order checked: the caller sees the offer, the callee receives the caller's answer,
        // and only then does the caller apply the new offer.
        assertEquals("reinvite v=0 new offer\r\n", a.next());
        assertEquals("remote false v=0 new answer\r\n", b.next());
        assertEquals("remote true v=0 new offer\r\n", a.next());

        caller.endCall();
        // Hanging up on the caller's side is reported on the callee's side as onCallEnded.
        assertEquals("ended", b.next());
    }

    private WebRTCSipCall ua(String user, String password, String protocol, Events e, boolean viaPeer) throws Exception {
        // Each instance without a given port gets its own free local port.
        return ua(user, password, protocol, e, viaPeer, SipPeer.freePort());
    }

    private WebRTCSipCall ua(String user, String password, String protocol, Events e, boolean viaPeer, int port) throws Exception {
        SipProfile.Builder b = new SipProfile.Builder("sip:" + user + "@127.0.0.1").setDisplayName("UA " + user)
                .setProtocol(protocol).setPort(port);
        if (viaPeer)
            b.setOutboundProxy("127.0.0.1:" + peer.port());
        if (password != null)
            b.setPassword(password);
        WebRTCSipCall c = new WebRTCSipCall(b.build(), e, "127.0.0.1", e, protocol, null, null);
        calls.add(c);
        return c;
    }

    /** Records what WebRTCSipCall reports, one line per event. */
    static class Events implements WebRTCSipCall.Listener, RemoteListener {
        final BlockingQueue<String> q = new LinkedBlockingQueue<>();
        /**
         * What onReInvite returns; null until a test sets it.
         */
        String reinviteAnswer;

        String next() throws InterruptedException {
            String s = q.poll(10, TimeUnit.SECONDS);
            assertNotNull("no event", s);
            return s;
        }

        /**
         * No local SDP is supplied; the tests pass their offers and answers explicitly.
         */
        @Override public String getLocalSDP(WebRTCSipCall call) { return null; }
        @Override public void onFur(WebRTCSipCall call, String label) { q.add("fur " + label); }
        @Override public void onRinging(WebRTCSipCall call, SipProfile caller, String sdp) { q.add("ringing " + caller + " " + sdp); }
        @Override public String onReInvite(WebRTCSipCall call, String offer) { q.add("reinvite " + offer); return reinviteAnswer; }
        @Override public void onCalling(WebRTCSipCall call) { }
        @Override public void onReadyForCall(WebRTCSipCall call) { }
        @Override public void onRingingBack(WebRTCSipCall call) { }
        @Override public void onCallHeld(WebRTCSipCall call) { }
        @Override public void onCallEnded(WebRTCSipCall call) { q.add("ended"); }
        @Override public void onCallBusy(WebRTCSipCall call) { q.add("busy"); }
        @Override public void onCall4xx(WebRTCSipCall call, int code) { q.add("4xx " + code); }
        @Override public void onError(WebRTCSipCall call, Throwable error) { q.add("error " + error); }
        @Override public void setRemoteSdp(String sdp, boolean answer) { q.add("remote " + answer + " " + sdp); }
        @Override public void registed() { q.add("registed"); }
        @Override public void registrationFailed(String reason) { q.add("registrationFailed " + reason); }
        @Override public void unRegisterDown() { q.add("unregistered"); }
    }
}
