// Stand-in for the conference server: the SDK's API server (checkJoin, dot_out_call) and the MCU
// (REST under /api/services/{alias}/, WebSocket events at /wapi/services/{alias}/wsevents) in one.
// Each conference's state is kept in memory and every reply is made from it; no media is mixed or
// sent, and an SDP answer is worked out from the offer.
// Config: {"expires":120, "mcuHost":"host:port" (default this stand-in), "conferences":[{"number",
// "alias","name","hostPin","guestPin","sipkey","companyId","isRecord","isLive","serviceType",
// "simulcast","forbidSimulcast","guestsCanPresent","owner"}]}
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.java_websocket.WebSocket;

import java.io.IOException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.StandIn.bool;
import static standin.StandIn.num;
import static standin.StandIn.obj;
import static standin.StandIn.str;

public class ConferenceServer extends Server {
    private static final Pattern SERVICES = Pattern.compile("/api/services/([^/]+)/(.+)");
    private static final Pattern EVENTS = Pattern.compile("/wapi/services/([^/]+)/wsevents");
    private static final Pattern KEEP = Pattern.compile(
            "a=(mid|extmap|rtcp-mux|rtcp-rsize|rtpmap|fmtp|rtcp-fb|content|sctp-port|sctpmap|max-message-size)(:.*)?");
    /** Requests only a chair may make; a participant may make SELF ones about itself. */
    private static final Set<String> CHAIR = Set.of("lock", "unlock", "muteguests", "unmuteguests", "disconnect",
            "override_layout", "set_presentation_policy", "allow_guest_call", "clearallhand", "live", "unlive",
            "record", "unrecord", "dial");
    private static final Set<String> SELF = Set.of("raisehand", "clearhand", "mute", "overlaytext", "disconnect",
            "changeLocalStatus");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final JsonObject config;
    private final Map<String, Conf> confs = new LinkedHashMap<>();
    private final Map<String, Part> tokens = new ConcurrentHashMap<>();
    private final AtomicLong ssrcs = new AtomicLong(20000);
    /** Set by a registration role started with this one: its login and push paths are served here too. */
    RegistrationServer registration;

    public ConferenceServer(int port, JsonObject config) {
        super(port);
        this.config = config;
        if (config.has("conferences")) {
            for (JsonElement e : config.getAsJsonArray("conferences")) {
                Conf c = new Conf(e.getAsJsonObject());
                confs.put(c.alias, c);
            }
        }
    }

    final class Conf {
        final JsonObject cfg;
        final String alias;
        final String number;
        final String hostPin;
        final String guestPin;
        final String uuid = hex(16);
        final long presSsrc = ssrcs.incrementAndGet();
        final long presRtx = ssrcs.incrementAndGet();
        final Map<String, Part> parts = new LinkedHashMap<>();
        final Map<String, JsonObject> invites = new HashMap<>();
        final Map<String, byte[]> frames = new LinkedHashMap<>();
        final Map<Integer, JsonObject> board = new LinkedHashMap<>();
        boolean locked;
        boolean guestsMuted;
        boolean allowGuestCall = true;
        boolean live;
        boolean record;
        int policy;
        int frameSeq;
        int cmdSeq;
        String hostView = "1:5";
        String guestView = "1:5";
        String focusView;
        List<String> focus = new ArrayList<>();
        Part presenter;
        Part speaker;
        Part boardOwner;
        boolean boardMark;
        boolean boardShare;
        byte[] boardImage;

        Conf(JsonObject cfg) {
            this.cfg = cfg;
            number = str(cfg, "number", "");
            alias = str(cfg, "alias", number);
            hostPin = str(cfg, "hostPin", "");
            guestPin = str(cfg, "guestPin", "");
        }

        /** ConferenceStatus as the client reads it; uuid is who started the whiteboard. */
        JsonObject status() {
            return obj("uuid", boardOwner == null ? "" : boardOwner.uuid, "whiteboard", boardOwner != null,
                    "ismark", boardMark, "allowshare", boardShare, "force_mcu_layout", bool(cfg, "forceMcuLayout", false),
                    "live_status", live, "record_status", record, "locked", locked, "guests_muted", guestsMuted,
                    "allow_guest_call", allowGuestCall, "presentation_policy", policy);
        }

        /** The role a pin gives: "chair", "guest", or null for a wrong pin. */
        String role(String pin) {
            if (!hostPin.isEmpty() && hostPin.equals(pin)) {
                return "chair";
            }
            if (guestPin.equals(pin)) {
                return hostPin.isEmpty() && guestPin.isEmpty() ? "chair" : "guest";
            }
            return null;
        }
    }

    final class Part {
        final Conf conf;
        final String uuid = java.util.UUID.randomUUID().toString();
        final long ssrc = ssrcs.incrementAndGet();
        final long rtx = ssrcs.incrementAndGet();
        final Map<String, Leg> legs = new LinkedHashMap<>();
        final Set<WebSocket> sockets = ConcurrentHashMap.newKeySet();
        String name;
        String overlay;
        String role;
        String token;
        String oldToken;
        String protocol = "webrtc";
        String direction = "in";
        String clayout = "1:5";
        boolean hidden;
        boolean listMode;
        boolean multistream;
        boolean media;
        boolean muted;
        boolean audioOff;
        boolean videoOff;
        boolean audioOnly;
        boolean hardVmute;
        boolean stick;
        boolean waiting;
        long spotlight;
        double hand = -1;
        int rotation;

        Part(Conf conf, String name, String role) {
            this.conf = conf;
            this.name = name;
            this.overlay = name;
            this.role = role;
        }

        String hostOrGuest() {
            return "chair".equals(role) ? "HOST" : "GUEST";
        }

        JsonObject json() {
            JsonObject o = obj("uuid", uuid, "display_name", name, "overlay_text", overlay, "role", role,
                    "is_muted", muted ? "YES" : "NO", "audio_muted", audioOff || muted, "video_muted", videoOff || hardVmute,
                    "audio_only", audioOnly, "rotation", rotation, "is_presenting", conf.presenter == this ? "YES" : "NO",
                    "spotlight", spotlight, "stick", stick, "has_media", media, "protocol", protocol,
                    "call_direction", direction, "service_type", waiting ? "waiting_room" : "conference");
            if (hand >= 0) {
                o.addProperty("hand_time", hand);
            }
            return o;
        }
    }

    static final class Leg {
        final String uuid = java.util.UUID.randomUUID().toString();
        final String kind;
        long audio;
        long video;
        long rtx;
        boolean acked;

        Leg(String kind) {
            this.kind = kind;
        }
    }

    private String mcuHost() {
        return str(config, "mcuHost", "127.0.0.1:" + port());
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static JsonObject ok(Object result) {
        return obj("status", "success", "result", result);
    }

    private static JsonObject failed(String why) {
        return obj("status", "failed", "result", why);
    }

    // ---- HTTP ----

    @Override
    void handle(Req r) throws IOException {
        if (r.path.equals("/api/v3/meet/checkJoin.shtml")) {
            checkJoin(r, false);
        } else if (r.path.endsWith("/meet/dot_out_call.shtml")) {
            checkJoin(r, true);
        } else if (r.path.startsWith("/standin/")) {
            admin(r);
        } else if (registration != null && (r.path.startsWith("/api/v3/app/user/")
                || r.path.startsWith("/api/v3/app/registrations/") || r.path.startsWith("/rest/v1/app1/"))) {
            registration.handle(r);
        } else {
            Matcher m = SERVICES.matcher(r.path);
            Conf c = m.matches() ? confs.get(m.group(1)) : null;
            if (c == null) {
                r.reply(404, failed("conference not found"));
                return;
            }
            synchronized (c) {
                service(r, c, m.group(2).split("/"));
            }
        }
    }

    private Conf find(String account) {
        for (Conf c : confs.values()) {
            if (c.number.equals(account) || c.alias.equals(account)) {
                return c;
            }
        }
        return null;
    }

    /** checkJoin checks the pin; dot_out_call checks an invitation's timestamp and secret key. */
    private void checkJoin(Req r, boolean dotOut) throws IOException {
        JsonObject b = r.json();
        Conf c = find(str(b, "joinAccount", ""));
        if (c == null) {
            r.reply(200, obj("code", 404, "results", "conference not found"));
            return;
        }
        String pin = null;
        synchronized (c) {
            if (dotOut) {
                for (JsonObject i : c.invites.values()) {
                    if (str(i, "time", "").equals(str(b, "timestamp", null)) && str(i, "bsskey", "").equals(str(b, "secret_key", null))) {
                        pin = "chair".equals(str(i, "role", "")) ? c.hostPin : c.guestPin;
                    }
                }
            } else if (c.role(str(b, "joinPwd", "")) != null) {
                pin = str(b, "joinPwd", "");
            }
        }
        if (pin == null) {
            r.reply(200, obj("code", 403, "results", dotOut ? "invalid secret key" : "wrong password"));
            return;
        }
        JsonObject res = obj("mcuHost", mcuHost(), "alias", c.alias, "password", pin, "sipkey", str(c.cfg, "sipkey", c.number),
                "companyId", str(c.cfg, "companyId", "1"), "isRecord", bool(c.cfg, "isRecord", false),
                "isLive", bool(c.cfg, "isLive", false), "conferenceName", str(c.cfg, "name", c.number));
        if (bool(c.cfg, "simulcast", false)) {
            res.addProperty("platForm", "viazijing");
        }
        if (bool(c.cfg, "forbidSimulcast", false)) {
            res.addProperty("forbidSimulcast", 1);
        }
        r.reply(200, obj("code", 200, "results", res));
    }

    private void service(Req r, Conf c, String[] seg) throws IOException {
        String op = seg[0];
        if (seg.length == 1 && op.equals("new_session")) {
            newSession(r, c);
            return;
        }
        String token = r.header("token") != null ? r.header("token") : r.query.get("token");
        Part me = token == null ? null : tokens.get(token);
        if (me == null || me.conf != c) {
            if (op.equals("end_session") && token != null && c.invites.containsKey(token)) {
                JsonObject b = r.json();
                decline(c, c.invites.remove(token), str(b, "nickname", null), str(b, "reason", "refuse"));
                r.reply(200, ok(true));
            } else {
                r.reply(403, failed("Invalid token"));
            }
            return;
        }
        if (seg.length >= 3 && op.equals("participants")) {
            participant(r, c, me, seg);
        } else if (seg.length != 1) {
            r.reply(404, failed("unknown request"));
        } else if (CHAIR.contains(op) && !"chair".equals(me.role)) {
            r.reply(403, failed("only a host may " + op));
        } else {
            conference(r, c, me, op);
        }
    }

    private void newSession(Req r, Conf c) throws IOException {
        JsonObject b = r.json();
        String pin = r.header("pin") == null ? "" : r.header("pin");
        String once = str(b, "token", null);
        JsonObject invite = once == null ? null : c.invites.remove(once);
        String role = invite != null ? str(invite, "role", "guest") : c.role(pin);
        if (role == null) {
            r.reply(403, failed("Invalid PIN"));
            return;
        }
        Part p = new Part(c, str(b, "display_name", "Guest"), role);
        p.hidden = "yes".equals(str(b, "hideme", ""));
        p.listMode = "yes".equals(str(b, "support_participant_list", ""));
        p.waiting = c.locked && "guest".equals(role);
        p.muted = c.guestsMuted && "guest".equals(role);
        p.token = hex(16);
        tokens.put(p.token, p);
        join(p);
        int expires = num(config, "expires", 120);
        boolean streaming = bool(c.cfg, "isLive", false) || bool(c.cfg, "isRecord", false);
        r.reply(200, ok(obj("token", p.token, "participant_uuid", p.uuid, "display_name", p.name, "role", p.hostOrGuest(),
                "owner", str(c.cfg, "owner", ""), "call_type", "video", "service_type", str(c.cfg, "serviceType", "conference"),
                "service_uuid", c.uuid, "conference_name", str(c.cfg, "name", c.number),
                "guests_can_present", bool(c.cfg, "guestsCanPresent", true), "chat_enabled", true, "fecc_enabled", false,
                "rtmp_enabled", streaming, "rtsp_enabled", false, "analytics_enabled", false,
                "allow_1080p", bool(c.cfg, "allow1080p", false), "expires", expires)));
    }

    private void conference(Req r, Conf c, Part me, String op) throws IOException {
        JsonObject b = r.json();
        switch (op) {
            case "service_status":
                r.reply(200, ok(c.status()));
                return;
            case "refresh_session":
                if (me.oldToken != null) {
                    tokens.remove(me.oldToken);
                }
                me.oldToken = me.token;
                me.token = hex(16);
                tokens.put(me.token, me);
                r.reply(200, ok(obj("token", me.token, "role", me.hostOrGuest(), "expires", num(config, "expires", 120))));
                return;
            case "end_session":
                leave(me, null);
                break;
            case "message":
                broadcast(c, "message_received", obj("origin", me.name, "uuid", me.uuid,
                        "type", str(b, "type", "text/plain"), "payload", str(b, "payload", "")), me);
                break;
            case "presentation":
            case "presentation.jpeg":
                presentation(r, c, me, op);
                return;
            case "start_whiteboard":
            case "new_whiteboard_background":
            case "whiteboard.jpeg":
            case "join_whiteboard":
            case "update_whiteboard":
            case "stop_whiteboard":
                whiteboard(r, c, me, op);
                return;
            case "lock":
            case "unlock":
                c.locked = op.equals("lock");
                for (Part p : c.parts.values()) {
                    if (!c.locked && p.waiting) {
                        p.waiting = false;
                        update(p);
                    }
                }
                serviceUpdate(c);
                layouts(c);
                break;
            case "muteguests":
            case "unmuteguests":
                c.guestsMuted = op.equals("muteguests");
                for (Part p : new ArrayList<>(c.parts.values())) {
                    if ("guest".equals(p.role)) {
                        p.muted = c.guestsMuted;
                        update(p);
                    }
                }
                serviceUpdate(c);
                break;
            case "disconnect":
                for (Part p : new ArrayList<>(c.parts.values())) {
                    leave(p, "Conference terminated by the host");
                }
                break;
            case "override_layout":
                if (b.has("layouts")) {
                    for (JsonElement e : b.getAsJsonArray("layouts")) {
                        String audience = str(e.getAsJsonObject(), "audience", "");
                        String layout = str(e.getAsJsonObject(), "layout", "1:5");
                        if (audience.equals("hosts")) {
                            c.hostView = layout;
                        } else {
                            c.guestView = layout;
                        }
                    }
                }
                layouts(c);
                break;
            case "set_presentation_policy":
                c.policy = num(b, "policy", 0);
                serviceUpdate(c);
                break;
            case "allow_guest_call":
                c.allowGuestCall = num(b, "allow", 1) == 1;
                serviceUpdate(c);
                break;
            case "clearallhand":
                for (Part p : c.parts.values()) {
                    if (p.hand >= 0) {
                        p.hand = -1;
                        update(p);
                    }
                }
                break;
            case "live":
            case "unlive":
            case "record":
            case "unrecord":
                boolean liveOp = op.endsWith("live");
                if (!bool(c.cfg, liveOp ? "isLive" : "isRecord", false)) {
                    r.reply(403, failed(op + " is not enabled for this conference"));
                    return;
                }
                if (liveOp) {
                    c.live = op.equals("live");
                } else {
                    c.record = op.equals("record");
                }
                serviceUpdate(c);
                break;
            case "dial":
                dial(r, c);
                return;
            default:
                r.reply(404, failed("unknown request"));
                return;
        }
        r.reply(200, ok(true));
    }

    /** Dial-out: each destination becomes a participant; rtmp ones named anonymous_* start live/record. */
    private void dial(Req r, Conf c) throws IOException {
        Map<String, String> f = r.form();
        JsonObject b = r.json();
        List<String> dests = new ArrayList<>();
        if (b.has("destination") && b.get("destination").isJsonArray()) {
            b.getAsJsonArray("destination").forEach(e -> dests.add(e.getAsString()));
        } else if (f.get("destination") != null && !f.get("destination").isEmpty()) {
            dests.add(f.get("destination"));
        }
        if (dests.isEmpty()) {
            r.reply(400, failed("destination is required"));
            return;
        }
        JsonArray ids = new JsonArray();
        for (String d : dests) {
            String name = f.getOrDefault("remote_display_name", "");
            Part p = new Part(c, name.isEmpty() ? d : name, "chair".equals(f.get("role")) ? "chair" : "guest");
            p.protocol = f.getOrDefault("protocol", "sip");
            p.direction = "out";
            p.media = !p.protocol.equals("rtmp");
            join(p);
            ids.add(p.uuid);
        }
        r.reply(200, ok(ids));
    }

    private void participant(Req r, Conf c, Part me, String[] seg) throws IOException {
        Part target = c.parts.get(seg[1]);
        String action = seg[2];
        if (target == null) {
            r.reply(404, failed("participant not found"));
            return;
        }
        if (action.equals("calls")) {
            if (target != me) {
                r.reply(403, failed("not your participant"));
            } else {
                calls(r, c, me, seg);
            }
            return;
        }
        if (!"chair".equals(me.role) && !(target == me && SELF.contains(action))) {
            r.reply(403, failed("only a host may " + action));
            return;
        }
        JsonObject b = r.json();
        switch (action) {
            case "mute":
            case "unmute":
                boolean was = target.muted;
                target.muted = action.equals("mute");
                if (!target.muted && !was && target.audioOff) {
                    send(target, "unmute_pls", obj("requester", me.name), null);
                }
                update(target);
                break;
            case "hard_vmute":
            case "hard_uvmute":
                target.hardVmute = action.equals("hard_vmute");
                update(target);
                break;
            case "raisehand":
            case "clearhand":
                target.hand = action.equals("raisehand") ? System.currentTimeMillis() / 1000.0 : -1;
                update(target);
                break;
            case "stick":
            case "unstick":
                target.stick = action.equals("stick");
                update(target);
                break;
            case "spotlighton":
            case "spotlightoff":
                target.spotlight = action.equals("spotlighton") ? System.currentTimeMillis() : 0;
                update(target);
                layouts(c);
                break;
            case "unlock":
                target.waiting = false;
                update(target);
                layouts(c);
                break;
            case "overlaytext":
                target.overlay = str(b, "text", target.overlay);
                update(target);
                break;
            case "role":
                String role = str(b, "role", "");
                if (!role.equals("chair") && !role.equals("guest")) {
                    r.reply(400, failed("role must be chair or guest"));
                    return;
                }
                target.role = role;
                update(target);
                break;
            case "disconnect":
                leave(target, target == me ? null : "Disconnected by the host");
                break;
            case "changeLocalStatus":
                target.audioOff = num(b, "local_audio", 0) == 1;
                target.videoOff = num(b, "local_camera", 0) == 1;
                target.audioOnly = num(b, "ismute", 0) == 1;
                target.rotation = num(b, "rotation", 0);
                update(target);
                break;
            default:
                r.reply(404, failed("unknown request"));
                return;
        }
        r.reply(200, ok(true));
    }

    private boolean canPresent(Part p) {
        return "chair".equals(p.role) || (bool(p.conf.cfg, "guestsCanPresent", true) && p.conf.policy == 0);
    }

    /** participants/{me}/calls and calls/{id}/(ack|disconnect|update|clayout|override_clayout). */
    private void calls(Req r, Conf c, Part me, String[] seg) throws IOException {
        JsonObject b = r.json();
        if (seg.length == 3) {
            String present = str(b, "present", "main");
            boolean jpeg = "presentation".equals(str(b, "call_type", ""));
            String sdp = str(b, "sdp", "");
            if ((jpeg || present.equals("send")) && !canPresent(me)) {
                r.reply(403, failed("presentation is not allowed"));
                return;
            }
            if (!jpeg && !sdp.contains("m=")) {
                r.reply(400, failed("an sdp offer is required"));
                return;
            }
            Leg leg = new Leg(jpeg ? "jpeg" : present);
            if (leg.kind.equals("main")) {
                me.legs.values().removeIf(l -> l.kind.equals("main"));
                me.multistream = bool(b, "multistream", false);
                me.clayout = str(b, "clayout", me.clayout);
                leg.audio = ssrcs.incrementAndGet();
                leg.video = ssrcs.incrementAndGet();
                leg.rtx = ssrcs.incrementAndGet();
            } else if (leg.kind.equals("receive")) {
                leg.video = c.presSsrc;
                leg.rtx = c.presRtx;
            }
            me.legs.put(leg.uuid, leg);
            if (jpeg) {
                present(me);
                r.reply(200, ok(obj("call_uuid", leg.uuid)));
            } else {
                r.reply(200, ok(obj("call_uuid", leg.uuid, "sdp", answer(sdp, leg.audio, leg.video, leg.rtx, "mcu" + leg.uuid.substring(0, 8)))));
            }
            return;
        }
        Leg leg = me.legs.get(seg[3]);
        if (leg == null || seg.length < 5) {
            r.reply(404, failed("call not found"));
            return;
        }
        switch (seg[4]) {
            case "ack":
                leg.acked = true;
                if (leg.kind.equals("main")) {
                    me.media = true;
                    update(me);
                    stage(c);
                    layouts(c);
                } else if (leg.kind.equals("send")) {
                    present(me);
                }
                break;
            case "disconnect":
                me.legs.remove(leg.uuid);
                if (leg.kind.equals("main")) {
                    me.media = false;
                    update(me);
                    stage(c);
                    layouts(c);
                } else if ((leg.kind.equals("send") || leg.kind.equals("jpeg")) && c.presenter == me) {
                    stopPresenting(c);
                }
                break;
            case "update":
                String sdp = str(b, "sdp", "");
                if (!sdp.contains("m=")) {
                    r.reply(400, failed("an sdp offer is required"));
                    return;
                }
                r.reply(200, ok(obj("call_uuid", leg.uuid, "sdp", answer(sdp, leg.audio, leg.video, leg.rtx, "mcu" + leg.uuid.substring(0, 8)))));
                return;
            case "clayout":
                me.clayout = str(b, "clayout", me.clayout);
                layout(me);
                break;
            case "override_clayout":
                c.focus = new ArrayList<>();
                c.focusView = null;
                if (bool(b, "ec", false)) {
                    c.focusView = str(b, "layout", null);
                    if (b.has("uuids")) {
                        b.getAsJsonArray("uuids").forEach(e -> c.focus.add(e.getAsString()));
                    }
                }
                layouts(c);
                break;
            default:
                r.reply(404, failed("unknown request"));
                return;
        }
        r.reply(200, ok(true));
    }

    private void present(Part p) {
        Conf c = p.conf;
        if (c.presenter != p) {
            c.presenter = p;
            c.frames.clear();
            broadcast(c, "presentation_start", obj("presenter_uuid", p.uuid, "presenter_name", p.name), null);
            layouts(c);
        }
    }

    private void stopPresenting(Conf c) {
        Part p = c.presenter;
        c.presenter = null;
        c.frames.clear();
        broadcast(c, "presentation_stop", obj("presenter_uuid", p.uuid), null);
        layouts(c);
    }

    /** POST presentation (multipart "frame") stores a still and announces it; GET presentation.jpeg?id= serves it. */
    private void presentation(Req r, Conf c, Part me, String op) throws IOException {
        if (op.equals("presentation.jpeg")) {
            byte[] frame = c.frames.get(r.query.get("id"));
            if (frame == null) {
                r.reply(404, failed("no such frame"));
            } else {
                r.reply(200, "image/jpeg", frame);
            }
            return;
        }
        byte[] frame = r.parts().get("frame");
        if (frame == null) {
            r.reply(400, failed("a frame part is required"));
            return;
        }
        if (!canPresent(me)) {
            r.reply(403, failed("presentation is not allowed"));
            return;
        }
        present(me);
        String id = String.valueOf(++c.frameSeq);
        c.frames.put(id, frame);
        if (c.frames.size() > 8) {
            c.frames.remove(c.frames.keySet().iterator().next());
        }
        for (Part p : c.parts.values()) {
            if (p != me) {
                send(p, "presentation_frame", obj("presenter_uuid", me.uuid), id);
            }
        }
        r.reply(200, ok(obj("id", id)));
    }

    private void whiteboard(Req r, Conf c, Part me, String op) throws IOException {
        boolean mine = me == c.boardOwner || "chair".equals(me.role);
        if (op.equals("start_whiteboard")) {
            Map<String, String> f = r.form();
            c.boardOwner = me;
            c.boardMark = "1".equals(f.get("ismark"));
            c.boardShare = "1".equals(f.get("allowshare"));
            c.boardImage = r.parts().get("frame");
            c.board.clear();
            serviceUpdate(c);
            r.reply(200, ok(true));
            return;
        }
        if (c.boardOwner == null) {
            r.reply(400, failed("no whiteboard is open"));
            return;
        }
        JsonObject b = r.json();
        int cmdid = 0;
        switch (op) {
            case "whiteboard.jpeg":
                if (c.boardImage == null) {
                    r.reply(404, failed("no whiteboard image"));
                } else {
                    r.reply(200, "image/jpeg", c.boardImage);
                }
                return;
            case "join_whiteboard":
                JsonArray list = new JsonArray();
                c.board.forEach((id, payload) -> list.add(obj("cmdid", id, "payload", payload)));
                r.reply(200, ok(list));
                return;
            case "new_whiteboard_background":
                if (!mine) {
                    r.reply(403, failed("not the whiteboard's owner"));
                    return;
                }
                c.boardImage = r.parts().get("frame");
                broadcast(c, "whiteboard_update", obj("op", "reload_background"), me);
                break;
            case "stop_whiteboard":
                if (!mine) {
                    r.reply(403, failed("not the whiteboard's owner"));
                    return;
                }
                stopWhiteboard(c);
                break;
            case "update_whiteboard":
                String what = str(b, "op", "");
                boolean shareOp = what.equals("allowshare") || what.equals("denyshare");
                if (!mine && (shareOp || !c.boardShare)) {
                    r.reply(403, failed("the whiteboard is not shared"));
                    return;
                }
                if (what.equals("add") && b.has("payload")) {
                    cmdid = ++c.cmdSeq;
                    c.board.put(cmdid, b.getAsJsonObject("payload"));
                    broadcast(c, "whiteboard_update", obj("op", "add", "cmdid", cmdid, "payload", b.get("payload")), me);
                } else if (what.equals("delete")) {
                    cmdid = num(b, "cmdid", 0);
                    c.board.remove(cmdid);
                    broadcast(c, "whiteboard_update", obj("op", "delete", "cmdid", cmdid), me);
                } else if (what.equals("clear")) {
                    c.board.clear();
                    broadcast(c, "whiteboard_update", obj("op", "clear"), me);
                } else if (shareOp) {
                    c.boardShare = what.equals("allowshare");
                    serviceUpdate(c);
                } else {
                    r.reply(400, failed("unknown whiteboard op"));
                    return;
                }
                r.reply(200, ok(obj("cmdid", cmdid)));
                return;
            default:
                break;
        }
        r.reply(200, ok(true));
    }

    private void stopWhiteboard(Conf c) {
        c.boardOwner = null;
        c.boardImage = null;
        c.board.clear();
        serviceUpdate(c);
    }

    /** An invitation was refused (end_session with the invitation's token): the conference hears Decline. */
    private void decline(Conf c, JsonObject invite, String nickname, String reason) {
        broadcast(c, "Decline", obj("account", str(invite, "account", ""), "nickname", nickname, "reason", reason), null);
    }

    // ---- participants and events ----

    private void join(Part p) {
        Conf c = p.conf;
        c.parts.put(p.uuid, p);
        if (!p.hidden) {
            broadcast(c, "participant_create", p.json(), p);
        }
        if (p.name.equals("anonymous_living") || p.name.equals("anonymous_recorder")) {
            streaming(p, true);
        }
        if (p.media) {
            stage(c);
            layouts(c);
        }
    }

    private void leave(Part p, String reason) {
        Conf c = p.conf;
        if (reason != null) {
            send(p, "disconnect", obj("reason", reason), null);
        }
        c.parts.remove(p.uuid);
        tokens.remove(p.token == null ? "" : p.token);
        tokens.remove(p.oldToken == null ? "" : p.oldToken);
        for (WebSocket ws : p.sockets) {
            ws.close(1000, reason == null ? "session ended" : reason);
        }
        if (c.presenter == p) {
            stopPresenting(c);
        }
        if (c.boardOwner == p) {
            stopWhiteboard(c);
        }
        if (c.speaker == p) {
            c.speaker = null;
        }
        if (!p.hidden) {
            broadcast(c, "participant_delete", obj("uuid", p.uuid), null);
        }
        if (p.name.equals("anonymous_living") || p.name.equals("anonymous_recorder")) {
            streaming(p, false);
        }
        stage(c);
        layouts(c);
    }

    private void streaming(Part p, boolean on) {
        if (p.name.equals("anonymous_living")) {
            p.conf.live = on;
        } else {
            p.conf.record = on;
        }
        serviceUpdate(p.conf);
    }

    private void update(Part p) {
        for (Part q : p.conf.parts.values()) {
            if (!p.hidden || q == p) {
                send(q, "participant_update", p.json(), null);
            }
        }
    }

    private void serviceUpdate(Conf c) {
        broadcast(c, "service_update", c.status(), null);
    }

    private JsonArray stageOf(Conf c) {
        List<Part> list = new ArrayList<>();
        if (c.speaker != null) {
            list.add(c.speaker);
        }
        for (Part p : c.parts.values()) {
            if (p.media && !p.hidden && p != c.speaker) {
                list.add(p);
            }
        }
        JsonArray a = new JsonArray();
        for (int i = 0; i < list.size(); i++) {
            a.add(obj("participant_uuid", list.get(i).uuid, "stage_index", i, "vad", list.get(i) == c.speaker ? 100 : 0));
        }
        return a;
    }

    private void stage(Conf c) {
        broadcast(c, "stage", stageOf(c), null);
    }

    private static int slots(String clayout) {
        try {
            String[] ab = clayout.split(":");
            return Integer.parseInt(ab[0]) + Integer.parseInt(ab[1]);
        } catch (RuntimeException e) {
            return 6;
        }
    }

    /** The streams one receiver gets: focused uuids, then spotlit, then the rest in join order. */
    JsonObject layoutFor(Part r) {
        Conf c = r.conf;
        List<Part> order = new ArrayList<>();
        for (String u : c.focus) {
            if (c.parts.containsKey(u)) {
                order.add(c.parts.get(u));
            }
        }
        List<Part> rest = new ArrayList<>(c.parts.values());
        rest.sort(Comparator.comparingLong(p -> p.spotlight == 0 ? Long.MAX_VALUE : p.spotlight));
        for (Part p : rest) {
            if (!order.contains(p)) {
                order.add(p);
            }
        }
        order.removeIf(p -> p == r || !p.media || p.hidden || p.waiting);
        JsonArray uuids = new JsonArray();
        JsonArray list = new JsonArray();
        JsonObject rtx = new JsonObject();
        for (Part p : order.subList(0, Math.min(order.size(), slots(r.clayout)))) {
            uuids.add(p.uuid);
            list.add(p.ssrc);
            rtx.addProperty(String.valueOf(p.ssrc), p.rtx);
        }
        JsonObject o = obj("participants", uuids, "ssrcs", list, "rtx_ssrcs_map", rtx,
                "view", c.focusView != null ? c.focusView : r.clayout, "host_view", c.hostView, "guest_view", c.guestView,
                "enable_overlay", true, "quality", uuids.size() <= 4 ? "high" : "medium", "ignore", false,
                "time", System.currentTimeMillis());
        Part pr = c.presenter;
        if (pr != null && pr != r && pr.legs.values().stream().anyMatch(l -> l.kind.equals("send") && l.acked)) {
            o.add("presentation", obj("uuid", pr.uuid, "ssrc", c.presSsrc, "rtxSsrc", c.presRtx));
        }
        return o;
    }

    /** Layouts go to participants whose main call asked for multistream, once it is acked. */
    private void layout(Part p) {
        if (p.multistream && p.legs.values().stream().anyMatch(l -> l.kind.equals("main") && l.acked)) {
            send(p, "layout", layoutFor(p), null);
        }
    }

    private void layouts(Conf c) {
        c.parts.values().forEach(this::layout);
    }

    private static String frame(String name, JsonElement data, String id) {
        JsonObject o = obj("_command", "event", "_eventName", name, "_eventId", id, "data", data);
        return o.toString();
    }

    private static void send(WebSocket ws, String name, JsonElement data, String id) {
        try {
            ws.send(frame(name, data, id));
        } catch (RuntimeException ignored) {
        }
    }

    private static void send(Part p, String name, JsonElement data, String id) {
        for (WebSocket ws : p.sockets) {
            send(ws, name, data, id);
        }
    }

    private static void broadcast(Conf c, String name, JsonElement data, Part except) {
        for (Part p : c.parts.values()) {
            if (p != except) {
                send(p, name, data, null);
            }
        }
    }

    // ---- WebSocket ----

    private Part socketOwner(String resource) {
        URI u = URI.create(resource);
        Matcher m = EVENTS.matcher(u.getPath());
        Part p = m.matches() ? tokens.get(decodeForm(u.getRawQuery()).getOrDefault("token", "")) : null;
        return p != null && p.conf.alias.equals(m.group(1)) ? p : null;
    }

    @Override
    int upgrade(String resource) {
        return socketOwner(resource) != null ? 101 : 403;
    }

    /** A new event socket first gets the participants, the presentation and the stage. */
    @Override
    void wsOpen(WebSocket ws, String resource) {
        Part me = socketOwner(resource);
        if (me == null) {
            ws.close(1008, "Invalid token");
            return;
        }
        Conf c = me.conf;
        synchronized (c) {
            ws.setAttachment(me);
            me.sockets.add(ws);
            JsonArray all = new JsonArray();
            for (Part p : c.parts.values()) {
                if (!p.hidden || p == me) {
                    all.add(p.json());
                }
            }
            if (me.listMode) {
                send(ws, "participant_list", all, null);
            } else {
                all.forEach(p -> send(ws, "participant_create", p, null));
            }
            if (c.presenter != null) {
                send(ws, "presentation_start", obj("presenter_uuid", c.presenter.uuid, "presenter_name", c.presenter.name), null);
                if (!c.frames.isEmpty() && c.presenter != me) {
                    send(ws, "presentation_frame", obj("presenter_uuid", c.presenter.uuid), String.valueOf(c.frameSeq));
                }
            }
            send(ws, "stage", stageOf(c), null);
            layout(me);
        }
    }

    @Override
    void wsClose(WebSocket ws) {
        Part p = ws.getAttachment();
        if (p != null) {
            p.sockets.remove(ws);
        }
    }

    // ---- SDP ----

    /**
     * The answer to an offer: each media section echoed with the offer's payload numbers and
     * codec lines, the answering direction, a=setup:active, this side's ICE credentials and
     * fingerprint, and this side's SSRCs (with an RTX group for video) where it sends.
     */
    static String answer(String offer, long audio, long video, long rtx, String label) {
        List<String> session = new ArrayList<>();
        List<List<String>> sections = new ArrayList<>();
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                sections.add(new ArrayList<>());
            }
            (sections.isEmpty() ? session : sections.get(sections.size() - 1)).add(line);
        }
        String ufrag = hex(4);
        String pwd = hex(12);
        // The fingerprint is built from 32 random bytes, not from the SHA-256 of a DTLS
        // certificate as a real WebRTC endpoint sends it, so no DTLS handshake can match it.
        StringBuilder fp = new StringBuilder();
        for (String pair : hex(32).toUpperCase().split("(?<=\\G..)")) {
            fp.append(fp.length() == 0 ? "" : ":").append(pair);
        }
        StringBuilder s = new StringBuilder("v=0\r\no=- " + System.currentTimeMillis() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String line : session) {
            if (line.startsWith("a=group:")) {
                s.append(line).append("\r\n");
            }
        }
        s.append("a=msid-semantic: WMS ").append(label).append("\r\n");
        for (List<String> sec : sections) {
            String[] m = sec.get(0).split(" ", 4);
            String kind = m[0].substring(2);
            boolean rejected = m.length > 1 && m[1].equals("0");
            String dir = "sendrecv";
            for (String l : sec) {
                if (l.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                    dir = l.substring(2);
                }
            }
            dir = rejected ? "inactive" : dir.equals("sendonly") ? "recvonly" : dir.equals("recvonly") ? "sendonly" : dir;
            s.append("m=").append(kind).append(rejected ? " 0 " : " 9 ").append(m.length > 2 ? m[2] : "UDP/TLS/RTP/SAVPF")
                    .append(m.length > 3 ? " " + m[3] : "").append("\r\nc=IN IP4 127.0.0.1\r\n");
            if (!rejected) {
                s.append("a=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd)
                        .append("\r\na=fingerprint:sha-256 ").append(fp).append("\r\na=setup:active\r\n");
            }
            for (String l : sec) {
                if (KEEP.matcher(l).matches()) {
                    s.append(l).append("\r\n");
                }
            }
            s.append("a=").append(dir).append("\r\n");
            if (!rejected) {
                // The one candidate is loopback at port 9 in this stub, where a real server offers
                // an address and port that it receives media on.
                s.append("a=candidate:1 1 udp 2130706431 127.0.0.1 9 typ host\r\n");
            }
            long ssrc = kind.equals("audio") ? audio : kind.equals("video") ? video : 0;
            if (ssrc != 0 && (dir.equals("sendrecv") || dir.equals("sendonly"))) {
                boolean withRtx = kind.equals("video") && rtx != 0
                        && sec.stream().anyMatch(l -> l.startsWith("a=rtpmap:") && l.contains(" rtx/"));
                if (withRtx) {
                    s.append("a=ssrc-group:FID ").append(ssrc).append(' ').append(rtx).append("\r\n");
                }
                for (long x : withRtx ? new long[]{ssrc, rtx} : new long[]{ssrc}) {
                    s.append("a=ssrc:").append(x).append(" cname:").append(label).append("\r\n")
                            .append("a=ssrc:").append(x).append(" msid:").append(label).append(' ').append(label).append('-').append(kind).append("\r\n")
                            .append("a=ssrc:").append(x).append(" mslabel:").append(label).append("\r\n")
                            .append("a=ssrc:").append(x).append(" label:").append(label).append('-').append(kind).append("\r\n");
                }
            }
        }
        return s.toString();
    }

    // ---- control surface for tests and the start (also at /standin/...) ----

    /** Makes an invitation to a conference; dot_out_call and new_session accept what it returns. */
    public JsonObject invite(String alias, String account) {
        Conf c = confs.get(alias);
        if (c == null) {
            return null;
        }
        synchronized (c) {
            JsonObject i = obj("token", hex(16), "time", String.valueOf(System.currentTimeMillis()), "bsskey", hex(8),
                    "role", "guest", "account", account);
            c.invites.put(str(i, "token", ""), i);
            return i;
        }
    }

    /** Refuses an invitation by its token, as reject_listen does; false when there is none. */
    public boolean decline(String alias, String token, String account, String reason) {
        Conf c = confs.get(alias);
        if (c == null) {
            return false;
        }
        synchronized (c) {
            JsonObject invite = c.invites.remove(token);
            if (invite != null) {
                decline(c, invite, account, reason);
            }
            return invite != null;
        }
    }

    /** A participant on the server's side (a room system) joins with media; returns its uuid. */
    public String join(String alias, String name, boolean host) {
        Conf c = confs.get(alias);
        synchronized (c) {
            Part p = new Part(c, name, host ? "chair" : "guest");
            p.protocol = "sip";
            p.media = true;
            join(p);
            return p.uuid;
        }
    }

    public void leave(String alias, String uuid) {
        Conf c = confs.get(alias);
        synchronized (c) {
            if (c.parts.containsKey(uuid)) {
                leave(c.parts.get(uuid), null);
            }
        }
    }

    /** The participant is speaking: it goes first on the stage. */
    public void speak(String alias, String uuid) {
        Conf c = confs.get(alias);
        synchronized (c) {
            c.speaker = c.parts.get(uuid);
            stage(c);
        }
    }

    /** A subtitle line for everyone in the conference (the "message" event). */
    public void subtitle(String alias, String text) {
        emit(alias, "message", obj("type", "text/plain", "payload", text));
    }

    /** Any event to everyone in the conference. */
    public void emit(String alias, String event, JsonElement data) {
        Conf c = confs.get(alias);
        synchronized (c) {
            broadcast(c, event, data, null);
        }
    }

    /** The conference's participants as the events show them (hidden ones included). */
    public JsonArray participants(String alias) {
        Conf c = confs.get(alias);
        JsonArray a = new JsonArray();
        synchronized (c) {
            c.parts.values().forEach(p -> a.add(p.json()));
        }
        return a;
    }

    public JsonObject status(String alias) {
        Conf c = confs.get(alias);
        synchronized (c) {
            return c.status();
        }
    }

    private void admin(Req r) throws IOException {
        Map<String, String> q = new HashMap<>(r.query);
        q.putAll(r.form());
        String alias = q.getOrDefault("conference", "");
        if (!confs.containsKey(alias)) {
            r.reply(404, failed("conference not found"));
            return;
        }
        JsonElement result;
        switch (r.path) {
            case "/standin/join":
                result = obj("uuid", join(alias, q.getOrDefault("name", "Room"), "1".equals(q.get("host"))));
                break;
            case "/standin/leave":
                leave(alias, q.getOrDefault("uuid", ""));
                result = obj();
                break;
            case "/standin/speak":
                speak(alias, q.getOrDefault("uuid", ""));
                result = obj();
                break;
            case "/standin/subtitle":
                subtitle(alias, q.getOrDefault("text", ""));
                result = obj();
                break;
            case "/standin/participants":
                result = participants(alias);
                break;
            default:
                r.reply(404, failed("unknown request"));
                return;
        }
        r.reply(200, ok(result));
    }
}
