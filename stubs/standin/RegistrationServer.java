// Stand-in for the registration (push) server that VCService logs in to: verify_user login, the
// long-poll sessions/{sid}/data/ and reject_listen/logout of one platform, the WebSocket with its
// MD5 auth message of the other, and the pushes that announce or cancel an incoming call.
// The control surface (ring/cancel/kick, also at /standin/...) is the stand-in's own. With a
// conference role, that role's port serves the login and push paths too (one platform logs in at
// the API server).
// Config: {"users":[{"account","password","trueName"}], "devices":{"<devid>":"<secret>"},
// "platform":"zjcloud", "mcuHost":"host:port" (default the conference role)}
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.StandIn.num;
import static standin.StandIn.obj;
import static standin.StandIn.str;

public class RegistrationServer extends Server {
    private static final Pattern POLL = Pattern.compile("/rest/v1/app1/manager/sessions/([^/]+)/data/");

    private final JsonObject config;
    private final ConferenceServer conference;
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> ringing = new ConcurrentHashMap<>();

    private static final class Session {
        final String id = ConferenceServer.hex(16);
        final String account;
        final LinkedBlockingQueue<JsonObject> queue = new LinkedBlockingQueue<>();

        Session(String account) {
            this.account = account;
        }
    }

    /** conference may be null; then invitations are not checked by any conference. */
    public RegistrationServer(int port, JsonObject config, ConferenceServer conference) {
        super(port);
        this.config = config;
        this.conference = conference;
        if (conference != null) {
            conference.registration = this;
        }
        if (config.has("users")) {
            for (JsonElement e : config.getAsJsonArray("users")) {
                users.put(str(e.getAsJsonObject(), "account", ""), e.getAsJsonObject());
            }
        }
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject result(int code, Object results) {
        return obj("code", code, "results", results);
    }

    @Override
    void handle(Req r) throws IOException {
        Matcher poll = POLL.matcher(r.path);
        switch (r.path) {
            case "/api/v3/app/user/login/verify_user.shtml":
                login(r);
                return;
            case "/api/v3/app/registrations/reject_listen":
            case "/api/v3/app/user/logout":
                Session s = sessions.get(String.valueOf(r.header("sessionId")));
                if (s == null) {
                    r.reply(403, result(403, "not logged in"));
                    return;
                }
                if (r.path.endsWith("logout")) {
                    sessions.remove(s.id);
                } else {
                    JsonObject call = ringing.remove(s.account);
                    if (call != null && conference != null) {
                        conference.decline(str(call, "conference_alias", ""), str(call, "token", ""), s.account,
                                str(r.json(), "reason", "2"));
                    }
                }
                r.reply(200, result(200, "ok"));
                return;
            case "/standin/ring":
            case "/standin/cancel":
            case "/standin/kick":
                admin(r);
                return;
            default:
                if (poll.matches()) {
                    poll(r, poll.group(1));
                } else {
                    r.reply(404, result(404, "not found"));
                }
        }
    }

    private void login(Req r) throws IOException {
        JsonObject b = r.json();
        String account = str(b, "account", "");
        JsonObject user = users.get(account);
        if (user == null || !str(user, "password", "").equals(str(b, "pwd", null))) {
            r.reply(200, result(401, "wrong account or password"));
            return;
        }
        Session s = new Session(account);
        sessions.put(s.id, s);
        String here = "127.0.0.1:" + port();
        String mcu = str(config, "mcuHost", conference != null ? "127.0.0.1:" + conference.port() : here);
        r.reply(200, result(200, obj("session_id", s.id, "userName", account, "trueName", str(user, "trueName", account),
                "platform", str(config, "platform", "zjcloud"), "mcuHost", mcu, "mcuHostVia", mcu,
                "reqisterHost", here, "reqisterHostVia", here)));
    }

    /** Long poll: holds the request up to block_secs for pushes; "{}" when none came. */
    private void poll(Req r, String sid) throws IOException {
        Session s = sessions.get(sid);
        if (s == null) {
            r.reply(404, result(404, "no such session"));
            return;
        }
        if (config.has("devices")) {
            String devid = String.valueOf(r.header("devid"));
            String secret = str(config.getAsJsonObject("devices"), devid, null);
            String expected = md5(devid + "," + secret + "," + r.header("randdtm") + "," + r.path);
            if (secret == null || !expected.equals(r.header("md5token"))) {
                r.reply(403, result(403, "bad device signature"));
                return;
            }
        }
        List<JsonObject> got = new ArrayList<>();
        try {
            JsonObject first = s.queue.poll(Math.min(num(r.json(), "block_secs", 10), 30), TimeUnit.SECONDS);
            if (first != null) {
                got.add(first);
                s.queue.drainTo(got);
            }
        } catch (InterruptedException ignored) {
        }
        JsonArray all = new JsonArray();
        got.forEach(all::add);
        r.reply(200, got.size() == 1 ? got.get(0) : got.isEmpty() ? new JsonObject() : all);
    }

    @Override
    int upgrade(String resource) {
        return 101;
    }

    /** {"action":"auth","username","hash","password":md5(password+"__"+hash)} */
    @Override
    void wsMessage(WebSocket ws, String text) {
        JsonObject m;
        try {
            m = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        if (!"auth".equals(str(m, "action", ""))) {
            return;
        }
        String account = str(m, "username", "");
        JsonObject user = users.get(account);
        boolean ok = user != null
                && md5(str(user, "password", "") + "__" + str(m, "hash", "")).equals(str(m, "password", ""));
        ws.send(obj("_eventName", "authentication", "code", ok ? 200 : 401).toString());
        if (ok) {
            ws.setAttachment(account);
        } else {
            ws.close(1008, "authentication failed");
        }
    }

    /** Sends to every authenticated socket and queues for every session of the account; returns how many got it. */
    private int push(String account, JsonObject socketMessage, JsonObject pollMessage) {
        int n = 0;
        for (WebSocket ws : sockets()) {
            if (socketMessage != null && account.equals(ws.getAttachment())) {
                ws.send(socketMessage.toString());
                n++;
            }
        }
        for (Session s : sessions.values()) {
            if (s.account.equals(account)) {
                s.queue.add(pollMessage);
                n++;
            }
        }
        return n;
    }

    // ---- control surface ----

    /**
     * Rings a user: an incoming call to the conference alias from caller. With a conference role the
     * call carries an invitation it accepts (dot_out_call with time/bsskey, reject via end_session
     * with the token). Returns the call as pushed.
     */
    public JsonObject ring(String account, String alias, String caller) {
        JsonObject invite = conference != null ? conference.invite(alias, account) : null;
        JsonObject call = obj("conference_alias", alias, "remote_alias", alias, "remote_display_name", caller,
                "service_type", "conference", "owner", "",
                "token", invite != null ? str(invite, "token", "") : ConferenceServer.hex(16),
                "time", invite != null ? str(invite, "time", "") : String.valueOf(System.currentTimeMillis()),
                "bsskey", invite != null ? str(invite, "bsskey", "") : ConferenceServer.hex(8),
                "platform", str(config, "platform", "zjcloud"));
        ringing.put(account, call);
        push(account, obj("_command", "event", "_eventName", "incoming", "platform", str(call, "platform", ""), "data", call),
                obj("cmdid", "webrtc_terminal_incoming", "results", call));
        return call;
    }

    /** The caller gave up: the ringing call is withdrawn. Returns false when nothing was ringing. */
    public boolean cancel(String account) {
        JsonObject call = ringing.remove(account);
        if (call == null) {
            return false;
        }
        push(account, obj("_command", "event", "_eventName", "incoming_cancelled", "platform", str(call, "platform", ""), "data", call),
                obj("cmdid", "webrtc_terminal_incoming_cancelled", "results", call));
        return true;
    }

    /** Tells the account's long-poll sessions to log out (logout_now). */
    public int kick(String account) {
        return push(account, null, obj("cmdid", "logout_now"));
    }

    /** Whether the account has an authenticated socket or a login session. */
    public boolean online(String account) {
        return sockets().stream().anyMatch(ws -> account.equals(ws.getAttachment()))
                || sessions.values().stream().anyMatch(s -> s.account.equals(account));
    }

    private void admin(Req r) throws IOException {
        String account = r.query.getOrDefault("account", "");
        switch (r.path) {
            case "/standin/ring":
                r.reply(200, result(200, ring(account, r.query.getOrDefault("conference", ""), r.query.getOrDefault("caller", "Caller"))));
                break;
            case "/standin/cancel":
                r.reply(200, result(200, cancel(account)));
                break;
            default:
                r.reply(200, result(200, kick(account)));
                break;
        }
    }
}
