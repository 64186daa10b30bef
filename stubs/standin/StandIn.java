// Stand-in program for the servers the app and the SDK talk to (web app server, conference server,
// registration server, SIP registrar and peer): starts each role named on the command line on its
// own loopback port.
// Usage: standin.StandIn [config=stubs/standin/standin.json] webapp=8082 conference=8143 registration=8090 sip=5070
// A port of 0 picks a free one. To add a role, put one line in ROLES and write its class.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public final class StandIn {

    /** One server role: constructed with a port (0 = ephemeral), then started. */
    public interface Role {
        void start() throws IOException;

        int port();

        void stop();
    }

    interface Factory {
        Role create(int port, JsonObject config, Map<String, Role> started);
    }

    /** The roles by name, started in this order; a factory may use the roles started before it. */
    static final Map<String, Factory> ROLES = new LinkedHashMap<>();

    static {
        ROLES.put("webapp", (port, cfg, started) -> new WebAppServer(port, cfg));
        ROLES.put("conference", (port, cfg, started) -> new ConferenceServer(port, cfg));
        ROLES.put("registration", (port, cfg, started) ->
                new RegistrationServer(port, cfg, (ConferenceServer) started.get("conference")));
        ROLES.put("mt130", (port, cfg, started) -> new MT130Box(port, cfg));
        ROLES.put("sip", (port, cfg, started) -> {
            Map<String, String> users = new LinkedHashMap<>();
            if (cfg.has("users")) {
                cfg.getAsJsonObject("users").entrySet().forEach(u -> users.put(u.getKey(), u.getValue().getAsString()));
            }
            return new SipPeer(port, users, str(cfg, "keystore", null), str(cfg, "keystorePassword", null));
        });
    }

    public static final String DEFAULT_CONFIG = "stubs/standin/standin.json";

    private StandIn() {
    }

    /** Reads a config file: one object per role name. */
    public static JsonObject config(String path) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** Starts the roles given as name=port, in ROLES order; returns them by name. */
    public static Map<String, Role> start(JsonObject config, Map<String, Integer> ports) throws IOException {
        Map<String, Role> started = new LinkedHashMap<>();
        for (Map.Entry<String, Factory> e : ROLES.entrySet()) {
            Integer port = ports.get(e.getKey());
            if (port == null) {
                continue;
            }
            JsonObject cfg = config.has(e.getKey()) ? config.getAsJsonObject(e.getKey()) : new JsonObject();
            Role role = e.getValue().create(port, cfg, started);
            role.start();
            started.put(e.getKey(), role);
        }
        return started;
    }

    public static void main(String[] args) throws Exception {
        String configPath = DEFAULT_CONFIG;
        Map<String, Integer> ports = new LinkedHashMap<>();
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            if (kv.length != 2) {
                throw new IllegalArgumentException("expected name=value: " + arg);
            }
            if (kv[0].equals("config")) {
                configPath = kv[1];
            } else if (ROLES.containsKey(kv[0])) {
                ports.put(kv[0], Integer.parseInt(kv[1]));
            } else {
                throw new IllegalArgumentException("unknown role " + kv[0] + ", known: " + ROLES.keySet());
            }
        }
        Map<String, Role> started = start(config(configPath), ports);
        List<Role> roles = new ArrayList<>(started.values());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> roles.forEach(Role::stop)));
        started.forEach((name, role) -> System.out.println("standin " + name + " 127.0.0.1:" + role.port()));
        new CountDownLatch(1).await();
    }

    /** A JSON object from name/value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                o.add((String) kv[i], json(kv[i + 1]));
            }
        }
        return o;
    }

    static JsonElement json(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        } else if (v instanceof JsonElement) {
            return (JsonElement) v;
        } else if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        } else if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        } else if (v instanceof Iterable) {
            JsonArray a = new JsonArray();
            for (Object o : (Iterable<?>) v) {
                a.add(json(o));
            }
            return a;
        }
        return new JsonPrimitive(v.toString());
    }

    /** A string member, or def when absent or null. */
    static String str(JsonObject o, String name, String def) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? def : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean bool(JsonObject o, String name, boolean def) {
        JsonElement e = o == null ? null : o.get(name);
        if (e == null || e.isJsonNull()) {
            return def;
        }
        String s = e.getAsString();
        return s.equals("true") || s.equals("1") || s.equals("yes");
    }

    static int num(JsonObject o, String name, int def) {
        try {
            return Integer.parseInt(str(o, name, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
