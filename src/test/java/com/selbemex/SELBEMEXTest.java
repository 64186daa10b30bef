/*
 * Drives whole meetings end to end. Each test starts a ConferenceServer on a free port, points the
 * SDK at it through its preferences, and builds one SELBEMEX per participant through join. Every
 * listener callback and every CallBack result lands in an Events log. The tests wait on those
 * logs, or on the server's own participant and conference state, through until, which pumps the
 * Robolectric main looper. Each meeting is kept in meetings so that tearDown can disconnect them
 * all and wait for the server's participant list to empty before stopping it.
 */
package com.selbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selbemex.callbacks.CallBack;
import com.selbemex.entities.ErrorCode;
import com.selbemex.entities.Participant;
import com.selbemex.listeners.SELBEMEXListener;
import com.selbemex.webrtc.RTCManager;
import com.selbemex.webrtc.RTCManagerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.ConferenceServer;

/** Meetings through SELBEMEX, its calls and the stand-in engine, against the stand-in conference server. */
@RunWith(RobolectricTestRunner.class)
public class SELBEMEXTest {
    /**
     * Conference 1001 accepts the host pin 123456 and an empty guest pin. Because config is a
     * per-instance field, a test may change expires before startServer without affecting other
     * tests.
     */
    private final JsonObject config = JsonParser.parseString("{expires:120,conferences:[{number:'1001',alias:'1001',"
            + "hostPin:'123456',guestPin:'',isRecord:true,isLive:true}]}").getAsJsonObject();
    /**
     * Holds the meetings in join order, so get(0) is the first joiner; tearDown disconnects each
     * one.
     */
    private final List<SELBEMEX> meetings = new ArrayList<>();
    private Application app;
    private ConferenceServer server;

    /** What one listener was told, in order: the method's name, then its arguments. */
    static class Events {
        final List<Object[]> list = new ArrayList<>();
        /**
         * A dynamic proxy implements every SELBEMEXListener method at once, so the log needs no
         * change when the interface grows. Each call is stored as the method name followed by its
         * arguments; null args means the method takes no parameters.
         */
        final SELBEMEXListener listener = (SELBEMEXListener) Proxy.newProxyInstance(SELBEMEXListener.class.getClassLoader(),
                new Class<?>[]{SELBEMEXListener.class}, (proxy, method, args) -> {
                    List<Object> event = new ArrayList<>(Arrays.asList(method.getName()));
                    if (args != null) {
                        event.addAll(Arrays.asList(args));
                    }
                    add(event.toArray());
                    // Returning null suits void listener methods.
                    return null;
                });

        void add(Object... event) {
            // Callbacks may arrive on threads other than the test's own, so every read and write
            // of list takes its lock.
            synchronized (list) {
                list.add(event);
            }
        }

        /** The first event of that name whose arguments match, or null. */
        Object[] find(String name, Predicate<Object[]> match) {
            synchronized (list) {
                for (Object[] e : list) {
                    if (e[0].equals(name) && match.test(e)) {
                        return e;
                    }
                }
            }
            return null;
        }

        /** How many events of that name came. */
        long count(String name) {
            synchronized (list) {
                return list.stream().filter(e -> name.equals(e[0])).count();
            }
        }

        /**
         * Polls find through until, so the main looper keeps running while waiting. On timeout the
         * failure message includes the whole log through toString.
         */
        Object[] await(String name, Predicate<Object[]> match) {
            // A one-element array lets the lambda store the match while the variable stays
            // effectively final.
            Object[][] found = new Object[1][];
            until(() -> (found[0] = find(name, match)) != null, name + " in " + this);
            return found[0];
        }

        Object[] await(String name) {
            return await(name, e -> true);
        }

        /** Waits for the event socket: every new one gets the stage. */
        void awaitSocket() {
            await("onStageVoice");
        }

        @Override
        public String toString() {
            synchronized (list) {
                StringBuilder s = new StringBuilder();
                list.forEach(e -> s.append(Arrays.toString(e)).append('\n'));
                return s.toString();
            }
        }
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void until(BooleanSupplier condition, String what) {
        // The condition is checked before the deadline, so one that already holds returns at once
        // without idling the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Idling runs work posted to the main thread, such as listener callbacks; the short
            // sleep gives background threads time to deliver theirs.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Permissions are granted before any meeting opens the camera or microphone;
        // refusedMediaIsReported revokes them again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Registers a front-facing camera with id 0 so that video calls have a capture device.
        RTCManagerTest.addCamera(app, "0", CameraMetadata.LENS_FACING_FRONT);
    }

    @After
    public void tearDown() {
        // Every meeting is disconnected first, then the wait makes sure the server has seen
        // everyone leave before it stops.
        for (SELBEMEX m : meetings) {
            m.disconnect();
        }
        // server is null when the test never started one or has already stopped it itself.
        if (server != null) {
            until(() -> server.participants("1001").size() == 0, "everyone leaving");
            server.stop();
        }
    }

    /** Starts the stand-in on a free port and points the SDK's apiServer at it. */
    private void startServer() throws Exception {
        // Port 0 lets the server take any free port, which is read back through server.port().
        server = new ConferenceServer(0, config);
        server.start();
        // commit writes synchronously, so the address is stored before join creates the SELBEMEX.
        app.getSharedPreferences(SELBEMEXPreferences.NAME, Context.MODE_PRIVATE).edit().putString("apiServer", "127.0.0.1:" + server.port()).commit();
    }

    /** A meeting of its own, joining 1001 with that pin and call type; the CallBack's answers are events too. */
    private Events join(String name, String pin, SELBEMEX.CallType type) {
        Events events = new Events();
        SELBEMEX sx = new SELBEMEX(app);
        meetings.add(sx);
        // The listener and the call type are set before connect.
        sx.setSELBEMEXListener(events.listener);
        sx.setCallType(type);
        sx.connect("1001", pin, name, new CallBack() {
            @Override
            public void success(String message) {
                events.add("success", message);
            }

            @Override
            public void failure(String error) {
                events.add("failure", error);
            }
        });
        return events;
    }

    /**
     * Looks a participant up by display_name in the server's list. It returns null once they have
     * left, which the waits for leaving rely on.
     */
    private JsonObject participant(String name) {
        for (JsonElement p : server.participants("1001")) {
            if (p.getAsJsonObject().get("display_name").getAsString().equals(name)) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void joinAndLeave() throws Exception {
        startServer();
        Events alice = join("Alice", "123456", SELBEMEX.CallType.video);
        // The first argument of onConnected is the participant's own uuid, which onLocalVideo then
        // reports for the local view.
        String uuid = (String) alice.await("onConnected")[1];
        alice.await("onCallConnected");
        alice.await("onLocalVideo", e -> uuid.equals(e[1]));
        alice.await("onRemoteVideo");
        until(() -> participant("Alice").get("has_media").getAsBoolean(), "media on the server");

        meetings.get(0).disconnect();
        until(() -> participant("Alice") == null, "Alice leaving");
    }

    @Test
    public void wrongPinFailsTheJoinAndAnUnreachableServerTheConnection() throws Exception {
        startServer();
        Events alice = join("Alice", "654321", SELBEMEX.CallType.audio);
        Object[] error = alice.await("onError");
        assertEquals(ErrorCode.joinConferenceFailed, error[1]);
        assertEquals("wrong password", error[2]);
        // A refused pin must not produce onConnected.
        assertNull(alice.find("onConnected", e -> true));

        // With the server stopped, the failure comes through the CallBack rather than the
        // listener, and it carries the description of apiServerConnectFailed.
        server.stop();
        Events bob = join("Bob", "123456", SELBEMEX.CallType.audio);
        bob.await("failure", e -> ErrorCode.apiServerConnectFailed.getDescription().equals(e[1]));
        // The server is already stopped, so tearDown must not wait on it.
        server = null;
    }

    @Test
    public void muteAndUnmuteSendTheLocalStatus() throws Exception {
        startServer();
        Events alice = join("Alice", "123456", SELBEMEX.CallType.video);
        alice.await("onCallConnected");
        SELBEMEX sx = meetings.get(0);
        sx.setAudioEnable(false);
        until(() -> participant("Alice").get("audio_muted").getAsBoolean(), "audio muted on the server");
        sx.setVideoEnable(false);
        until(() -> participant("Alice").get("video_muted").getAsBoolean(), "video muted on the server");
        // Muting also disables the local audio track, not only the flag on the server; the unmute
        // below turns it back on.
        assertFalse(localTrack("audio").enabled());
        sx.setAudioEnable(true);
        until(() -> !participant("Alice").get("audio_muted").getAsBoolean(), "audio unmuted on the server");
        sx.setVideoEnable(true);
        until(() -> !participant("Alice").get("video_muted").getAsBoolean(), "video unmuted on the server");
        assertTrue(localTrack("audio").enabled());
    }

    /** The local track of that kind that the call sends. */
    private static org.webrtc.MediaStreamTrack localTrack(String kind) {
        for (org.webrtc.MediaStream stream : RTCManager.getInstance().localStreams.values()) {
            // Chooses the track list by kind and returns the first track of the first stream that
            // has one.
            List<? extends org.webrtc.MediaStreamTrack> tracks = kind.equals("audio") ? stream.audioTracks : stream.videoTracks;
            if (!tracks.isEmpty()) {
                return tracks.get(0);
            }
        }
        throw new AssertionError("no local " + kind + " track");
    }

    @Test
    public void secondParticipantJoinsUpdatesAndLeaves() throws Exception {
        startServer();
        Events alice = join("Alice", "123456", SELBEMEX.CallType.audio);
        alice.await("onCallConnected");
        // An empty pin joins as a guest, as the role assertion below shows, and CallType.none
        // starts no media call.
        Events bob = join("Bob", "", SELBEMEX.CallType.none);
        String bobUuid = (String) bob.await("onConnected")[1];
        Participant added = (Participant) alice.await("onAddParticipant", e -> bobUuid.equals(((Participant) e[1]).getUuid()))[1];
        assertEquals("Bob", added.getDisplay_name());
        assertEquals("guest", added.getRole());

        // Bob renames himself, and Alice sees the new name as overlay_text.
        meetings.get(1).setParticipantName(bobUuid, "Robert");
        alice.await("onUpdateParticipant", e -> "Robert".equals(((Participant) e[1]).getOverlay_text()));
        meetings.get(1).disconnect();
        alice.await("onRemoveParticipant", e -> bobUuid.equals(e[1]));
        // Alice's own participant map drops Bob too, not only the listener event.
        assertFalse(meetings.get(0).getParticipants().containsKey(bobUuid));
    }

    @Test
    public void chatIsSentAndReceived() throws Exception {
        startServer();
        Events alice = join("Alice", "123456", SELBEMEX.CallType.none);
        Events bob = join("Bob", "", SELBEMEX.CallType.none);
        // onStageVoice marks each event socket as open; both must be open before sending, so that
        // the message has a receiver.
        alice.awaitSocket();
        bob.awaitSocket();
        meetings.get(1).sendChatMessage("hello, Alice");
        JsonObject chat = JsonParser.parseString((String) alice.await("onChatMessage")[1]).getAsJsonObject();
        assertEquals("Bob", chat.get("origin").getAsString());
        assertEquals("hello, Alice", chat.get("payload").getAsString());
        // The sender gets no echo of its own chat message.
        assertNull(bob.find("onChatMessage", e -> true));
    }

    @Test
    public void hostControlsTheParticipants() throws Exception {
        startServer();
        Events alice = join("Alice", "123456", SELBEMEX.CallType.none);
        String me = (String) alice.await("onConnected")[1];
        Events bob = join("Bob", "", SELBEMEX.CallType.none);
        String bobUuid = (String) bob.await("onConnected")[1];
        bob.awaitSocket();
        alice.await("onAddParticipant", e -> bobUuid.equals(((Participant) e[1]).getUuid()));
        SELBEMEX sx = meetings.get(0);

        // Alice joined with the host pin; these requests all target Bob.
        sx.setParticipantMute(bobUuid, true);
        sx.setParticipantRole(bobUuid, "chair");
        sx.setParticipantSpotlight(bobUuid, true);
        sx.setParticipantStick(bobUuid, true);
        sx.raiseHand();
        // the requests go out side by side: each is awaited, in whatever order they land
        until(() -> {
            JsonObject b = participant("Bob");
            // The server stores is_muted as the string YES and spotlight as a number above zero.
            return "YES".equals(b.get("is_muted").getAsString()) && "chair".equals(b.get("role").getAsString())
                    && b.get("spotlight").getAsLong() > 0 && b.get("stick").getAsBoolean() && participant("Alice").has("hand_time");
        }, "mute, role, spotlight, stick and hand");
        // Setting Bob's role to chair reaches him as onRoleUpdate with HOST.
        bob.await("onRoleUpdate", e -> "HOST".equals(e[1]));
        // clearHand takes the uuid of whoever raised the hand, which here is Alice herself.
        sx.clearHand(me);
        until(() -> !participant("Alice").has("hand_time"), "hand cleared");

        // The dialled SIP address shows up as a participant named Room, whose uuid is then used to
        // hang it up.
        sx.dialOut("sip:room@127.0.0.1", "sip", "Room", "guest");
        String room = ((Participant) alice.await("onAddParticipant", e -> "Room".equals(((Participant) e[1]).getDisplay_name()))[1]).getUuid();
        sx.disconnectParticipant(room);
        alice.await("onRemoveParticipant", e -> room.equals(e[1]));
    }

    @Test
    public void hostControlsTheConference() throws Exception {
        startServer();
        Events alice = join("Alice", "123456", SELBEMEX.CallType.none);
        alice.await("onConnected");
        SELBEMEX sx = meetings.get(0);
        // Three conference switches are sent together, and one wait checks all three flags in the
        // server's status.
        sx.setConferenceLock(true);
        sx.setMuteAllGuests(true);
        sx.allowGuestCall(false);
        until(() -> server.status("1001").get("locked").getAsBoolean() && server.status("1001").get("guests_muted").getAsBoolean()
                && !server.status("1001").get("allow_guest_call").getAsBoolean(), "locked, guests muted, no guest calls");

        // The roster must contain Alice herself before the live and record switches below.
        until(() -> sx.getParticipants().size() == 1, "the participants known");
        sx.switchLiving(true);
        // Each switch is confirmed by its own listener event, with the new state as the first
        // argument.
        alice.await("onLiveState", e -> (boolean) e[1]);
        sx.switchRecorder(true);
        alice.await("onRecordState", e -> (boolean) e[1]);
        // By this point both flags are also set on the server.
        assertTrue(server.status("1001").get("live_status").getAsBoolean() && server.status("1001").get("record_status").getAsBoolean());
        sx.switchLiving(false);
        sx.switchRecorder(false);
        // Each wait matches only on false, so the earlier true events of the same name do not
        // satisfy it.
        alice.await("onLiveState", e -> !(boolean) e[1]);
        alice.await("onRecordState", e -> !(boolean) e[1]);

        // Bob joins with the host pin as well, giving disconnectAll a second meeting to end.
        Events bob = join("Bob", "123456", SELBEMEX.CallType.none);
        bob.awaitSocket();
        sx.disconnectAll();
        // Bob's meeting ends with this reason; Alice's own onDisconnect is awaited without
        // checking its reason.
        bob.await("onDisconnect", e -> "Conference terminated by the host".equals(e[1]));
        alice.await("onDisconnect");
        assertEquals(0, server.participants("1001").size());
    }

    @Test
    public void callLayoutFollowsTheLayoutEvents() throws Exception {
        startServer();
        // Simulcast is switched on in the preferences before join.
        app.getSharedPreferences(SELBEMEXPreferences.NAME, Context.MODE_PRIVATE).edit().putBoolean("simulcast", true).commit();
        Events alice = join("Alice", "123456", SELBEMEX.CallType.video);
        alice.await("onCallConnected");
        // Adds a participant named Room directly on the server, outside the SDK, and returns its
        // uuid.
        String room = server.join("1001", "Room", false);
        alice.await("onLayoutUpdateParticipants", e -> ((List<?>) e[1]).contains(room));
        // onAddView carries the uuid first and the kind of view as its third argument.
        alice.await("onAddView", e -> room.equals(e[1]) && "video".equals(e[3]));
        alice.await("onRemoteStream", e -> room.equals(e[1]));

        SELBEMEX sx = meetings.get(0);
        sx.updateClayout("2:4");
        alice.await("onLayoutUpdate", e -> "2:4".equals(e[1]));
        // Overrides the layout with Room in it; the event reports the new layout string 1:0.
        sx.overrideClayout(true, "1:0", Arrays.asList(room), true, false);
        alice.await("onLayoutUpdate", e -> "1:0".equals(e[1]));
        sx.setLayout("2:0", "3:0");
        // setLayout("2:0", "3:0") is answered with 2:0 in both the second and the third argument,
        // not with 3:0.
        alice.await("onLayoutUpdate", e -> "2:0".equals(e[2]) && "2:0".equals(e[3]));
        // Removing Room on the server takes its view away in the app.
        server.leave("1001", room);
        alice.await("onRemoveView", e -> room.equals(e[1]));
    }

    @Test
    public void mediaStatisticsCoverTheCall() throws Exception {
        startServer();
        Events alice = join("Alice", "123456", SELBEMEX.CallType.video);
        alice.await("onCallConnected");
        SELBEMEX sx = meetings.get(0);
        // Statistics fill in over time, so this polls until outgoing video reports a frame rate
        // above zero.
        until(() -> sx.getMediaStatistics().stream().anyMatch(m -> "video".equals(m.getMediaType()) && "out".equals(m.getDirection())
                && m.getFrameRate() > 0), "outgoing video statistics");
        assertTrue(sx.getMediaStatistics().stream().anyMatch(m -> "audio".equals(m.getMediaType())));
    }

    @Test
    public void tokenIsRefreshedUntilTheThirdFailure() throws Exception {
        // A lifetime of 1 instead of 120 makes token refreshes happen soon after joining.
        config.addProperty("expires", 1);
        startServer();
        Events alice = join("Alice", "123456", SELBEMEX.CallType.none);
        String me = (String) alice.await("onConnected")[1];
        SELBEMEX sx = meetings.get(0);
        // token is read directly; a different value later means a refresh has succeeded.
        String first = sx.token;
        until(() -> !first.equals(sx.token), "a new token");
        // Once the server drops Alice, the refreshes fail and the meeting ends with the timer
        // reason.
        server.leave("1001", me);
        alice.await("onDisconnect", e -> "Timer expired awaiting token refresh".equals(e[1]));
    }

    @Test
    public void mediaCallReconnects() throws Exception {
        startServer();
        Events alice = join("Alice", "123456", SELBEMEX.CallType.video);
        alice.await("onRemoteVideo");
        SELBEMEX sx = meetings.get(0);
        // Kept to show that the reconnect opens a new call instead of reusing the old one.
        String firstCall = sx.callUUID;
        sx.reconnectOnlyMediaCall();
        alice.await("onCallReconnected");
        // The new remote stream arrives under the new callUUID.
        alice.await("onRemoteStream", e -> sx.callUUID.equals(e[1]));
        assertEquals(SELBEMEX.State.CONNECTED, sx.state);
        assertFalse(firstCall.equals(sx.callUUID));
        until(() -> participant("Alice").get("has_media").getAsBoolean(), "the new call's ack");

        // After a full disconnect, reconnectOnlyMediaCall leaves the state at DISCONNECTED.
        sx.disconnect();
        sx.reconnectOnlyMediaCall();
        assertEquals(SELBEMEX.State.DISCONNECTED, sx.state);
    }

    @Test
    public void refusedMediaIsReported() throws Exception {
        startServer();
        // Revokes what setUp granted, so capturing media is refused.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Both the audio and the custom call types end the join with joinConferenceFailed when
        // media is refused.
        join("Alice", "123456", SELBEMEX.CallType.audio).await("onError", e -> e[1] == ErrorCode.joinConferenceFailed);
        join("Bob", "123456", SELBEMEX.CallType.custom).await("onError", e -> e[1] == ErrorCode.joinConferenceFailed);
    }

    @Test
    @Config(qualifiers = "large")
    public void trialEndsTheMeetingAfterThirtyMinutes() throws Exception {
        startServer();
        Events alice = join("Alice", "123456", SELBEMEX.CallType.audio);
        alice.await("onCallConnected");
        // A false authorization status is what starts the thirty-minute limit checked below.
        alice.await("onAuthorizationStatus", e -> !(boolean) e[1]);
        // idleFor advances the main looper's clock, so 29 minutes pass at once without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertNull(alice.find("onError", e -> e[1] == ErrorCode.unauthorized));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // The last minute brings the total to thirty, which ends the meeting with unauthorized.
        alice.await("onError", e -> e[1] == ErrorCode.unauthorized);
        assertEquals(SELBEMEX.State.DISCONNECTED, meetings.get(0).state);
        until(() -> participant("Alice") == null, "Alice leaving");
    }
}
