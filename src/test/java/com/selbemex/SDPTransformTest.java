package com.selbemex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class SDPTransformTest {

    @Test
    public void answerPayloadsFollowThePriorityListWithASecondBaselineProfileLast() {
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

        assertEquals("m=video 9 UDP/TLS/RTP/SAVPF 100 96 101 102 107 110", result.split("\r\n")[1]);
        assertEquals(answer.substring(answer.indexOf("a=rtpmap:96")), result.substring(result.indexOf("a=rtpmap:96")));
    }
}
