package com.selbemex.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.selbemex.entities.ErrorCode;
import com.selbemex.listeners.SELBEMEXListenerImpl;
import com.selbemex.webrtc.RTCManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.DtmfSender;
import org.webrtc.RTCStats;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** SIPRTCCall through SIPService to the SIP peer: calls both ways, hang-up, decline, DTMF, BFCP, key frames. */
@RunWith(RobolectricTestRunner.class)
public class SIPRTCCallTest extends SipHost {
    SIPRTCCall call;

    final SELBEMEXListenerImpl listener = new SELBEMEXListenerImpl() {
        @Override public void onCallConnected() { events.add("connected"); }
        @Override public void onCallDisconnect(String reason) { events.add("disconnect " + reason); }
        @Override public void onDecline(String reason) { events.add("decline " + reason); }
        @Override public void onError(ErrorCode code, String message) { events.add("error " + code + " " + message); }
        @Override public void onPresentation(boolean on, String who) { events.add("presentation " + on + " " + who); }
        @Override public void onPresentationShareState(boolean sharing, String reason) { events.add("sharing " + sharing + " " + reason); }
    };

    @After
    public void hangUp() {
        if (call != null)
            call.disconnect();
    }

    /** Registered over UDP, a call to the peer made and connected. */
    void callPeer() throws Exception {
        start("UDP", "secret");
        assertEquals("status 1", next());
        call = new SIPRTCCall(app, listener);
        idle(0); // the binding connects
        call.makeCall("peer", 1024);
        assertEquals("connected", next());
    }

    @Test
    public void outgoingCallConnectsAfterTheReinviteAndHangsUp() throws Exception {
        callPeer();
        // the offer proposes either BFCP role; the peer's answer makes us the client, which the re-INVITE says
        String offer = peerTook("INVITE");
        assertTrue(offer, offer.contains("a=content:main\r\na=label:1") && offer.contains("a=floorctrl:c-s"));
        peerTook("ACK");
        assertTrue(peerTook("INVITE").contains("a=floorctrl:c-only"));
        call.disconnect();
        call = null;
        peerTook("BYE");
    }

    @Test
    public void dtmfGoesInBand() throws Exception {
        callPeer();
        assertTrue(call.sendDtmf("1234567890*#"));
        // 40 ms tones 30 ms apart, played out one by one
        DtmfSender sender = RTCManager.getInstance().getCurrentDTMFSender(0);
        String left = sender.tones();
        assertTrue(left, !left.isEmpty() && "1234567890*#".endsWith(left));
        assertEquals(40, sender.duration());
    }

    @Test
    public void presentationFloorIsRequestedAndReleased() throws Exception {
        callPeer();
        call.sendPresentationImage(Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        assertEquals("sharing true ", next());
        peerTook("BFCP FloorRequest");
        // the floor granted, the image is encoded on the presentation's SSRC, its own video section
        long frames = encoded(10000, 1);
        encoded(10000, frames + 1);
        assertTrue(call.stopPresentation());
        assertEquals("presentation false remote", next());
        assertEquals("sharing false stop successfully!", next());
        peerTook("BFCP FloorRelease");
        for (int i = 0; stats().containsKey("RTCOutboundRTPVideoStream_10000"); i++) {
            assertTrue("the presentation is still sent", i < 50);
            Thread.sleep(100);
        }
    }

    @Test
    public void keyFrameAskedByInfo() throws Exception {
        callPeer();
        // the directions are applied again 500 ms after the answer, which starts the encoder anew
        idle(600);
        long keyFrames = sent(1, 10);
        peer.sendInfo("<media_control><vc_primitive><to_encoder><picture_fast_update></picture_fast_update>"
                + "</to_encoder><stream_id>1</stream_id></vc_primitive></media_control>");
        sent(keyFrames + 1, 0);
    }

    @Test
    public void incomingCallAnsweredAndEndedByThePeer() throws Exception {
        start("TLS", "secret");
        assertEquals("status 1", next());
        peer.call("1001");
        String incoming = next();
        assertTrue(incoming, incoming.startsWith("incoming TLS peer@127.0.0.1:" + peer.port() + "\nv=0"));
        call = new SIPRTCCall(app, listener);
        idle(0); // the binding connects
        call.answerCall(incoming.substring(incoming.indexOf('\n') + 1));
        assertEquals("connected", next());
        // the answer keeps the offered audio and video formats the engine has
        String answer = peerTook("200 INVITE");
        assertTrue(answer, answer.contains("a=rtpmap:0 PCMU/8000") && answer.contains("H264/90000"));
        peer.bye();
        assertEquals("disconnect 远端挂断！", next());
    }

    @Test
    public void offerWithoutFloorControlMakesThisSideTheFloorClient() throws Exception {
        start("UDP", "secret");
        assertEquals("status 1", next());
        peer.call("1001");
        String incoming = next();
        call = new SIPRTCCall(app, listener);
        idle(0); // the binding connects
        // no a=floorctrl: the offerer is the floor control server (RFC 4583)
        call.answerCall(incoming.substring(incoming.indexOf('\n') + 1) + "m=application 9 UDP/BFCP *\r\na=floorid:1\r\n");
        assertEquals("connected", next());
        String answer = peerTook("200 INVITE");
        assertTrue(answer, answer.contains("a=floorctrl:c-only"));
    }

    @Test
    public void callToAnOfflineUserIsDeclined() throws Exception {
        start("UDP", "secret");
        assertEquals("status 1", next());
        call = new SIPRTCCall(app, listener);
        idle(0); // the binding connects
        call.makeCall("1002", 1024);
        assertEquals("decline 远端繁忙，呼叫失败！", next());
    }

    @Test
    public void sdpRulesOfThePresentationSection() {
        SIPRTCCall c = new SIPRTCCall(app, listener);
        String sdp = "v=0\r\nm=audio 1 RTP/SAVPF 111\r\na=sendrecv\r\na=ssrc:7 cname:x\r\n"
                + "m=video 2 RTP/SAVPF 100\r\na=sendrecv\r\na=ssrc-group:FID 4411 4412\r\na=ssrc:4411 cname:x\r\n"
                + "m=video 3 RTP/SAVPF 100\r\na=sendrecv\r\na=ssrc-group:FID 4421 4422\r\na=ssrc:4421 cname:x\r\n";
        // the SSRCs the SIP encoder factory routes on: 1000 the main video, 10000 the presentation
        assertEquals(sdp.replace("SAVPF", "AVPF").replace("4411", "1000").replace("4421", "10000"), c.modifySdpVideoSsrcLines(sdp));
        // only the presentation's direction changes
        String[] sections = c.changePresentationDirection(sdp, "sendonly").split("m=video 3");
        assertEquals(sdp.split("m=video 3")[0], sections[0]);
        assertTrue(sections[1].contains("a=sendonly") && !sections[1].contains("a=sendrecv"));
    }

    Map<String, RTCStats> stats() throws Exception {
        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        RTCManager.getInstance().peerConnectionGetStats(0, r -> got.add(r[0]));
        return (Map<String, RTCStats>) got.poll(5, TimeUnit.SECONDS);
    }

    /** The frames a video SSRC has encoded, once at least that many. */
    long encoded(long ssrc, long frames) throws Exception {
        for (int i = 0; i < 50; i++) {
            RTCStats out = stats().get("RTCOutboundRTPVideoStream_" + ssrc);
            if (out != null && (Long) out.getMembers().get("framesEncoded") >= frames)
                return (Long) out.getMembers().get("framesEncoded");
            Thread.sleep(100);
        }
        throw new AssertionError("SSRC " + ssrc + " encoded no " + frames + " frames");
    }

    /** The key frames the main video sender has encoded, once at least that many, and that many frames. */
    long sent(long keyFrames, long frames) throws Exception {
        for (int i = 0; i < 50; i++) {
            RTCStats out = stats().get("RTCOutboundRTPVideoStream_1000");
            if (out != null && (Long) out.getMembers().get("keyFramesEncoded") >= keyFrames
                    && (Long) out.getMembers().get("framesEncoded") >= frames)
                return (Long) out.getMembers().get("keyFramesEncoded");
            Thread.sleep(100);
        }
        throw new AssertionError("no " + keyFrames + " key frames");
    }
}
