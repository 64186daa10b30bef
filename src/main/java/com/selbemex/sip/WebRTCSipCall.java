/*
 * Wraps a JAIN-SIP stack that the constructor builds and starts, ending with a call to
 * onReadyForCall, and that close stops. The public call methods and the stack callbacks that touch
 * state are synchronized on this object, and close locks only part of its body. They share the
 * CSeq counter, the registration flags and the call fields dialog, inviteTx, incomingTx,
 * remoteOffer and cancelled. An outgoing call runs makeCall, then processResponse and
 * onInviteResponse, which ACK the 2xx and pass the answer to RemoteListener.setRemoteSdp(sdp,
 * false). An incoming call runs processRequest and onInvite, which send 180 and call onRinging;
 * answerCall then sends 200, and the ACK hands the offer on through setRemoteSdp(sdp, true).
 */
package com.selbemex.sip;

import android.text.TextUtils;
import android.util.Log;

import com.alrizo.listener.RemoteListener;
import com.alrizo.sip.SipProfile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import javax.sip.SipException;

/**
 * The SDK's SIP user agent, on JAIN-SIP RI: one stack listening on localIp at the local profile's
 * port over one transport (UDP, TCP or TLS). It registers the profile (digest authentication,
 * refreshed at half the granted time), and runs one call at a time: INVITE and answer with SDP
 * bodies, re-INVITE both ways, BYE, and the media-control INFO (RFC 5168) asking for a key frame.
 * Stack events are handled one at a time on the stack's thread.
 */
public class WebRTCSipCall implements SipListener {
    private static final String TAG = WebRTCSipCall.class.getSimpleName();
    /**
     * Seconds asked for in each REGISTER, and the value assumed when a 2xx carries no Expires
     * header; the refresh then fires after half of it, 1800 s.
     */
    private static final int REGISTER_EXPIRES = 3600;
    /**
     * Numbers the stacks made in this process so each gets its own STACK_NAME, e.g. sip-tcp-1 and
     * then sip-udp-2.
     */
    private static final AtomicInteger stackCount = new AtomicInteger();

    /**
     * Callbacks are made from synchronized code with this object's lock held. Java monitors are
     * reentrant, so a callback may call back into this object on the same thread. getLocalSDP and
     * onReInvite supply the SDP for the 200 OK to a re-INVITE, and a null from either refuses it
     * with 488.
     */
    public interface Listener {
        String getLocalSDP(WebRTCSipCall call);
        void onFur(WebRTCSipCall call, String label);
        void onRinging(WebRTCSipCall call, SipProfile caller, String offerSdp);
        String onReInvite(WebRTCSipCall call, String remoteOffer);
        void onCalling(WebRTCSipCall call);
        void onReadyForCall(WebRTCSipCall call);
        void onRingingBack(WebRTCSipCall call);
        void onCallHeld(WebRTCSipCall call);
        void onCallEnded(WebRTCSipCall call);
        void onCallBusy(WebRTCSipCall call);
        void onCall4xx(WebRTCSipCall call, int statusCode);
        void onError(WebRTCSipCall call, Throwable error);
    }

    /**
     * Supplies the user name, password, port, domain, proxy and display name for every request and
     * for digest credentials.
     */
    private final SipProfile local;
    private final Listener listener;
    private final RemoteListener remoteListener;
    private final String localIp;
    /**
     * The lower-cased protocol, compared with "udp", "tcp" and "tls" in setTransport and onInvite.
     */
    private final String transport;
    private final SipStack sipStack;
    private final SipProvider provider;
    private final AddressFactory addressFactory;
    private final HeaderFactory headerFactory;
    private final MessageFactory messageFactory;
    private final AuthenticationHelper authHelper;
    /**
     * Built once in the constructor and added to every new request, every re-INVITE and each 1xx
     * or 2xx to an INVITE.
     */
    private final ContactHeader contact;
    /**
     * A daemon timer, so a pending refresh never keeps the process alive; once close cancels it,
     * no task can be scheduled on it again.
     */
    private final Timer timer = new Timer(true);

    /**
     * CSeq for requests made outside a dialog, which are REGISTER and the first INVITE; in-dialog
     * requests take theirs from the dialog.
     */
    private long cseq = 1;
    /**
     * Every REGISTER reuses this Call-ID and registerTag, so the registrar sees refreshes and the
     * final unregister as one registration.
     */
    private final CallIdHeader registerCallId;
    private final String registerTag = newTag();
    /**
     * True after a 2xx to a REGISTER with non-zero expires. It is cleared on a refusal, a timeout,
     * a failed send and in close, and close unregisters only while it is true.
     */
    private boolean registered;
    private TimerTask refreshTask;
    /**
     * Created by close before it unregisters; the response to the REGISTER with Expires 0 counts
     * it down to end close's wait.
     */
    private CountDownLatch unregistered;

    /** The call's dialog, from the first INVITE sent or taken until it ends. */
    private Dialog dialog;
    /** This side's first INVITE until its final response. */
    private ClientTransaction inviteTx;
    /** The peer's first INVITE until it is answered. */
    private ServerTransaction incomingTx;
    /**
     * To tag for this side's responses to INVITE. It is chosen anew for each incoming call before
     * the 180, so the 180 and the 200 carry the same tag.
     */
    private String toTag;
    /** The peer's offer this side answered; it is handed on once the ACK comes. */
    private String remoteOffer;
    /**
     * Set when endCall cancels a pending first INVITE, and reset by makeCall. While it is set,
     * busy, refusal and timeout are not reported, and a 2xx that still arrives is ACKed and then
     * ended with BYE.
     */
    private boolean cancelled;

    public WebRTCSipCall(SipProfile local, Listener listener, String localIp, RemoteListener remoteListener,
                         String protocol, String keystorePath, String keystorePassword) throws SipException {
        this.local = local;
        this.listener = listener;
        this.localIp = localIp;
        this.remoteListener = remoteListener;
        // protocol must not be null here; e.g. TLS becomes tls, which is then used in the stack
        // name, the proxy setting and the listening point.
        this.transport = protocol.toLowerCase();
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", "sip-" + transport + "-" + stackCount.incrementAndGet());
        // With a proxy set, the stack sends requests through it; the value is the proxy address
        // followed by a slash and the transport.
        if (!TextUtils.isEmpty(local.getProxyAddress()))
            p.setProperty("javax.sip.OUTBOUND_PROXY", local.getProxyAddress() + "/" + transport);
        // Key settings are made only when a keystorePath is given. TLS_CLIENT_AUTH_TYPE Disabled
        // keeps the stack from asking connecting peers for a certificate.
        if (keystorePath != null) {
            // the keystore holds this side's certificate and is also the trust store
            p.setProperty("javax.net.ssl.keyStore", keystorePath);
            // keystorePassword must be non-null here. Properties rejects a null value with a
            // NullPointerException, which is thrown before the try and so is not wrapped in
            // SipException.
            p.setProperty("javax.net.ssl.keyStorePassword", keystorePassword);
            p.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
            p.setProperty("gov.nist.javax.sip.TLS_CLIENT_AUTH_TYPE", "Disabled");
        }
        // Declared outside the try so the catch can stop a stack that was made before a later step
        // failed.
        SipStack stack = null;
        try {
            // the platform's TLS versions and suites in place of the stack's outdated defaults
            SSLParameters tls = SSLContext.getDefault().getDefaultSSLParameters();
            p.setProperty("gov.nist.javax.sip.TLS_CLIENT_PROTOCOLS", TextUtils.join(",", tls.getProtocols()));
            p.setProperty("gov.nist.javax.sip.ENABLED_CIPHER_SUITES", TextUtils.join(",", tls.getCipherSuites()));
            // made directly rather than through SipFactory, which loads them by name from its own class loader
            // JAIN-SIP keeps one logger for all its stacks and sets it up anew in each stack's constructor,
            // where another stack made at the same time finds it null: the registers make theirs one at a time
            synchronized (WebRTCSipCall.class) {
                stack = new SipStackImpl(p);
            }
            addressFactory = new AddressFactoryImpl();
            headerFactory = new HeaderFactoryImpl();
            messageFactory = new MessageFactoryImpl();
            // Binds localIp and the profile's port. If that fails, the catch stops the new stack
            // and the constructor throws.
            ListeningPoint lp = stack.createListeningPoint(localIp, local.getPort(), transport);
            provider = stack.createSipProvider(lp);
            // From here on, stack events for this provider come to the process methods below.
            provider.addSipListener(this);
            // The credentials are read from the profile each time a challenge is answered, with
            // the challenge's realm as the domain.
            authHelper = ((SipStackExt) stack).getAuthenticationHelper((tx, realm) -> new UserCredentials() {
                @Override
                public String getUserName() {
                    return WebRTCSipCall.this.local.getUserName();
                }

                @Override
                public String getPassword() {
                    return WebRTCSipCall.this.local.getPassword();
                }

                @Override
                public String getSipDomain() {
                    return realm;
                }
            }, headerFactory);
            // The Contact is the profile's user name at localIp and its port, with the transport
            // applied the same way as in requests.
            SipURI contactUri = addressFactory.createSipURI(local.getUserName(), localIp);
            contactUri.setPort(local.getPort());
            setTransport(contactUri);
            contact = headerFactory.createContactHeader(addressFactory.createAddress(contactUri));
            registerCallId = provider.getNewCallId();
            // Started only when every field is set, because events can reach this object once the
            // stack runs.
            stack.start();
        } catch (Exception e) {
            if (stack != null)
                stack.stop();
            // Any failure, checked or not, becomes a SipException that names the protocol as
            // given, the address and the port.
            throw new SipException("cannot start SIP over " + protocol + " on " + localIp + ":" + local.getPort() + ": " + e, e);
        }
        sipStack = stack;
        // Called from inside the constructor, after every final field is set and the stack is
        // running.
        listener.onReadyForCall(this);
    }

    /** Sends REGISTER; the result reaches the RemoteListener (registed or registrationFailed). */
    public synchronized void register() throws SipException {
        // Errors while building the request are thrown; a failure to send it is reported through
        // registrationFailed instead.
        sendRegister(REGISTER_EXPIRES);
    }

    /** Ends the call and the registration, then stops the stack. */
    public void close() {
        // The latch is awaited outside the lock. The unregister response is handled by the
        // synchronized processResponse, which would otherwise block until the wait timed out.
        CountDownLatch done = null;
        synchronized (this) {
            if (refreshTask != null)
                refreshTask.cancel();
            // After this the timer takes no tasks, so no refresh is scheduled again.
            timer.cancel();
            try {
                // A failure to hang up is only logged, so unregistering and stopping still happen.
                endCall();
            } catch (Exception e) {
                Log.w(TAG, "close: " + e);
            }
            if (registered) {
                done = unregistered = new CountDownLatch(1);
                try {
                    // If the unregister cannot be sent, the latch is released at once and close
                    // does not wait.
                    sendRegister(0);
                } catch (Exception e) {
                    done.countDown();
                }
            }
        }
        if (done != null) {
            try {
                // Waits at most 2 s; with no answer by then, close goes on as if the unregister
                // had succeeded.
                done.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            registered = false;
            // Reported once the wait ends, whether or not the registrar answered; it is never
            // reported when this side was not registered.
            remoteListener.unRegisterDown();
        }
        // The listener is removed before the stack stops, so late events no longer reach this
        // object.
        provider.removeSipListener(this);
        sipStack.stop();
    }

    /** Sends INVITE with the SDP offer to the callee. */
    public synchronized void makeCall(SipProfile callee, String sdp) throws SipException {
        try {
            // The request URI gets the transport; the To header is built from the same string
            // without it.
            URI target = addressFactory.createURI(callee.getUriString());
            setTransport(target);
            // Each call gets a new Call-ID and From tag and takes the next value of cseq.
            Request invite = newRequest(Request.INVITE, target, addressFactory.createAddress(callee.getUriString()),
                    provider.getNewCallId(), newTag());
            setBody(invite, sdp);
            // Cleared for the new call, so a cancel of an earlier call does not silence this
            // call's results.
            cancelled = false;
            inviteTx = provider.getNewClientTransaction(invite);
            // Taken before sending, so requests and responses of this call can be recognised by
            // comparing dialogs.
            dialog = inviteTx.getDialog();
            inviteTx.sendRequest();
        } catch (Exception e) {
            // On failure no call is left pending, so endCall then does nothing for it.
            inviteTx = null;
            dialog = null;
            throw wrap(e);
        }
        // Reached only once the INVITE has been sent.
        listener.onCalling(this);
    }

    /** Answers the ringing incoming call: 200 OK with the SDP answer. */
    public synchronized void answerCall(String sdp) throws SipException {
        // Valid only between onRinging and the call being answered, cancelled or refused.
        if (incomingTx == null)
            throw new SipException("no incoming call to answer");
        try {
            // newResponse gives the 200 the call's To tag and the Contact header.
            Response ok = newResponse(Response.OK, incomingTx.getRequest());
            setBody(ok, sdp);
            incomingTx.sendResponse(ok);
            // Cleared so that endCall now sends BYE instead of 486. If the send fails, incomingTx
            // stays set, so the call can still be refused.
            incomingTx = null;
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /** Hangs up: BYE in a call, CANCEL while calling, 486 to a ringing incoming call. */
    public synchronized void endCall() throws SipException {
        try {
            // The cases are checked in this order: a ringing incoming call, then an outgoing call
            // with no final response, then a running call. With none of these, nothing is sent.
            if (incomingTx != null) {
                incomingTx.sendResponse(newResponse(Response.BUSY_HERE, incomingTx.getRequest()));
                incomingTx = null;
                dialog = null;
            } else if (inviteTx != null) {
                // a 200 OK that crosses the CANCEL is answered with ACK and BYE
                cancelled = true;
                // inviteTx stays set until the INVITE's final response; onInviteResponse then
                // reports nothing, because cancelled is set.
                provider.getNewClientTransaction(inviteTx.createCancel()).sendRequest();
            } else if (dialog != null) {
                Dialog d = dialog;
                // Cleared before the BYE, so neither the BYE's outcome nor the end of the dialog
                // reports onCallEnded. If the dialog is not confirmed, sendInDialog throws, and
                // the call is forgotten anyway.
                dialog = null;
                sendInDialog(d, Request.BYE, null, null);
            }
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /** Sends the media-control XML (a picture fast update for a stream) in an INFO. */
    public synchronized void sendFurRequest(String xml) throws SipException {
        // Throws when there is no confirmed dialog; the body goes out as
        // application/media_control+xml.
        sendInDialog(dialog, Request.INFO, xml, "media_control+xml");
    }

    /** Sends a re-INVITE with the new offer; the answer reaches setRemoteSdp(answer, false). */
    public synchronized void sendReinvite(String sdp) throws SipException {
        // Goes out as application/sdp. A refusal reaches Listener.onError, and the dialog is kept.
        sendInDialog(dialog, Request.INVITE, sdp, "sdp");
    }

    // ---------------- JAIN-SIP events ----------------

    @Override
    public synchronized void processRequest(RequestEvent evt) {
        Request req = evt.getRequest();
        String method = req.getMethod();
        try {
            // ACK is handled first, before any server transaction is looked up or made.
            if (method.equals(Request.ACK)) {
                // the ACK of an answered INVITE: a late offer's answer rides in it
                String sdp = body(req);
                // The ACK's own body is used when present, e.g. the answer to the local SDP sent
                // for an offerless re-INVITE. Otherwise the offer stored by onInvite is used, and
                // setRemoteSdp gets true either way.
                if (sdp == null)
                    sdp = remoteOffer;
                // Cleared so the stored offer is handed on only once.
                remoteOffer = null;
                // An ACK of another dialog, or one with no SDP at all, is dropped silently.
                if (evt.getDialog() == dialog && sdp != null)
                    remoteListener.setRemoteSdp(sdp, true);
                return;
            }
            ServerTransaction st = evt.getServerTransaction();
            // A request outside any known transaction gets one made here, so it can be answered.
            if (st == null)
                st = provider.getNewServerTransaction(req);
            switch (method) {
                case Request.INVITE:
                    onInvite(evt, st);
                    break;
                case Request.BYE:
                    // Every BYE gets 200, but only a BYE for the current call ends it and is
                    // reported.
                    st.sendResponse(newResponse(Response.OK, req));
                    if (dialog != null && evt.getDialog() == dialog) {
                        dialog = null;
                        listener.onCallEnded(this);
                    }
                    break;
                case Request.CANCEL:
                    // Any CANCEL ends the ringing incoming call, which gets 487, without the
                    // CANCEL being matched to that INVITE; with no call ringing, only the 200 is
                    // sent.
                    st.sendResponse(newResponse(Response.OK, req));
                    if (incomingTx != null) {
                        incomingTx.sendResponse(newResponse(Response.REQUEST_TERMINATED, incomingTx.getRequest()));
                        incomingTx = null;
                        dialog = null;
                        listener.onCallEnded(this);
                    }
                    break;
                case Request.INFO:
                    st.sendResponse(newResponse(Response.OK, req));
                    // Every INFO is accepted and passed on, whatever its dialog: a body holding
                    // <stream_id>2</stream_id> calls onFur with 2, and a body without the element
                    // calls it with null.
                    listener.onFur(this, streamId(body(req)));
                    break;
                default:
                    // Any other method is refused with 501.
                    st.sendResponse(newResponse(Response.NOT_IMPLEMENTED, req));
            }
        } catch (Exception e) {
            // A failure is logged and reported, and the request may then stay unanswered.
            Log.w(TAG, "processRequest " + method + ": " + e);
            listener.onError(this, e);
        }
    }

    private void onInvite(RequestEvent evt, ServerTransaction st) throws Exception {
        Request req = evt.getRequest();
        String sdp = body(req);
        // Counts as a re-INVITE only when it belongs to the current dialog and that dialog is
        // confirmed; an INVITE on an early dialog falls through to the busy check.
        if (dialog != null && evt.getDialog() == dialog && dialog.getState() == DialogState.CONFIRMED) {
            // re-INVITE: answered at once; an offerless one gets the local SDP as the offer
            String answer = sdp != null ? listener.onReInvite(this, sdp) : listener.getLocalSDP(this);
            // A null from the Listener refuses the re-INVITE with 488 and leaves the call as it
            // was.
            if (answer == null) {
                st.sendResponse(newResponse(Response.NOT_ACCEPTABLE_HERE, req));
                return;
            }
            // Null for an offerless re-INVITE, so the answer carried by its ACK is passed on
            // instead.
            remoteOffer = sdp;
            Response ok = newResponse(Response.OK, req);
            setBody(ok, answer);
            st.sendResponse(ok);
            return;
        }
        // One call at a time: a new INVITE during a call, an outgoing attempt or a ringing call is
        // refused with 486.
        if (dialog != null || incomingTx != null) {
            st.sendResponse(newResponse(Response.BUSY_HERE, req));
            return;
        }
        // Chosen before the 180, so the 180 and the later 200 or 486 share it.
        toTag = newTag();
        st.sendResponse(newResponse(Response.RINGING, req));
        // Kept for answerCall, endCall and CANCEL, with dialog holding this call's early dialog.
        incomingTx = st;
        dialog = st.getDialog();
        // Stored for the ACK, which hands it on after the call is answered; null if the INVITE had
        // no body.
        remoteOffer = sdp;
        Address from = ((FromHeader) req.getHeader(FromHeader.NAME)).getAddress();
        String name = from.getDisplayName();
        // over TCP and TLS the name goes up as its UTF-8 bytes read as ISO-8859-1; SIPRegister reads them back
        if (name != null && !transport.equals("udp"))
            name = new String(name.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        // The caller profile takes its URI and display name from the From header and its protocol
        // from this side's profile.
        SipProfile caller = new SipProfile.Builder(from.getURI().toString())
                .setDisplayName(name)
                .setProtocol(local.getProtocol())
                .build();
        // The Listener gets the offer, or null for an INVITE without a body, and is expected to
        // call answerCall or endCall.
        listener.onRinging(this, caller, sdp);
    }

    @Override
    public synchronized void processResponse(ResponseEvent evt) {
        Response r = evt.getResponse();
        ClientTransaction ct = evt.getClientTransaction();
        if (ct == null)
            return; // a repeated 2xx, acknowledged again by the stack
        int code = r.getStatusCode();
        // The method comes from the CSeq header, because a response has no request line.
        String method = ((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getMethod();
        try {
            // Only 180 and 183 to the first INVITE are reported; a 100, and provisional responses
            // to other requests, are dropped.
            if (code < 200) {
                if (ct == inviteTx && (code == Response.RINGING || code == Response.SESSION_PROGRESS))
                    listener.onRingingBack(this);
                return;
            }
            // When authenticate declines, the 401 or 407 is handled like any other refusal, e.g.
            // onCall4xx with 401, or registrationFailed with the code and reason.
            if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED) && authenticate(ct, r))
                return;
            // Refusals of other methods, such as BYE or INFO, are only logged.
            if (method.equals(Request.REGISTER))
                onRegisterResponse(ct, r);
            else if (method.equals(Request.INVITE))
                onInviteResponse(evt, ct, r);
            else if (code >= 300)
                Log.w(TAG, method + " refused: " + code + " " + r.getReasonPhrase());
        } catch (Exception e) {
            Log.w(TAG, "processResponse " + code + " " + method + ": " + e);
            listener.onError(this, e);
        }
    }

    /** Sends the challenged request again with credentials, once, if there is a password. */
    private boolean authenticate(ClientTransaction ct, Response r) throws Exception {
        Request sent = ct.getRequest();
        // Declines when there is no password, and when the request already carried credentials, so
        // a second challenge ends the attempt instead of looping. It also declines for in-dialog
        // requests, which carry a To tag.
        if (local.getPassword() == null || sent.getHeader(AuthorizationHeader.NAME) != null
                || sent.getHeader(ProxyAuthorizationHeader.NAME) != null
                || ((ToHeader) sent.getHeader(ToHeader.NAME)).getTag() != null)
            return false;
        ClientTransaction retry = authHelper.handleChallenge(r, ct, provider, 5);
        // Moves cseq past the resent request's CSeq so the next request does not reuse it: if a
        // REGISTER sent with 4 is retried with 5, cseq goes from 5 to 6.
        cseq = Math.max(cseq, ((CSeqHeader) retry.getRequest().getHeader(CSeqHeader.NAME)).getSeqNumber() + 1);
        // A retried first INVITE replaces inviteTx and dialog, so its responses count as the first
        // INVITE's and endCall cancels the retry.
        if (ct == inviteTx) {
            inviteTx = retry;
            dialog = retry.getDialog();
        }
        // Sent only after the bookkeeping, so its responses find it already in place.
        retry.sendRequest();
        return true;
    }

    private void onRegisterResponse(ClientTransaction ct, Response r) {
        int code = r.getStatusCode();
        // Every REGISTER carries Expires, added by sendRegister. A response to the unregister, of
        // any code, only releases close's wait.
        if (((ExpiresHeader) ct.getRequest().getHeader(ExpiresHeader.NAME)).getExpires() == 0) {
            if (unregistered != null)
                unregistered.countDown();
            return;
        }
        // A refusal schedules no retry; registrationFailed gets the status code followed by the
        // reason phrase.
        if (code >= 300) {
            registered = false;
            remoteListener.registrationFailed(code + " " + r.getReasonPhrase());
            return;
        }
        ExpiresHeader granted = (ExpiresHeader) r.getHeader(ExpiresHeader.NAME);
        // Only the response's Expires header is read; without one, the requested 3600 s is
        // assumed.
        int expires = granted != null ? granted.getExpires() : REGISTER_EXPIRES;
        // Cancelling the previous task keeps at most one refresh pending.
        if (refreshTask != null)
            refreshTask.cancel();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    // Runs on the timer's thread and takes this object's lock through register.
                    register();
                } catch (SipException e) {
                    remoteListener.registrationFailed(e.getMessage());
                }
            }
        };
        // Half the granted time, with a minimum of one second: 3600 gives 1800 s, and 1 or 0 gives
        // 1 s.
        timer.schedule(refreshTask, Math.max(expires / 2, 1) * 1000L);
        registered = true;
        // Reported on every 2xx, refreshes included.
        remoteListener.registed();
    }

    private void onInviteResponse(ResponseEvent evt, ClientTransaction ct, Response r) throws Exception {
        int code = r.getStatusCode();
        // Tells whether this answers the first INVITE or a re-INVITE; any final response ends the
        // pending first INVITE.
        boolean first = ct == inviteTx;
        if (first)
            inviteTx = null;
        if (code < 300) {
            Dialog d = evt.getDialog();
            // Every 2xx is ACKed with the response's CSeq number, including one to a cancelled
            // call before that call is ended.
            d.sendAck(d.createAck(((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber()));
            if (first && cancelled) {
                dialog = null;
                // A 200 that crossed the CANCEL: the dialog is ended with BYE and nothing is
                // reported.
                sendInDialog(d, Request.BYE, null, null);
                return;
            }
            dialog = d;
            // Used for the first INVITE and for re-INVITEs alike; the body is null when the 2xx
            // carries none.
            remoteListener.setRemoteSdp(body(r), false);
        } else if (first) {
            dialog = null;
            if (cancelled)
                return;
            // 486 and 600 count as busy. Every other final refusal, including 3xx, 5xx and 6xx
            // codes, goes to onCall4xx with its code, e.g. 503.
            if (code == Response.BUSY_HERE || code == Response.BUSY_EVERYWHERE)
                listener.onCallBusy(this);
            else
                listener.onCall4xx(this, code);
        } else {
            // A refused re-INVITE keeps the call; only an error is reported.
            listener.onError(this, new SipException("re-INVITE refused: " + code + " " + r.getReasonPhrase()));
        }
    }

    @Override
    public synchronized void processTimeout(TimeoutEvent evt) {
        // Timeouts on this side's responses are ignored.
        if (evt.isServerTransaction())
            return;
        ClientTransaction ct = evt.getClientTransaction();
        String method = ct.getRequest().getMethod();
        Log.w(TAG, method + " timed out");
        if (method.equals(Request.REGISTER)) {
            // A lost unregister is not reported; close's wait ends on its own time limit.
            if (((ExpiresHeader) ct.getRequest().getHeader(ExpiresHeader.NAME)).getExpires() != 0) {
                registered = false;
                remoteListener.registrationFailed("timeout");
            }
        } else if (ct == inviteTx) {
            // A first INVITE with no final response is reported as 408 unless it was cancelled.
            // Timeouts of BYE, INFO and re-INVITE are only logged.
            inviteTx = null;
            dialog = null;
            if (!cancelled)
                listener.onCall4xx(this, Response.REQUEST_TIMEOUT);
        }
    }

    @Override
    public void processIOException(IOExceptionEvent evt) {
        Log.w(TAG, "IO error with " + evt.getHost() + ":" + evt.getPort() + "/" + evt.getTransport());
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent evt) {
    }

    /** The call's dialog ends by itself only when the stack gives it up (e.g. no ACK came). */
    @Override
    public synchronized void processDialogTerminated(DialogTerminatedEvent evt) {
        // A dialog already cleared by BYE, CANCEL or endCall fails the first test, so onCallEnded
        // is reported at most once per call.
        if (dialog != null && evt.getDialog() == dialog && inviteTx == null && incomingTx == null) {
            dialog = null;
            listener.onCallEnded(this);
        }
    }

    // ---------------- messages ----------------

    private void sendRegister(int expires) throws SipException {
        ClientTransaction ct;
        try {
            String uri = local.getUriString();
            // The registrar URI keeps the profile URI's scheme and replaces the rest with the SIP
            // domain, so a sips: URI gives sips: followed by the domain; a URI with no colon gives
            // the domain alone.
            URI registrar = addressFactory.createURI(uri.substring(0, uri.indexOf(':') + 1) + local.getSipDomain());
            setTransport(registrar);
            // To is the profile's own URI; the Call-ID and From tag are the registration's fixed
            // ones.
            Request req = newRequest(Request.REGISTER, registrar, addressFactory.createAddress(local.getUriString()),
                    registerCallId, registerTag);
            req.addHeader(headerFactory.createExpiresHeader(expires));
            ct = provider.getNewClientTransaction(req);
        } catch (Exception e) {
            throw wrap(e);
        }
        try {
            ct.sendRequest();
        } catch (SipException e) {
            // A failed unregister is thrown, so close releases its wait at once.
            if (expires == 0)
                throw wrap(e);
            // a registrar out of reach fails the registration like a refusal, so it is tried again
            registered = false;
            remoteListener.registrationFailed(e.getMessage());
        }
    }

    private Request newRequest(String method, URI target, Address to, CallIdHeader callId, String fromTag) throws Exception {
        Address from = addressFactory.createAddress(local.getUriString());
        // A display name is set only when it is non-empty.
        if (!TextUtils.isEmpty(local.getDisplayName()))
            from.setDisplayName(local.getDisplayName());
        ArrayList<ViaHeader> vias = new ArrayList<>();
        vias.add(headerFactory.createViaHeader(localIp, local.getPort(), transport, null));
        // cseq++ gives this request the current value and then advances the counter; Max-Forwards
        // is 70.
        Request req = messageFactory.createRequest(target, method, callId, headerFactory.createCSeqHeader(cseq++, method),
                headerFactory.createFromHeader(from, fromTag), headerFactory.createToHeader(to, null), vias,
                headerFactory.createMaxForwardsHeader(70));
        req.addHeader(contact);
        return req;
    }

    private Response newResponse(int code, Request req) throws Exception {
        Response r = messageFactory.createResponse(code, req);
        ToHeader to = (ToHeader) r.getHeader(ToHeader.NAME);
        // Only INVITE responses without a To tag get toTag; other responses keep what
        // createResponse copied from the request.
        if (to.getTag() == null && toTag != null && req.getMethod().equals(Request.INVITE))
            to.setTag(toTag);
        // Contact goes on every INVITE response below 300, the 180 included.
        if (code < 300 && req.getMethod().equals(Request.INVITE))
            r.addHeader(contact);
        return r;
    }

    private void sendInDialog(Dialog d, String method, String content, String subtype) throws SipException {
        // Only a confirmed dialog is accepted, so BYE, INFO and re-INVITE fail on an early or
        // missing one.
        if (d == null || d.getState() != DialogState.CONFIRMED)
            throw new SipException("no call for " + method);
        try {
            // The dialog supplies the Call-ID, tags and its own CSeq; the cseq field is not used
            // here.
            Request req = d.createRequest(method);
            if (method.equals(Request.INVITE))
                req.setHeader(contact);
            if (content != null)
                req.setContent(content, headerFactory.createContentTypeHeader("application", subtype));
            d.sendRequest(provider.getNewClientTransaction(req));
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    private void setBody(Message msg, String sdp) throws Exception {
        // A null sdp leaves the message without a body.
        if (sdp != null)
            msg.setContent(sdp, headerFactory.createContentTypeHeader("application", "sdp"));
    }

    private static String body(Message msg) {
        byte[] raw = msg.getRawContent();
        // An absent or empty body gives null; otherwise the bytes are read as UTF-8.
        return raw == null || raw.length == 0 ? null : new String(raw, StandardCharsets.UTF_8);
    }

    /** The stream_id of a media-control XML, e.g. "3" for the presentation; null if it has none. */
    private static String streamId(String xml) {
        if (xml == null)
            return null;
        int start = xml.indexOf("<stream_id>");
        int end = xml.indexOf("</stream_id>");
        // 11 is the length of <stream_id>, so <stream_id> 7 </stream_id> gives 7; a missing or
        // misplaced end tag gives null.
        return start < 0 || end < start ? null : xml.substring(start + 11, end).trim();
    }

    /** TCP is named in the URI; TLS goes by the sips: scheme, UDP is the default. */
    private void setTransport(URI uri) throws Exception {
        // An existing transport parameter is kept. TLS marks any SIP URI as secure, and UDP
        // changes nothing.
        if (transport.equals("tcp") && uri.isSipURI() && ((SipURI) uri).getTransportParam() == null)
            ((SipURI) uri).setTransportParam("tcp");
        if (transport.equals("tls") && uri.isSipURI())
            ((SipURI) uri).setSecure(true);
    }

    private static String newTag() {
        // The first 8 characters of a random UUID, all of them hex digits.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    private static SipException wrap(Exception e) {
        // A SipException passes through unchanged; anything else is wrapped with its message and
        // cause.
        return e instanceof SipException ? (SipException) e : new SipException(e.getMessage(), e);
    }
}
