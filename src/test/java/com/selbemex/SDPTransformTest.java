/*
 * Pins the SDP rewriting helpers of SDPTransform against hand-built SDP strings split on CRLF,
 * mostly checking only the m= line, where payload order is what changes. Answers are reordered by
 * a codec priority list, offers are cut down to one payload per codec, bubbleUpH264 moves ids to
 * the front of the video line, and onlyPreserveLastAudioSsrc drops earlier audio ssrc groups. Each
 * test feeds one fixed input and compares it to an exact expected string, so any change in the
 * ordering rules shows up as a mismatch.
 */
package com.selbemex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class SDPTransformTest {

    @Test
    public void answerPayloadsFollowThePriorityListWithASecondBaselineProfileLast() {
        // Payloads 100 and 101 share a profile-level-id and differ only in whether
        // packetization-mode=1 is present, which is what separates them in the expected order.
        String answer = "v=0\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96 100 101 107 110 102\r\n"
                + "a=rtpmap:96 VP8/90000\r\n"
                + "a=rtpmap:100 H264/90000\r\n"
                + "a=fmtp:100 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\n"
                + "a=rtpmap:101 H264/90000\r\n"
                + "a=fmtp:101 level-asymmetry-allowed=1;profile-level-id=42e01f\r\n"
                + "a=rtpmap:107 rtx/90000\r\n"
                + "a=rtpmap:110 rtx/90000\r\n"
                + "a=rtpmap:102 rtx/90000\r\n";

        String result = SDPTransform.rearrangeAnswerPayloadOrder(answer, Arrays.asList("H264_BASE", "VP8", "VP9", "H264_PROFILE"));

        // Expected order: 100 first, then the VP8 id 96, then 101 after the other codecs, and the
        // three rtx ids last in ascending order (102 107 110) rather than in their input order 107
        // 110 102.
        assertEquals("m=video 9 UDP/TLS/RTP/SAVPF 100 96 101 102 107 110", result.split("\r\n")[1]);
        // Everything from the first rtpmap line onward must match the input byte for byte, so only
        // the m= line may be rewritten.
        assertEquals(answer.substring(answer.indexOf("a=rtpmap:96")), result.substring(result.indexOf("a=rtpmap:96")));
    }

    @Test
    public void offerKeepsEachCodecOnceAndSkipsOtherH264Profiles() {
        String offer = "v=0\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96 98 97 100 101 102 103 99\r\n"
                + "a=rtpmap:96 VP8/90000\r\n"
                + "a=rtpmap:98 VP9/90000\r\n"
                + "a=fmtp:98 profile-id=0\r\n"
                + "a=rtpmap:97 VP9/90000\r\n"
                + "a=fmtp:97 profile-id=2\r\n"
                + "a=rtpmap:100 H264/90000\r\n"
                + "a=fmtp:100 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\n"
                + "a=rtpmap:101 H264/90000\r\n"
                + "a=fmtp:101 level-asymmetry-allowed=1;packetization-mode=0;profile-level-id=42e01f\r\n"
                + "a=rtpmap:102 H264/90000\r\n"
                + "a=fmtp:102 level-asymmetry-allowed=1;packetization-mode=0;profile-level-id=42001f\r\n"
                + "a=rtpmap:103 H264/90000\r\n"
                + "a=fmtp:103 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=4d001f\r\n"
                + "a=rtpmap:99 H264/90000\r\n"
                + "a=fmtp:99 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=64001f\r\n";

        String result = SDPTransform.uniformOfferSDPCodecsPayload(offer, Arrays.asList("H264_BASE", "H264_BASE0", "VP8", "VP9", "H264_PROFILE"));

        // Of the eight offered ids, 97 (the second VP9, profile-id=2) and 103 are gone. The kept
        // ids 96 98 100 101 99 stay in the offer's own order, and the line ends with 111 102 110
        // 108 107, which the test pins exactly.
        assertEquals("m=video 9 UDP/TLS/RTP/SAVPF 96 98 100 101 99 111 102 110 108 107", result.split("\r\n")[1]);
    }

    @Test
    public void bubbleUpH264PutsTheH264PayloadsFirst() {
        String sdp = "v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96 100 99 107\r\na=rtpmap:96 VP8/90000\r\n";
        // No rtpmap line names 99 or 100 here, yet both are expected ahead of 96: 96 100 99 107
        // becomes 99 100 96 107, with 107 left in place.
        assertEquals("v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 99 100 96 107\r\na=rtpmap:96 VP8/90000\r\n", SDPTransform.bubbleUpH264(sdp));
        String audioOnly = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n";
        // With no m=video line, the SDP comes back unchanged.
        assertEquals(audioOnly, SDPTransform.bubbleUpH264(audioOnly));
    }

    @Test
    public void onlyTheLastAudioSsrcIsKept() {
        String head = "v=0\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n";
        String video = "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=ssrc:1000 cname:v\r\n";
        String last = "a=ssrc:222 cname:b\r\na=ssrc:222 msid:s b\r\n";
        String sdp = head + "a=ssrc:111 cname:a\r\na=ssrc:111 msid:s a\r\n" + last + video;

        // The ssrc 111 lines of the first audio source are removed, the last group (222) stays
        // where it was, and the video section's ssrc 1000 is untouched.
        assertEquals(head + last + video, SDPTransform.onlyPreserveLastAudioSsrc(sdp));
        // Once only one audio ssrc group is left, a second pass changes nothing.
        assertEquals(head + last + video, SDPTransform.onlyPreserveLastAudioSsrc(head + last + video));
    }
}
