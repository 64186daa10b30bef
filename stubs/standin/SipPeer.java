/*
 * Stand-in for the SIP server and far end the SDK's SIP calls reach (a registrar and a video
 * endpoint), on JAIN-SIP RI, listening on 127.0.0.1 over UDP and TCP on port(), and TLS on
 * tlsPort() when given a keystore. The registrar checks each REGISTER's digest against the
 * configured users' passwords and keeps their contacts. The user agent answers an INVITE or
 * re-INVITE with SDP computed from the offer, places calls to a registered user, hangs up, and
 * sends and takes INFO. No media flows. What it takes and sends is queued in events as
 * "METHOD\nbody" (requests taken) or "code METHOD\nbody" (answers to its own requests).
 * A call to a configured user who is not registered gets 480. As the BFCP floor control server of
 * its calls (RFC 4582 over UDP, RFC 8855) it grants each floor request at once.
 */
package standin;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import gov.nist.javax.sip.clientauthutils.DigestServerAuthenticationHelper;

public class SipPeer implements SipListener, StandIn.Role {
    private static final String IP = "127.0.0.1";
    private static final String REALM = "standin";

    /** What the peer took and what its own requests got, in order. */
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private final Map<String, String> users;
    private final String keystore;
    private final String keystorePassword;
    private int port;
    private int tlsPort;
    private SipStackImpl stack;
    private SipProvider provider;
    private AddressFactory addresses;
    private HeaderFactory headers;
    private MessageFactory messages;
    private DigestServerAuthenticationHelper digest;
    private final Map<String, URI> contacts = new ConcurrentHashMap<>();
    private Dialog dialog;
    private long sdpVersion = 1;
    private DatagramSocket floors;
    private int floorRequests;
    private int floorId;

    /** users: user name to password; port 0 takes a free one. */
    public SipPeer(int port, Map<String, String> users) {
        this(port, users, null, null);
    }

    /** With a PKCS12 keystore it also listens over TLS. */
    public SipPeer(int port, Map<String, String> users, String keystore, String keystorePassword) {
        this.port = port;
        this.users = users;
        this.keystore = keystore;
        this.keystorePassword = keystorePassword;
    }

    @Override
    public void start() throws IOException {
        try {
            startStack();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        floors = new DatagramSocket(0, InetAddress.getByName(IP));
        Thread t = new Thread(this::serveFloors, "standin BFCP");
        t.setDaemon(true);
        t.start();
    }

    private void startStack() throws Exception {
        // a given port also gives the TLS port, the next one
        tlsPort = port == 0 ? 0 : port + 1;
        if (port == 0)
            port = freePort();
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", "standin-sip-" + port);
        // one thread takes the UDP messages in the order they came: by default each gets a thread of its
        // own, and an ACK could then be handled after the re-INVITE sent right behind it
        p.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
        if (keystore != null) {
            p.setProperty("javax.net.ssl.keyStore", keystore);
            p.setProperty("javax.net.ssl.keyStorePassword", keystorePassword);
            p.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
            p.setProperty("gov.nist.javax.sip.TLS_CLIENT_AUTH_TYPE", "Disabled");
        }
        SSLParameters tls = SSLContext.getDefault().getDefaultSSLParameters();
        p.setProperty("gov.nist.javax.sip.TLS_CLIENT_PROTOCOLS", String.join(",", tls.getProtocols()));
        p.setProperty("gov.nist.javax.sip.ENABLED_CIPHER_SUITES", String.join(",", tls.getCipherSuites()));
        stack = new SipStackImpl(p);
        addresses = new AddressFactoryImpl();
        headers = new HeaderFactoryImpl();
        messages = new MessageFactoryImpl();
        digest = new DigestServerAuthenticationHelper();
        provider = stack.createSipProvider(stack.createListeningPoint(IP, port, ListeningPoint.UDP));
        provider.addListeningPoint(stack.createListeningPoint(IP, port, ListeningPoint.TCP));
        if (keystore != null) {
            if (tlsPort == 0)
                tlsPort = freePort();
            provider.addListeningPoint(stack.createListeningPoint(IP, tlsPort, ListeningPoint.TLS));
        }
        provider.addSipListener(this);
        stack.start();
    }

    @Override
    public int port() {
        return port;
    }

    public int tlsPort() {
        return tlsPort;
    }

    @Override
    public void stop() {
        if (stack != null)
            stack.stop();
        if (floors != null)
            floors.close();
    }

    /** Calls a registered user (or a SIP URI) with an audio and video offer. */
    public synchronized void call(String userOrUri) throws Exception {
        URI target = contacts.containsKey(userOrUri) ? contacts.get(userOrUri) : addresses.createURI(userOrUri);
        Address to = addresses.createAddress(target);
        Address from = addresses.createAddress("sip:peer@" + IP + ":" + port);
        from.setDisplayName("对端");
        String transport = target.toString().startsWith("sips:") ? "tls"
                : target.toString().contains("transport=tcp") ? "tcp" : "udp";
        ArrayList<ViaHeader> vias = new ArrayList<>();
        vias.add(headers.createViaHeader(IP, transport.equals("tls") ? tlsPort : port, transport, null));
        Request invite = messages.createRequest(target, Request.INVITE, provider.getNewCallId(),
                headers.createCSeqHeader(1L, Request.INVITE), headers.createFromHeader(from, tag()),
                headers.createToHeader(to, null), vias, headers.createMaxForwardsHeader(70));
        invite.addHeader(contact(transport));
        invite.setContent(offer(), headers.createContentTypeHeader("application", "sdp"));
        ClientTransaction ct = provider.getNewClientTransaction(invite);
        dialog = ct.getDialog();
        ct.sendRequest();
    }

    /** Hangs up the current call. */
    public synchronized void bye() throws Exception {
        sendInDialog(Request.BYE, null);
    }

    /** Sends an INFO with a media-control body in the current call. */
    public synchronized void sendInfo(String xml) throws Exception {
        sendInDialog(Request.INFO, xml);
    }

    private void sendInDialog(String method, String xml) throws Exception {
        Request req = dialog.createRequest(method);
        if (xml != null)
            req.setContent(xml, headers.createContentTypeHeader("application", "media_control+xml"));
        dialog.sendRequest(provider.getNewClientTransaction(req));
    }

    @Override
    public synchronized void processRequest(RequestEvent evt) {
        Request req = evt.getRequest();
        String method = req.getMethod();
        try {
            events.add(method + "\n" + body(req));
            if (method.equals(Request.ACK))
                return;
            ServerTransaction st = evt.getServerTransaction();
            if (st == null)
                st = provider.getNewServerTransaction(req);
            Response r;
            switch (method) {
                case Request.REGISTER:
                    r = register(req);
                    break;
                case Request.INVITE:
                    boolean newCall = evt.getDialog() != dialog || dialog == null;
                    String callee = ((SipURI) req.getRequestURI()).getUser();
                    if (newCall && users.containsKey(callee) && !contacts.containsKey(callee)) {
                        r = messages.createResponse(Response.TEMPORARILY_UNAVAILABLE, req);
                        break;
                    }
                    r = messages.createResponse(Response.OK, req);
                    if (newCall) {
                        ((ToHeader) r.getHeader(ToHeader.NAME)).setTag(tag());
                        dialog = st.getDialog();
                    }
                    r.addHeader(contact(((ViaHeader) req.getHeader(ViaHeader.NAME)).getTransport().toLowerCase()));
                    r.setContent(answer(body(req)), headers.createContentTypeHeader("application", "sdp"));
                    break;
                case Request.BYE:
                    dialog = null;
                    r = messages.createResponse(Response.OK, req);
                    break;
                case Request.INFO:
                case Request.CANCEL:
                    r = messages.createResponse(Response.OK, req);
                    break;
                default:
                    r = messages.createResponse(Response.NOT_IMPLEMENTED, req);
            }
            st.sendResponse(r);
        } catch (Exception e) {
            events.add("ERROR\n" + e);
        }
    }

    /**
     * A REGISTER with no digest gets a challenge (as the proxy in front of the registrar), one
     * with a wrong digest 403; a right one binds the contact.
     */
    private Response register(Request req) throws Exception {
        ProxyAuthorizationHeader auth = (ProxyAuthorizationHeader) req.getHeader(ProxyAuthorizationHeader.NAME);
        if (auth == null) {
            Response r = messages.createResponse(Response.PROXY_AUTHENTICATION_REQUIRED, req);
            digest.generateChallenge(headers, r, REALM);
            return r;
        }
        String password = users.get(auth.getUsername());
        if (password == null || !digest.doAuthenticatePlainTextPassword(req, password))
            return messages.createResponse(Response.FORBIDDEN, req);
        ExpiresHeader expires = (ExpiresHeader) req.getHeader(ExpiresHeader.NAME);
        ContactHeader contact = (ContactHeader) req.getHeader(ContactHeader.NAME);
        if (expires != null && expires.getExpires() == 0)
            contacts.remove(auth.getUsername(), contact == null ? null : contact.getAddress().getURI());
        else if (contact != null)
            contacts.put(auth.getUsername(), contact.getAddress().getURI());
        Response r = messages.createResponse(Response.OK, req);
        r.addHeader(headers.createExpiresHeader(expires != null ? expires.getExpires() : 3600));
        if (contact != null)
            r.addHeader(contact);
        return r;
    }

    @Override
    public synchronized void processResponse(ResponseEvent evt) {
        Response r = evt.getResponse();
        String method = ((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getMethod();
        try {
            if (r.getStatusCode() < 200 || evt.getClientTransaction() == null)
                return;
            events.add(r.getStatusCode() + " " + method + "\n" + body(r));
            if (method.equals(Request.INVITE) && r.getStatusCode() < 300) {
                Dialog d = evt.getDialog();
                d.sendAck(d.createAck(((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber()));
                dialog = d;
            } else if (method.equals(Request.INVITE)) {
                dialog = null;
            }
        } catch (Exception e) {
            events.add("ERROR\n" + e);
        }
    }

    /**
     * An answer to the offer: each media line back on a port of this peer (declined ones stay at
     * 0) with the offered formats and the mirrored direction. BFCP answers the offered client
     * role as the floor server and the reverse.
     */
    private String answer(String offer) {
        StringBuilder sdp = new StringBuilder(header());
        String slidesLabel = null;
        int videos = 0;
        int mediaPort = 20000;
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] f = line.split(" ", 3);
                if (f[0].equals("m=video"))
                    videos++;
                String p = f[1].equals("0") ? "0" : f[2].contains("BFCP") ? String.valueOf(floors.getLocalPort())
                        : String.valueOf(mediaPort += 2);
                sdp.append(f[0]).append(' ').append(p)
                        .append(' ').append(f[2]).append("\r\n");
            } else if (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:") || line.startsWith("a=label:")
                    || line.startsWith("a=content:") || line.startsWith("a=floorid:")
                    || line.startsWith("a=confid:") || line.startsWith("a=userid:")) {
                if (line.startsWith("a=label:") && videos == 2)
                    slidesLabel = line.substring(8);
                sdp.append(line).append("\r\n");
            } else if (line.equals("a=sendonly")) {
                sdp.append("a=recvonly\r\n");
            } else if (line.equals("a=recvonly")) {
                sdp.append("a=sendonly\r\n");
            } else if (line.equals("a=sendrecv") || line.equals("a=inactive")) {
                sdp.append(line).append("\r\n");
            } else if (line.startsWith("a=floorctrl:")) {
                boolean server = !line.contains("s-only");
                sdp.append(server ? "a=floorctrl:s-only\r\na=setup:passive\r\n" : "a=floorctrl:c-only\r\na=setup:active\r\n")
                        .append("a=connection:new\r\n");
                if (server && !offer.contains("a=confid:"))
                    sdp.append("a=confid:1\r\na=userid:1\r\n");
            }
        }
        String s = sdp.toString();
        // the floor controls the slides stream (the second video)
        return slidesLabel == null ? s : s.replaceAll("(a=floorid:\\d+)\r\n", "$1 mstrm:" + slidesLabel + "\r\n");
    }

    /**
     * The floor control server: Hello gets HelloAck; FloorRequest is granted and FloorRelease
     * released, each answered by a FloorRequestStatus in the same transaction, to the sender.
     */
    private void serveFloors() {
        byte[] data = new byte[1500];
        while (!floors.isClosed()) {
            DatagramPacket in = new DatagramPacket(data, data.length);
            try {
                floors.receive(in);
            } catch (IOException e) {
                return;
            }
            if (in.getLength() < 12)
                continue;
            int primitive = data[1];
            // the first attribute: FLOOR-ID (2) of a request, FLOOR-REQUEST-ID (4) of a release
            int value = in.getLength() >= 16 ? ByteBuffer.wrap(data).getShort(14) & 0xffff : 0;
            byte[] reply;
            if (primitive == 11) {
                reply = new byte[0];
            } else if (primitive == 1) {
                floorId = value;
                reply = requestStatus(++floorRequests, 3, floorId);
            } else if (primitive == 2) {
                reply = requestStatus(value, 6, floorId);
            } else {
                continue;
            }
            ByteBuffer out = ByteBuffer.allocate(12 + reply.length);
            out.put(data[0]).put((byte) (primitive == 11 ? 12 : 4)).putShort((short) (reply.length / 4))
                    .put(data, 4, 8).put(reply);
            events.add("BFCP " + (primitive == 11 ? "Hello" : primitive == 1 ? "FloorRequest" : "FloorRelease") + "\n");
            try {
                floors.send(new DatagramPacket(out.array(), out.capacity(), in.getSocketAddress()));
            } catch (IOException e) {
                events.add("ERROR\n" + e);
            }
        }
    }

    /** FLOOR-REQUEST-INFORMATION: OVERALL-REQUEST-STATUS (3 granted, 6 released) and FLOOR-REQUEST-STATUS. */
    private static byte[] requestStatus(int request, int status, int floor) {
        return ByteBuffer.allocate(16).put((byte) (15 << 1 | 1)).put((byte) 16).putShort((short) request)
                .put((byte) (16 << 1 | 1)).put((byte) 8).putShort((short) request)
                .put((byte) (5 << 1 | 1)).put((byte) 4).put((byte) status).put((byte) 0)
                .put((byte) (17 << 1 | 1)).put((byte) 4).putShort((short) floor).array();
    }

    private String offer() {
        return header()
                + "m=audio 20002 RTP/AVP 0 8\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\na=sendrecv\r\n"
                + "m=video 20004 RTP/AVP 97\r\na=rtpmap:97 H264/90000\r\n"
                + "a=fmtp:97 profile-level-id=42e01f;packetization-mode=1\r\na=content:main\r\na=label:1\r\na=sendrecv\r\n";
    }

    private String header() {
        long v = sdpVersion++;
        return "v=0\r\no=peer 1 " + v + " IN IP4 " + IP + "\r\ns=standin\r\nc=IN IP4 " + IP + "\r\nt=0 0\r\n";
    }

    private ContactHeader contact(String transport) throws Exception {
        boolean tls = transport.equals("tls");
        URI uri = addresses.createURI((tls ? "sips:peer@" : "sip:peer@") + IP + ":" + (tls ? tlsPort : port)
                + (transport.equals("tcp") ? ";transport=tcp" : ""));
        return headers.createContactHeader(addresses.createAddress(uri));
    }

    private static String body(Message m) {
        byte[] raw = m.getRawContent();
        return raw == null ? "" : new String(raw, StandardCharsets.UTF_8);
    }

    private static String tag() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /** A loopback port free for TCP and for UDP alike (SIP listens on both). */
    public static int freePort() throws IOException {
        while (true) {
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(IP));
                 DatagramSocket u = new DatagramSocket(s.getLocalPort(), InetAddress.getByName(IP))) {
                return s.getLocalPort();
            } catch (BindException e) {
                // free for TCP, taken for UDP: another one
            }
        }
    }

    @Override
    public void processTimeout(TimeoutEvent evt) {
        events.add("TIMEOUT\n");
    }

    @Override
    public void processIOException(IOExceptionEvent evt) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent evt) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent evt) {
    }
}
