// Stand-in for the app's web app server (MainActivity's SERVER_URL): a page at / that calls the
// JS bridge window.android, the version list at POST /api/admin/lgb/version/queryPage and the
// APK files the versions name (placeholder bytes made from the version entry).
// Config: {"versions":[{"type","number","describe","file","size"}], "meeting":{"nickname","channel","password"}}
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers HTTP requests by path in handle, building every reply from the config given at
 * construction. The version query returns the configured versions newest first, keeping those
 * whose type matches the form field or that have no type at all. Each returned version links back
 * to this server's /apk/ paths, which handle serves by searching that same sorted list. A request
 * without a type gets code "0" and an empty list, not an HTTP error.
 */
public class WebAppServer extends Server {
    private final JsonObject config;

    public WebAppServer(int port, JsonObject config) {
        super(port);
        this.config = config;
    }

    private List<JsonObject> versions() {
        List<JsonObject> list = new ArrayList<>();
        if (config.has("versions")) {
            for (JsonElement e : config.getAsJsonArray("versions")) {
                list.add(e.getAsJsonObject());
            }
        }
        list.sort((a, b) -> compareVersions(StandIn.str(b, "number", "0"), StandIn.str(a, "number", "0")));
        return list;
    }

    /** Compares dotted version numbers part by part, as numbers where both parts are numbers. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    @Override
    void handle(Req r) throws IOException {
        if (r.path.equals("/api/admin/lgb/version/queryPage")) {
            String type = r.form().get("type");
            if (type == null || type.isEmpty()) {
                r.reply(200, StandIn.obj("code", "0", "msg", "type is required", "data", new JsonArray()));
                return;
            }
            JsonArray data = new JsonArray();
            for (JsonObject v : versions()) {
                if (type.equals(StandIn.str(v, "type", type))) {
                    data.add(StandIn.obj("number", StandIn.str(v, "number", ""),
                            "interlink", "http://127.0.0.1:" + port() + "/apk/" + StandIn.str(v, "file", ""),
                            "describe", StandIn.str(v, "describe", "")));
                }
            }
            r.reply(200, StandIn.obj("code", "1", "msg", "success", "data", data));
        } else if (r.path.startsWith("/apk/")) {
            for (JsonObject v : versions()) {
                if (r.path.equals("/apk/" + StandIn.str(v, "file", ""))) {
                    r.reply(200, "application/vnd.android.package-archive", apk(v));
                    return;
                }
            }
            r.reply(404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
        } else if (r.path.equals("/") || r.path.equals("/index") || r.path.equals("/my/index")) {
            r.reply(200, "text/html; charset=utf-8", page().getBytes(StandardCharsets.UTF_8));
        } else if (r.path.equals("/detail")) {
            String title = esc(r.query.getOrDefault("title", ""));
            r.reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                    + "</title></head><body><h3>" + title + "</h3></body></html>").getBytes(StandardCharsets.UTF_8));
        } else {
            r.reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Placeholder archive for a version: a text line naming it, padded to the entry's size. */
    private static byte[] apk(JsonObject v) {
        byte[] head = ("placeholder APK " + StandIn.str(v, "file", "") + " version " + StandIn.str(v, "number", "") + "\n")
                .getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[Math.max(head.length, StandIn.num(v, "size", 65536))];
        System.arraycopy(head, 0, data, 0, head.length);
        return data;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String page() {
        JsonObject m = config.has("meeting") ? config.getAsJsonObject("meeting") : new JsonObject();
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>gzwys</title></head><body><h3>gzwys</h3>"
                + "<p>token: <span id=\"t\"></span></p>"
                + "<p><input id=\"tok\" value=\"web-token\"> <button onclick=\"android.getToken(v('tok'));show()\">getToken</button>"
                + " <button onclick=\"show()\">setToken</button> <button onclick=\"android.outLogin();show()\">outLogin</button></p>"
                + "<p><button onclick=\"android.newsDetail(location.origin+'/detail?title=news')\">newsDetail</button>"
                + " <button onclick=\"android.openLive(location.origin+'/detail?title=live')\">openLive</button></p>"
                + "<p><input id=\"nick\" value=\"" + esc(StandIn.str(m, "nickname", "")) + "\">"
                + " <input id=\"chan\" value=\"" + esc(StandIn.str(m, "channel", "")) + "\">"
                + " <input id=\"pwd\" value=\"" + esc(StandIn.str(m, "password", "")) + "\">"
                + " <button onclick=\"android.openCloudMeetingRoom(v('nick'),v('chan'),v('pwd'))\">openCloudMeetingRoom</button></p>"
                + "<script>function v(i){return document.getElementById(i).value}"
                + "function show(){document.getElementById('t').textContent=window.android?android.setToken():''}show()</script>"
                + "</body></html>";
    }
}
