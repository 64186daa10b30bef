/*
 * Checks whiteboards end to end through meetings joined with Meetings, which returns each
 * participant's Events and exposes their SELBEMEX in join order. The local board is drawn on with
 * synthetic touches, and its state is read back from the luma of the frames it sends as a
 * presentation and from a saved PNG. For the two-way board, a DataCallBack bridges a
 * WhiteBoardView to the host's SELBEMEX, and the guest's Events show each add, delete, clear and
 * stop arriving. NATIVE graphics mode makes Robolectric actually draw, which the pixel checks rely
 * on.
 */
package com.selbemex;

import static com.selbemex.SELBEMEXTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.selbemex.SELBEMEXTest.Events;
import com.selbemex.entities.WhiteboardPayload;
import com.selbemex.webrtc.RTCManager;
import com.selbemex.widget.WhiteBoardView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.webrtc.VideoFrame;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** The local whiteboard sent as a presentation, and the two-way whiteboard through the stand-in conference server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WhiteboardTest {
    /**
     * Started for each test and stopped in tearDown; get(i) follows join order.
     */
    private Meetings meetings;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        meetings = new Meetings();
        // A running activity gives the boards a window to lay out in.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        meetings.stop();
    }

    /** Shows the board at its size, as an app's layout does. */
    private WhiteBoardView show(WhiteBoardView board) {
        // The layout params use the board's own size, and idling lets layout finish before any
        // touches arrive.
        activity.setContentView(board, new ViewGroup.LayoutParams(board.getViewWidth(), board.getViewHeight()));
        shadowOf(Looper.getMainLooper()).idle();
        return board;
    }

    /** A finger drawn across the board from (x0, y) to (x1, y). */
    private static void stroke(WhiteBoardView board, float x0, float x1, float y) {
        long t = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // Moves go in steps of 20 px: from 20 to 300 that means moves at 40 through 300, fourteen
        // of them, followed by the up at 300.
        for (float x = x0 + 20; x <= x1; x += 20) {
            board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y, 0));
    }

    @Test
    public void localWhiteboardDrawsUndoesClearsSavesAndIsSent() throws Exception {
        // Bob joins first as a guest, so get(1) below is Alice, who has the host pin.
        Events bob = meetings.join(activity, "1001", "", "Bob");
        Events alice = meetings.join(activity, "1001", "123456", "Alice");
        SELBEMEX sx = meetings.get(1);
        // Starts a 320x180 board with a black pen of width 8, and shows it at that size.
        WhiteBoardView board = show(sx.startWhiteboard(320, 180, Color.BLACK, 8));
        alice.await("onPresentationShareState", e -> (boolean) e[1]);
        bob.await("onPresentation", e -> (boolean) e[1]);

        // the luma of the sent picture at (120, 90): white 235, black 16
        int[] sent = {-1};
        // Takes the key of the first local stream as the one whose frames the sink inspects.
        String stream = RTCManager.getInstance().localStreams.keySet().iterator().next();
        RTCManager.getInstance().addDisplaySink(stream, frame -> {
            // toI420 hands out a buffer that must be released after reading, which the release
            // below does.
            VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
            // Reads row 90, column 120 of the Y plane, indexing through the stride because rows
            // may be longer than the width.
            sent[0] = i420.getDataY().get(90 * i420.getStrideY() + 120) & 0xff;
            i420.release();
        });
        // sent stays -1 until the first frame arrives; a value above 200 means white.
        until(() -> sent[0] > 200, "the blank board sent");
        // The stroke at y 90 runs from 20 to 300, so it crosses the sampled x of 120.
        stroke(board, 20, 300, 90);
        until(() -> sent[0] < 50, "the stroke sent");
        // fallback undoes the last stroke, which brings the sample back to white.
        board.fallback();
        until(() -> sent[0] > 200, "the stroke undone");

        stroke(board, 20, 300, 90);
        File png = new File(activity.getCacheDir(), "board.png");
        board.save(png.getPath());
        byte[] saved = Files.readAllBytes(png.toPath());
        // The saved PNG holds the redrawn stroke in black at the same point.
        assertEquals(Color.BLACK, BitmapFactory.decodeByteArray(saved, 0, saved.length).getPixel(120, 90));
        board.clear();
        until(() -> sent[0] > 200, "the board cleared");

        sx.stopWhiteboard();
        bob.await("onPresentation", e -> !(boolean) e[1]);
    }

    @Test
    public void twoWayWhiteboardIsSharedWithTheOthers() {
        Events bob = meetings.join(activity, "1001", "", "Bob");
        Events alice = meetings.join(activity, "1001", "123456", "Alice");
        String aliceUuid = (String) alice.await("onConnected")[1];
        SELBEMEX sxBob = meetings.get(0);
        SELBEMEX sxAlice = meetings.get(1);
        Bitmap background = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.YELLOW);
        sxAlice.startTwoWayWhiteboard(background, true, false);
        // Bob's start event names Alice's uuid first.
        bob.await("onWhiteboardStart", e -> aliceUuid.equals(e[1]) && (boolean) e[2]);
        // The first image Bob receives is the 320-wide background.
        assertEquals(320, ((Bitmap) bob.await("onWhiteboardImageUpdate")[1]).getWidth());
        sxAlice.updateWhiteboardImage(Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
        // The count reaches two once the 160x90 replacement arrives.
        until(() -> bob.count("onWhiteboardImageUpdate") == 2, "the new background");

        // Alice draws on her board: the stroke is added, and Bob's board draws it at his board's scale
        WhiteBoardView aliceBoard = show(new WhiteBoardView(activity, 320, 180, Color.BLUE, 4));
        // Holds the cmdid the meeting assigns to the stroke; it stays 0 until the add's reply
        // arrives.
        int[] cmdid = {0};
        aliceBoard.setDataCallBack(new WhiteBoardView.DataCallBack() {
            @Override
            public void onPayload(WhiteboardPayload payload, com.selbemex.callbacks.VCCallback callback) {
                // The board's own callback runs first so the board learns the id too; args[0] is
                // that cmdid.
                sxAlice.addWhiteboardPayload(payload, args -> {
                    callback.invoke(args);
                    cmdid[0] = (int) args[0];
                });
            }

            @Override
            public void onDelete(int id) {
                // An undo on the board reaches the meeting through this path.
                sxAlice.deleteWhiteboardPayload(id);
            }
        });
        stroke(aliceBoard, 20, 300, 90);
        Object[] added = bob.await("onWhiteboardAddPayload");
        until(() -> cmdid[0] != 0, "the payload's cmdid");
        // Bob's add event carries the same cmdid first and the payload second.
        assertEquals(cmdid[0], added[1]);
        // Bob's board is half the size of Alice's, 160x90.
        WhiteBoardView bobBoard = new WhiteBoardView(activity, 160, 90, Color.BLACK, 4);
        bobBoard.updateByPaload((int) added[1], (WhiteboardPayload) added[2]);
        // Alice's stroke at y 90 on a 320x180 board lands at y 45 on the 160x90 board, and x 60
        // lies inside the scaled span of 10 to 150, so the pixel is blue.
        assertEquals(Color.BLUE, bobBoard.getCanvasBitmap().getPixel(60, 45));

        // Bob joins the board: he gets what is on it
        Object[][] joined = new Object[1][];
        sxBob.joinWhiteboard(args -> joined[0] = args);
        until(() -> joined[0] != null, "the board's payloads");
        // The first argument is a map of the board's payloads keyed by cmdid.
        assertTrue(((Map<?, ?>) joined[0][0]).containsKey(cmdid[0]));

        // Alice undoes her stroke: it is deleted for Bob
        aliceBoard.fallback();
        // The delete event carries the cmdid of the undone stroke.
        bob.await("onWhiteboardDeletePayload", e -> e[1].equals(cmdid[0]));

        // once Alice shares the board, Bob draws on it too
        long updates = bob.count("onConferenceUpdate");
        sxAlice.setWhiteboardShared(true);
        until(() -> bob.count("onConferenceUpdate") > updates, "the board shared");
        // Once the board is shared, Bob sends Alice's payload back and Alice receives it.
        sxBob.addWhiteboardPayload((WhiteboardPayload) added[2], args -> { });
        alice.await("onWhiteboardAddPayload");
        // Clearing and stopping are done from Alice's side, and Bob sees each step.
        sxAlice.clearWhiteboardPayload();
        bob.await("onWhiteboardClearPayload");
        sxAlice.stopTwoWayWhiteboard();
        bob.await("onWhiteboardStop");
    }
}
