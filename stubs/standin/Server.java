// Stand-in plumbing shared by the stand-in servers: one loopback port per role that takes plain
// HTTP and WebSocket, or the same over TLS (told apart by the first byte), and hands each
// connection to the role's com.sun.net.httpserver server or its Java-WebSocket server.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Subclasses supply handle(), and may override upgrade() and the ws callbacks. start() must run
 * before port(), sockets() or stop(). It binds the front port, starts an HttpServer and a
 * WebSocketServer on ephemeral loopback ports, waits up to ten seconds for the WebSocket server to
 * start, and then accepts front connections on the shared daemon pool. A connection whose first
 * byte is 0x16 is wrapped in TLS with a keytool-made context that is shared by all instances. Its
 * head, read up to the blank line, is forwarded to the WebSocket backend only when upgrade()
 * answers 101, and otherwise to the HTTP backend. Req parses the exchange for handle(), whose
 * exceptions become a 500.
 */
abstract class Server implements StandIn.Role {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final int wanted;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, getClass().getSimpleName());
        t.setDaemon(true);
        return t;
    });
    private ServerSocket front;
    private HttpServer http;
    private WebSocketServer ws;

    Server(int port) {
        wanted = port;
    }

    /** Answers one HTTP request. */
    abstract void handle(Req r) throws IOException;

    /** The HTTP status for a WebSocket upgrade to this resource; 101 lets it through. */
    int upgrade(String resource) {
        return 404;
    }

    void wsOpen(WebSocket conn, String resource) {
    }

    void wsMessage(WebSocket conn, String text) {
    }

    void wsClose(WebSocket conn) {
    }

    @Override
    public void start() throws IOException {
        front = new ServerSocket(wanted, 50, LOOPBACK);
        http = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        http.createContext("/", ex -> {
            try {
                handle(new Req(ex));
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    ex.sendResponseHeaders(500, -1);
                } catch (IOException ignored) {
                }
            } finally {
                ex.close();
            }
        });
        http.setExecutor(pool);
        http.start();
        CountDownLatch bound = new CountDownLatch(1);
        ws = new WebSocketServer(new InetSocketAddress(LOOPBACK, 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                wsOpen(conn, handshake.getResourceDescriptor());
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                wsClose(conn);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                wsMessage(conn, message);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
                bound.countDown();
            }
        };
        ws.setReuseAddr(true);
        ws.setDaemon(true);
        ws.start();
        try {
            bound.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        pool.execute(this::accept);
    }

    /** The open WebSocket connections. */
    java.util.Collection<WebSocket> sockets() {
        return ws.getConnections();
    }

    @Override
    public int port() {
        return front.getLocalPort();
    }

    @Override
    public void stop() {
        try {
            front.close();
            ws.stop(100);
        } catch (IOException | InterruptedException ignored) {
        }
        http.stop(0);
        pool.shutdownNow();
    }

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket s = front.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads the request head, picks the backend and pumps bytes both ways until either side ends. */
    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream raw = c.getInputStream();
            int first = raw.read();
            if (first < 0) {
                return;
            }
            InputStream in;
            OutputStream out;
            if (first == 0x16) {
                SSLSocket ssl = (SSLSocket) tls().getSocketFactory()
                        .createSocket(c, new ByteArrayInputStream(new byte[]{(byte) first}), true);
                ssl.setUseClientMode(false);
                in = ssl.getInputStream();
                out = ssl.getOutputStream();
            } else {
                in = new SequenceInputStream(new ByteArrayInputStream(new byte[]{(byte) first}), raw);
                out = c.getOutputStream();
            }
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            int last4 = 0;
            while (last4 != 0x0d0a0d0a && (b = in.read()) >= 0) {
                head.write(b);
                last4 = (last4 << 8) | b;
            }
            String text = head.toString("ISO-8859-1");
            int backend = http.getAddress().getPort();
            if (text.toLowerCase(Locale.ROOT).contains("upgrade: websocket")) {
                String[] line = text.split(" ", 3);
                int status = line.length > 1 ? upgrade(line[1]) : 400;
                if (status != 101) {
                    out.write(("HTTP/1.1 " + status + " Refused\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    return;
                }
                backend = ws.getPort();
            }
            try (Socket back = new Socket(LOOPBACK, backend)) {
                back.getOutputStream().write(head.toByteArray());
                pool.execute(() -> {
                    pump(in, back);
                    try {
                        back.shutdownOutput();
                    } catch (IOException ignored) {
                    }
                });
                byte[] buf = new byte[16384];
                InputStream bin = back.getInputStream();
                int n;
                while ((n = bin.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    out.flush();
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static void pump(InputStream in, Socket to) {
        try {
            byte[] buf = new byte[16384];
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private static SSLContext tls;

    /** A self-signed key for 127.0.0.1, made once per run with the JDK's keytool. */
    static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            Path dir = Files.createTempDirectory("standin");
            Path ks = dir.resolve("standin.p12");
            char[] pass = "standin".toCharArray();
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", "standin",
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost")
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(ks.toFile())) {
                store.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, pass);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            tls = context;
        }
        return tls;
    }

    /** Query string or form body into a map (last value wins). */
    static Map<String, String> decodeForm(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    /** One HTTP request and its reply. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, String> query;
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            query = decodeForm(ex.getRequestURI().getRawQuery());
            body = ex.getRequestBody().readAllBytes();
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String type() {
            String t = header("Content-Type");
            return t == null ? "" : t.toLowerCase(Locale.ROOT);
        }

        /** The body as a JSON object; empty when the body is not a JSON object. */
        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        /** Form fields from a urlencoded or multipart body, or the members of a JSON body. */
        Map<String, String> form() {
            if (type().startsWith("multipart/")) {
                Map<String, String> map = new HashMap<>();
                parts().forEach((k, v) -> map.put(k, new String(v, StandardCharsets.UTF_8)));
                return map;
            }
            if (type().startsWith("application/x-www-form-urlencoded")) {
                return decodeForm(new String(body, StandardCharsets.UTF_8));
            }
            Map<String, String> map = new HashMap<>();
            JsonObject o = json();
            o.keySet().forEach(k -> map.put(k, StandIn.str(o, k, "")));
            return map;
        }

        /** The parts of a multipart/form-data body by name. */
        Map<String, byte[]> parts() {
            Map<String, byte[]> map = new HashMap<>();
            int at = type().indexOf("boundary=");
            if (at < 0) {
                return map;
            }
            String boundary = "--" + header("Content-Type").substring(at + 9).replace("\"", "").split(";")[0].trim();
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String head = part.substring(0, split);
                int n = head.indexOf("name=\"");
                if (n < 0) {
                    continue;
                }
                String name = head.substring(n + 6, head.indexOf('"', n + 6));
                String data = part.substring(split + 4);
                if (data.endsWith("\r\n")) {
                    data = data.substring(0, data.length() - 2);
                }
                map.put(name, data.getBytes(StandardCharsets.ISO_8859_1));
            }
            return map;
        }

        void reply(int code, JsonElement json) throws IOException {
            reply(code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        void reply(int code, String type, byte[] data) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(data);
                }
            }
        }
    }
}
