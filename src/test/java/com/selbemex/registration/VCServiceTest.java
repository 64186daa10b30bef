/*
 * Drives login, presence, incoming calls, hang-up and logout through VCRegistrationUtil and a
 * Robolectric VCService, against local ConferenceServer and RegistrationServer instances. Each
 * VCRegistrationUtil call starts the service with an intent; start() hands that intent to a single
 * VCService instance that lives for the whole test. The service answers with VC_ACTION broadcasts,
 * which the receiver queues and await() matches by msg and payload. platform() writes the server
 * addresses and the platform flag into the "selbemex" preferences before each login. The hang-up
 * test also joins conference 1001 as a guest over HTTP and a WebSocket to hear the Decline.
 */
package com.selbemex.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selbemex.entities.IncomingCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import standin.ConferenceServer;
import standin.RegistrationServer;
import standin.StandIn;

/**
 * The registration jobs: VCRegistrationUtil → VCService → VCRegistration → the stand-in registration server.
 * The stand-in serves TLS with the JDK's own provider, which cannot start while Conscrypt comes first.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VCServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled from the receiver, which runs when the main looper is idled; drained by await().
     * Broadcasts that await() skips are consumed and lost.
     */
    private final BlockingQueue<Intent> events = new LinkedBlockingQueue<>();
    private ConferenceServer conference;
    private RegistrationServer registration;
    private ServiceController<VCService> service;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        JsonObject cfg = StandIn.config(StandIn.DEFAULT_CONFIG);
        conference = new ConferenceServer(0, cfg.getAsJsonObject("conference"));
        conference.start();
        registration = new RegistrationServer(0, cfg.getAsJsonObject("registration"), conference);
        registration.start();
        // Registered before any login, so no VC_ACTION broadcast is missed.
        app.registerReceiver(receiver, new IntentFilter(VCService.VC_ACTION));
    }

    @After
    public void tearDown() {
        // A logout only takes effect once its intent is handed to the service, so start() runs
        // before destroy().
        if (service != null) {
            VCRegistrationUtil.logout(app);
            start();
            service.destroy();
        }
        registration.stop();
        conference.stop();
    }

    /** Points the SDK at the stand-in; one platform long-polls, the other keeps a WebSocket. */
    private void platform(boolean shiTong) {
        // commit() writes synchronously, so the service reads the new addresses and platform flag
        // on its next command.
        app.getSharedPreferences("selbemex", Context.MODE_PRIVATE).edit()
                .putString("apiServer", "127.0.0.1:" + conference.port())
                .putString("newApiServer", "127.0.0.1:" + registration.port())
                .putBoolean("shiTongPlatform", shiTong).commit();
    }

    /** Hands the service the intent that VCRegistrationUtil started, as the system would. */
    private void start() {
        // Takes the next started-service intent and fails if none was started. The service is
        // built once and reused, so every command reaches the same instance. startCommand(0, 1)
        // passes flags 0 and start id 1.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        if (service == null) {
            service = Robolectric.buildService(VCService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    /** The next broadcast with this msg (and this payload, unless null); others are skipped. */
    private Intent await(String msg, Object data) throws InterruptedException {
        // Idles the main looper before each 20 ms poll so queued broadcasts are delivered. The
        // payload is compared with equals on the extra: a Boolean true matches MSG_ONLINE_STATUS
        // with true. It gives up after 10 s with an AssertionError that names msg and data.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i = events.poll(20, TimeUnit.MILLISECONDS);
            if (i != null && msg.equals(i.getStringExtra(VCService.MSG))
                    && (data == null || data.equals(i.getExtras().get(VCService.DATA_BROADCAST)))) {
                return i;
            }
        }
        throw new AssertionError("no broadcast " + msg + " " + data);
    }

    private void login(boolean shiTong, String password) {
        platform(shiTong);
        // The null second argument is passed through unchanged; only the account and password vary
        // between tests.
        VCRegistrationUtil.login(app, null, "alice", password);
        start();
    }

    @Test
    public void loginSucceedsWithUserInfoAndFailsOnWrongPassword() throws Exception {
        // The wrong password comes first; the successful login then reuses the same service
        // instance.
        login(false, "wrong");
        String failed = await(VCService.MSG_LOGIN_FAILED, null).getStringExtra(VCService.DATA_BROADCAST);
        assertTrue(failed, failed.contains("wrong account or password"));
        // a foreground service, declared in the manifest
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        assertNotNull(app.getPackageManager().getServiceInfo(new ComponentName(app, VCService.class), 0));
        login(false, "alice123");
        String info = await(VCService.MSG_USER_INFO, null).getStringExtra(VCService.DATA_BROADCAST);
        assertTrue(info, info.contains("\"trueName\":\"Alice\""));
        await(VCService.MSG_LOGIN_SUCCESS, null);
    }

    @Test
    public void onlineWhilePollingOfflineWhenServerStops() throws Exception {
        login(true, "alice123");
        await(VCService.MSG_SESSION_ID, null);
        await(VCService.MSG_ONLINE_STATUS, true);
        // Stopping the servers must bring an online-status false broadcast within await()'s 10 s.
        registration.stop();
        conference.stop();
        await(VCService.MSG_ONLINE_STATUS, false);
    }

    @Test
    public void onlineWhileConnectedOfflineWhenServerStops() throws Exception {
        login(false, "alice123");
        await(VCService.MSG_ONLINE_STATUS, true);
        registration.stop();
        await(VCService.MSG_ONLINE_STATUS, false);
    }

    @Test
    public void incomingCallAndItsCancel() throws Exception {
        login(false, "alice123");
        await(VCService.MSG_ONLINE_STATUS, true);
        // ring() sends an incoming call to alice from "Bob" for conference 1001; cancel()
        // withdraws it.
        registration.ring("alice", "1001", "Bob");
        IncomingCall call = (IncomingCall) await(VCService.MSG_INCOMING, null).getSerializableExtra(VCService.DATA_BROADCAST);
        assertEquals("1001", call.getConferenceAlias());
        assertTrue(call.toString(), call.toString().contains("callerName='Bob'"));
        registration.cancel("alice");
        await(VCService.MSG_INCOMING_CANCELLED, null);
    }

    @Test
    public void hangupRejectsTheCallOnTheServer() throws Exception {
        // end_session at the MCU over the WebSocket platform (its zjcloud form), then reject_listen over the
        // long-poll one; the conference hears the Decline
        BlockingQueue<String> heard = watch("1001");
        for (boolean shiTong : new boolean[]{false, true}) {
            login(shiTong, "alice123");
            await(VCService.MSG_ONLINE_STATUS, true);
            JsonObject ring = registration.ring("alice", "1001", "Bob");
            IncomingCall call = (IncomingCall) await(VCService.MSG_INCOMING, null).getSerializableExtra(VCService.DATA_BROADCAST);
            assertEquals(ring.get("token").getAsString(), call.getToken());
            // The invitation is built from the ring's time and bsskey. dot_out_call answers code
            // 200 while the invitation stands, and the loop below waits until it no longer does.
            String invitation = "{\"joinAccount\":\"1001\",\"timestamp\":\"" + ring.get("time").getAsString()
                    + "\",\"secret_key\":\"" + ring.get("bsskey").getAsString() + "\"}";
            assertTrue(dotOutCall(invitation).contains("\"code\":200"));
            // Hang-up with 2 must reject the invitation on the server. The Decline carries reason
            // "2" on the long-poll platform and "refuse" on the WebSocket one.
            VCRegistrationUtil.hangup(app, 2);
            start();
            long end = System.currentTimeMillis() + 10000;
            while (dotOutCall(invitation).contains("\"code\":200")) {
                assertTrue("the invitation still stands", System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
            String decline;
            // Other conference events on the socket are skipped until a Decline arrives. Each poll
            // waits at most 10 s.
            do {
                decline = heard.poll(10, TimeUnit.SECONDS);
                assertNotNull("no Decline", decline);
            } while (!decline.contains("\"Decline\""));
            assertTrue(decline, decline.contains(shiTong ? "\"reason\":\"2\"" : "\"reason\":\"refuse\""));
            VCRegistrationUtil.logout(app);
            start();
            // Logout and a cleared queue, so the next round's awaits cannot match this round's
            // broadcasts.
            events.clear();
        }
    }

    /** The events that a guest of the conference hears on its socket. */
    private BlockingQueue<String> watch(String alias) throws Exception {
        String base = "127.0.0.1:" + conference.port() + "/";
        // Joins as guest "Bob" to get a session token, then opens the event socket with that
        // token. OkHttp delivers each text message on its own thread into the queue.
        Request join = new Request.Builder().url("http://" + base + "api/services/" + alias + "/new_session")
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"display_name\":\"Bob\"}")).build();
        String token;
        try (Response response = new OkHttpClient().newCall(join).execute()) {
            token = JsonParser.parseString(response.body().string()).getAsJsonObject().getAsJsonObject("result").get("token").getAsString();
        }
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        new OkHttpClient().newWebSocket(new Request.Builder().url("ws://" + base + "wapi/services/" + alias + "/wsevents?token=" + token).build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket ws, String text) {
                        heard.add(text);
                    }
                });
        return heard;
    }

    private String dotOutCall(String json) throws Exception {
        // Returns the raw response body; callers only look for "\"code\":200" in it.
        Request request = new Request.Builder().url("http://127.0.0.1:" + conference.port() + "/api/v3/meet/dot_out_call.shtml")
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    @Test
    public void logoutByTheUserAndByTheServer() throws Exception {
        login(true, "alice123");
        await(VCService.MSG_ONLINE_STATUS, true);
        // A kick from the server must produce MSG_LOGOUT and end the server-side session. A user
        // logout then sends online-status false and ends it as well.
        registration.kick("alice");
        await(VCService.MSG_LOGOUT, null);
        awaitOffline();
        login(true, "alice123");
        await(VCService.MSG_ONLINE_STATUS, true);
        assertTrue(registration.online("alice"));
        VCRegistrationUtil.logout(app);
        start();
        await(VCService.MSG_ONLINE_STATUS, false);
        awaitOffline();
    }

    /** The server's session ends once the client's logout has reached it. */
    private void awaitOffline() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Polls the server every 50 ms for up to 10 s until alice's session is gone.
        while (registration.online("alice")) {
            assertTrue("still logged in", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void startWithoutCommandLogsInFromSavedSettings() throws Exception {
        login(false, "alice123");
        await(VCService.MSG_LOGIN_SUCCESS, null);
        VCRegistrationUtil.logout(app);
        start();
        // Destroyed and set to null so start() builds a fresh VCService, one that starts without
        // any command from VCRegistrationUtil.
        service.destroy();
        service = null;
        events.clear();
        // The plain intent carries no command. The new service must log in again from the settings
        // saved by the earlier login, and report success and online status.
        app.startService(new Intent(app, VCService.class));
        start();
        await(VCService.MSG_LOGIN_SUCCESS, null);
        await(VCService.MSG_ONLINE_STATUS, true);
    }
}
