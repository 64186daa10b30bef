package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ConferenceServerTest {
    private static final String OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nb=AS:1024\r\nt=0 0\r\n"
            + "a=group:BUNDLE 0 1\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111 103 114\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:offr\r\na=setup:actpass\r\na=mid:0\r\n"
            + "a=sendrecv\r\na=rtpmap:111 opus/48000/2\r\na=rtpmap:103 ISAC/16000\r\na=rtpmap:114 rtx/48000\r\na=fmtp:114 apt=111\r\n"
            + "a=ssrc:5 cname:c\r\na=ssrc:5 msid:s a\r\na=ssrc:5 mslabel:s\r\na=ssrc:5 label:a\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 100 96 110 107\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:offr\r\na=mid:1\r\na=%s\r\n"
            + "a=rtpmap:100 H264/90000\r\na=fmtp:100 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\n"
            + "a=rtpmap:96 VP8/90000\r\na=rtpmap:110 rtx/90000\r\na=fmtp:110 apt=100\r\na=rtpmap:107 rtx/90000\r\na=fmtp:107 apt=96\r\n"
            + "a=ssrc-group:FID 1000 1002\r\na=ssrc:1000 cname:c\r\na=ssrc:1000 msid:s v\r\na=ssrc:1002 cname:c\r\na=ssrc:1002 msid:s v\r\n";

    private final OkHttpClient http = new OkHttpClient();
    private ConferenceServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = new ConferenceServer(0, JsonParser.parseString("{conferences:[{number:'1001',alias:'1001',"
                + "hostPin:'1234',guestPin:'5678'}]}").getAsJsonObject());
        server.start();
        base = "http://127.0.0.1:" + server.port();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JsonObject post(String path, String json, String header, String value) throws Exception {
        Request.Builder b = new Request.Builder().url(base + path)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json));
        if (header != null) {
            b.header(header, value);
        }
        try (Response r = http.newCall(b.build()).execute()) {
            JsonObject o = JsonParser.parseString(r.body().string()).getAsJsonObject();
            o.addProperty("http", r.code());
            return o;
        }
    }

    private JsonObject session(String name, String pin) throws Exception {
        return post("/api/services/1001/new_session", "{\"display_name\":\"" + name + "\"}", "pin", pin)
                .getAsJsonObject("result");
    }

    private static String line(String sdp, String prefix) {
        for (String l : sdp.split("\r\n")) {
            if (l.startsWith(prefix)) {
                return l;
            }
        }
        return null;
    }

    @Test
    public void joinIsRefusedForAWrongConferencePinOrToken() throws Exception {
        String check = "/api/v3/meet/checkJoin.shtml";
        assertEquals(404, post(check, "{\"joinAccount\":\"9\",\"joinPwd\":\"1234\"}", null, null).get("code").getAsInt());
        assertEquals(403, post(check, "{\"joinAccount\":\"1001\",\"joinPwd\":\"1\"}", null, null).get("code").getAsInt());
        JsonObject ok = post(check, "{\"joinAccount\":\"1001\",\"joinPwd\":\"5678\"}", null, null);
        assertEquals(200, ok.get("code").getAsInt());
        assertEquals("5678", ok.getAsJsonObject("results").get("password").getAsString());
        assertEquals("127.0.0.1:" + server.port(), ok.getAsJsonObject("results").get("mcuHost").getAsString());

        assertEquals(403, post("/api/services/1001/new_session", "{}", "pin", "1").get("http").getAsInt());
        assertEquals("GUEST", session("g", "5678").get("role").getAsString());
        assertEquals("HOST", session("h", "1234").get("role").getAsString());
        assertEquals(403, post("/api/services/1001/lock", "{}", "token", "nope").get("http").getAsInt());
    }

    @Test
    public void answerKeepsTheOffersPayloadsAndUsesItsOwnSsrcs() throws Exception {
        JsonObject me = session("a", "1234");
        String calls = "/api/services/1001/participants/" + me.get("participant_uuid").getAsString() + "/calls";
        JsonObject body = new JsonObject();
        body.addProperty("call_type", "WEBRTC");
        body.addProperty("sdp", String.format(OFFER, "sendrecv"));
        JsonObject res = post(calls, body.toString(), "token", me.get("token").getAsString()).getAsJsonObject("result");
        assertNotNull(res.get("call_uuid"));
        String answer = res.get("sdp").getAsString();

        assertEquals("m=audio 9 UDP/TLS/RTP/SAVPF 111 103 114", line(answer, "m=audio"));
        assertEquals("m=video 9 UDP/TLS/RTP/SAVPF 100 96 110 107", line(answer, "m=video"));
        assertNotNull(line(answer, "a=fmtp:100 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f"));
        assertNotNull(line(answer, "a=setup:active"));
        assertFalse(answer.contains("a=ice-ufrag:offr"));
        assertFalse(answer.contains("a=ssrc:5 ") || answer.contains("a=ssrc:1000 "));
        String[] group = line(answer, "a=ssrc-group:FID").split(" ");
        for (String ssrc : new String[]{group[1], group[2]}) {
            for (String attr : new String[]{"cname:", "msid:", "mslabel:", "label:"}) {
                assertTrue(answer.contains("a=ssrc:" + ssrc + " " + attr));
            }
        }

        body.addProperty("sdp", String.format(OFFER, "sendonly") + "a=content:slides\r\n");
        body.addProperty("present", "send");
        String slides = post(calls, body.toString(), "token", me.get("token").getAsString())
                .getAsJsonObject("result").get("sdp").getAsString();
        String video = slides.substring(slides.indexOf("m=video"));
        assertTrue(video.contains("a=recvonly\r\n"));
        assertTrue(video.contains("a=content:slides\r\n"));
        assertFalse(video.contains("a=ssrc"));
    }

    @Test
    public void aSecondParticipantIsAnnouncedOnTheFirstsEventSocket() throws Exception {
        JsonObject first = session("first", "1234");
        BlockingQueue<JsonObject> events = new LinkedBlockingQueue<>();
        WebSocketClient ws = new WebSocketClient(new URI("ws://127.0.0.1:" + server.port()
                + "/wapi/services/1001/wsevents?token=" + first.get("token").getAsString())) {
            @Override
            public void onOpen(ServerHandshake h) {
            }

            @Override
            public void onMessage(String message) {
                events.add(JsonParser.parseString(message).getAsJsonObject());
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        assertTrue(ws.connectBlocking(5, TimeUnit.SECONDS));
        try {
            JsonObject self = events.poll(5, TimeUnit.SECONDS);
            assertEquals("participant_create", self.get("_eventName").getAsString());
            assertEquals(first.get("participant_uuid").getAsString(), self.getAsJsonObject("data").get("uuid").getAsString());

            JsonObject second = session("second", "5678");
            JsonObject e;
            do {
                e = events.poll(5, TimeUnit.SECONDS);
            } while (e != null && !e.get("_eventName").getAsString().equals("participant_create"));
            assertNotNull(e);
            assertEquals("event", e.get("_command").getAsString());
            JsonObject p = e.getAsJsonObject("data");
            assertEquals(second.get("participant_uuid").getAsString(), p.get("uuid").getAsString());
            assertEquals("second", p.get("display_name").getAsString());
            assertEquals("guest", p.get("role").getAsString());
            assertEquals("NO", p.get("is_muted").getAsString());
        } finally {
            ws.closeBlocking();
        }
    }
}
