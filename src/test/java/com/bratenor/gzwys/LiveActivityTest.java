/*
 * Runs LiveActivity under Robolectric with a url extra and checks that its WebView loads that url.
 * It then checks that the WebChromeClient's full-screen view replaces the page in landscape and
 * that hiding it restores the page in portrait. Last it checks the key handling.
 */
package com.bratenor.gzwys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {

    @Test
    public void loadsItsUrlShowsAndHidesFullScreenVideoAndClosesOnBack() {
        Intent intent = new Intent().putExtra("url", "http://127.0.0.1/live/2");
        LiveActivity activity = Robolectric.buildActivity(LiveActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("http://127.0.0.1/live/2", shadowOf(webView).getLastLoadedUrl());

        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        View video = new View(activity);
        // An array, so the lambda can set the flag; it proves the custom view callback ran when
        // the view was hidden.
        boolean[] hidden = new boolean[1];
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        LinearLayout linear = activity.findViewById(R.id.linear);
        assertSame(linear, video.getParent());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // volume goes to the system; back leaves full screen, then closes the page
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Full screen again, so the first back has a view to leave.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // The returned true marks the key as handled; the detached video and the unfinished
        // activity show that it only left full screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertNull(video.getParent());
        assertFalse(activity.isFinishing());
        // With no full-screen view left, this back finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}
