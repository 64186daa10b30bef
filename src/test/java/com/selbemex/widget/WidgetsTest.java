/*
 * Exercises view and helper classes under Robolectric with native graphics, so bitmaps hold real
 * pixels. It covers PDFUtil's page rendering and 16:9 fitting, VCWindowManager's floating button,
 * DragFrameLayout, DoubleClickListener, WhiteBoardView and FaceUnityUtil's frame copy. Touches are
 * synthetic MotionEvents passed to dispatchTouchEvent. Time-based behaviour is driven by idling
 * the main looper for a set duration rather than by sleeping.
 */
package com.selbemex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbemex.R;
import com.selbemex.activities.VCVideoTVActivity;
import com.selbemex.callbacks.VCCallback;
import com.selbemex.entities.WhiteboardPayload;
import com.selbemex.faceunity.FaceUnityUtil;
import com.selbemex.listeners.DoubleClickListener;
import com.selbemex.utils.PDFUtil;
import com.selbemex.utils.VCWindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The SDK's widgets and helpers: PDF pages, the floating button, dragging, single and double clicks, the whiteboard's attributes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The down time and event time are both now, with meta state 0; the coordinates are local to
     * the view that receives the event.
     */
    private static MotionEvent touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    @Test
    public void pdfPagesAreOpenedTurnedAndFittedTo16by9() throws Exception {
        File file = new File(app.getCacheDir(), "pages.pdf");
        try (InputStream in = getClass().getResourceAsStream("/pages.pdf")) {
            Files.copy(in, file.toPath());
        }
        // three pages: 400x200 red, 200x200 green, 400x200 blue, each a square at (40, 40)-(160, 160)
        PDFUtil pdf = new PDFUtil(app, false, 1280, 720);
        // Opening a file returns its first page. At the last page nextPage returns null and stays
        // put, since prevPage then gives page 1; at the first page prevPage returns null.
        Bitmap page = pdf.openFile(Uri.fromFile(file));
        assertEquals(3, pdf.getPageCount());
        assertEquals(400, page.getWidth());
        assertEquals(Color.RED, page.getPixel(100, 100));
        page = pdf.nextPage();
        assertEquals(1, pdf.getCurrentPageIndex());
        assertEquals(Color.GREEN, page.getPixel(100, 100));
        assertEquals(Color.BLUE, pdf.nextPage().getPixel(100, 100));
        assertNull(pdf.nextPage());
        assertEquals(Color.GREEN, pdf.prevPage().getPixel(100, 100));
        assertEquals(Color.RED, pdf.prevPage().getPixel(100, 100));
        assertNull(pdf.prevPage());

        // 16:9: a wide page fits the width, centred in height; a square page fits the height, centred in width
        PDFUtil slides = new PDFUtil(app, true, 1280, 720);
        Bitmap wide = slides.openFile(file);
        assertEquals(400, wide.getWidth());
        // The 200-high page is centred in 224 rows, 12 above and 12 below. Row 112 is page row
        // 100, inside the red square; column 10 on that row is white page, and row 5 is
        // transparent padding.
        assertEquals(224, wide.getHeight());
        assertEquals(Color.RED, wide.getPixel(100, 112));
        assertEquals(Color.WHITE, wide.getPixel(10, 112));
        assertEquals(0, wide.getPixel(10, 5));
        Bitmap square = slides.openPage(1);
        // The 200-wide page is centred in 354 columns, 77 on each side. Column 177 is page column
        // 100, in the green square, and column 10 is padding.
        assertEquals(354, square.getWidth());
        assertEquals(200, square.getHeight());
        assertEquals(Color.GREEN, square.getPixel(177, 100));
        assertEquals(0, square.getPixel(10, 100));

        // a file is closed when the next one opens, one that is no PDF at once, the last at close()
        File junk = new File(app.getCacheDir(), "junk.pdf");
        Files.write(junk.toPath(), new byte[]{1, 2, 3});
        int open = openFiles();
        // If these files leaked, twenty descriptors would pile up, and closing slides could not
        // bring the count below where it started.
        for (int i = 0; i < 10; i++) {
            assertEquals(400, pdf.openFile(file).getWidth());
            assertNull(pdf.openFile(junk));
        }
        slides.close();
        assertTrue(openFiles() < open);
    }

    private static int openFiles() {
        // Counts this process's file descriptors through /proc/self/fd, so the check works only on
        // Linux.
        return new File("/proc/self/fd").list().length;
    }

    @Test
    public void floatingButtonRefreshesItsTextIsDraggedAndTapped() {
        List<Boolean> taps = new ArrayList<>();
        // false builds the two-part button; the last argument collects the boolean that each tap
        // reports.
        VCWindowManager.createFloatButton(app, VCVideoTVActivity.class, false, taps::add);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        View button = windows.getViews().get(0);
        TextView text = button.findViewById(R.id.tv_sharing);
        // Each 200 ms step advances the sharing text, from the first string to the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(app.getString(R.string.float_btn_sharing1), text.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(app.getString(R.string.float_btn_sharing2), text.getText().toString());

        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 20));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 250, 120));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 250, 120));
        // the window follows the finger; its y is counted below the status bar
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) button.getLayoutParams();
        int statusBar = app.getResources().getDimensionPixelSize(app.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        // The finger moved 100 px right and 100 px down, from (150, 20) to (250, 120), so x
        // becomes 100, and a drag is not reported as a tap.
        assertEquals(100, at.x);
        assertEquals(100 - statusBar, at.y);
        assertTrue(taps.isEmpty());

        // a tap on the right half stops sharing: the listener is told, the button goes, the meeting comes back
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 20));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 20));
        assertEquals(List.of(true), taps);
        assertTrue(windows.getViews().isEmpty());
        // The restarted activity is VCVideoTVActivity, the class passed to createFloatButton, and
        // it carries isStopShare set to true.
        Intent meeting = shadowOf(app).getNextStartedActivity();
        assertEquals(VCVideoTVActivity.class.getName(), meeting.getComponent().getClassName());
        assertTrue(meeting.getBooleanExtra("isStopShare", false));

        // the one-part button only tells the listener
        VCWindowManager.createFloatButton(app, VCVideoTVActivity.class, true, taps::add);
        button = windows.getViews().get(0);
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 20));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 20, 20));
        assertEquals(List.of(true, true), taps);
        // The one-part button starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Removes the button so that no window outlives the test.
        VCWindowManager.removeFloatButton(app);
    }

    @Test
    public void frameIsDraggedInsideItsParent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout parent = new RelativeLayout(activity);
        DragFrameLayout frame = new DragFrameLayout(activity);
        RelativeLayout.LayoutParams at = new RelativeLayout.LayoutParams(100, 100);
        at.setMargins(20, 20, 0, 0);
        parent.addView(frame, at);
        activity.setContentView(parent);
        // Lays the frame out at its 20, 20 margins before any touch.
        shadowOf(Looper.getMainLooper()).idle();

        // a tap leaves it where it is
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        // A relayout after the tap keeps the frame at 20, 20, so a down and up in place move
        // nothing.
        parent.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20, frame.getLeft());
        assertEquals(20, frame.getTop());

        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 40));
        // Moving from (10, 10) to (60, 40) shifts the frame by 50 and 30, so left goes from 20 to
        // 70 at once, without a layout pass.
        assertEquals(70, frame.getLeft());
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        parent.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        // The position holds after a relayout, so the drag changed where the parent places the
        // frame; the up at (10, 10) does not undo it.
        assertEquals(70, frame.getLeft());
        assertEquals(50, frame.getTop());
    }

    @Test
    public void clicksAreTakenAsSingleOrDouble() {
        List<String> clicks = new ArrayList<>();
        View view = new View(app);
        view.setOnClickListener(new DoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
                clicks.add("single");
            }

            @Override
            public void onDoubleClick(View v) {
                clicks.add("double");
            }
        });
        // One click followed by 400 ms of quiet gives single, and two quick clicks give double;
        // three quick clicks add nothing, so the list ends with just these two entries.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        view.performClick();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        for (int i = 0; i < 3; i++) {
            view.performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(List.of("single", "double"), clicks);
    }

    @Test
    public void whiteboardTakesItsSizeAndPenFromItsAttributes() {
        // The sizes are given in px, so the getters return them with no density scaling; the pen
        // is opaque blue and 6 wide.
        WhiteBoardView board = new WhiteBoardView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.view_width, "160px").addAttribute(R.attr.view_height, "90px")
                .addAttribute(R.attr.pen_color, "#ff0000ff").addAttribute(R.attr.pen_width, "6").build());
        assertEquals(160, board.getViewWidth());
        assertEquals(90, board.getViewHeight());
        board.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 45));
        board.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 45));
        board.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 45));
        board.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 45));
        // A 6 px stroke along row 45 reaches 3 px to either side, so row 47 is blue and row 49 is
        // untouched, with value 0.
        assertEquals(Color.BLUE, board.getCanvasBitmap().getPixel(40, 47));
        assertEquals(0, board.getCanvasBitmap().getPixel(40, 49));
    }

    @Test
    public void whiteboardStrokeGetsItsIdWhenItComesAfterTheNextStrokeBegan() {
        WhiteBoardView board = new WhiteBoardView(app, 160, 90, Color.BLACK, 4);
        List<VCCallback> ids = new ArrayList<>();
        List<Integer> deleted = new ArrayList<>();
        board.setDataCallBack(new WhiteBoardView.DataCallBack() {
            @Override
            public void onPayload(WhiteboardPayload payload, VCCallback callback) {
                ids.add(callback);
            }

            @Override
            public void onDelete(int cmdid) {
                deleted.add(cmdid);
            }
        });
        // The first stroke's payload has been sent by the time the second stroke begins, yet its
        // id 1 is given only then; the second stroke's id 2 comes after that stroke ends.
        board.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        board.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 20));
        board.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 20));
        board.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 60));
        ids.get(0).invoke(1);
        board.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 60));
        board.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 60));
        ids.get(1).invoke(2);
        // Each fallback deletes the latest stroke by its id, so 2 is deleted before 1, even though
        // id 1 was given while the second stroke was being drawn.
        board.fallback();
        board.fallback();
        assertEquals(List.of(2, 1), deleted);
    }

    @Test
    public void beautyFrameIsACopyOfThePicture() {
        // A 4x2 picture has 8 luma bytes and 2 bytes in each of the U and V planes; rewind moves
        // each plane back to position 0 for reading.
        JavaI420Buffer picture = JavaI420Buffer.allocate(4, 2);
        picture.getDataY().put(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}).rewind();
        picture.getDataU().put(new byte[]{50, 51}).rewind();
        picture.getDataV().put(new byte[]{60, 61}).rewind();
        // The copy must keep rotation 90, timestamp 1234 and the last byte of each plane.
        VideoFrame copy = FaceUnityUtil.getBeautyVideoFrame(new VideoFrame(picture, 90, 1234));
        assertEquals(90, copy.getRotation());
        assertEquals(1234, copy.getTimestampNs());
        VideoFrame.I420Buffer i420 = copy.getBuffer().toI420();
        assertEquals(8, i420.getDataY().get(7));
        assertEquals(51, i420.getDataU().get(1));
        assertEquals(61, i420.getDataV().get(1));
    }
}
