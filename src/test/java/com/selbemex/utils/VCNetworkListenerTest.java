/*
 * Checks that VCNetworkListener reports connectivity broadcasts to its NetworkListener only while
 * it is listening, and that it skips the sticky broadcast Android replays to a receiver as soon as
 * it registers. The intents carry no extras, so before each broadcast the test sets the shadow
 * ConnectivityManager's active network, which is where the differing events must come from. It
 * idles the main looper after each step so the broadcast is delivered before the next one.
 */
package com.selbemex.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VCNetworkListenerTest {

    @Test
    public void reportsChangesButNotTheStickyStateAtRegistration() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Because this broadcast is sticky, registering later still receives this Wi-Fi intent at
        // once; the empty list asserted after startListen shows it was ignored.
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        List<String> events = new ArrayList<>();
        VCNetworkListener listener = new VCNetworkListener(context);
        listener.setmNetworkListener(new VCNetworkListener.NetworkListener() {
            @Override
            public void onNetworkChange(int networkType) {
                events.add("change " + networkType);
            }

            @Override
            public void onNetworkDisconnect() {
                events.add("disconnect");
            }
        });
        listener.startListen();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ArrayList<String>(), events);

        // No active network becomes onNetworkDisconnect, and the mobile network that follows
        // becomes onNetworkChange with TYPE_MOBILE.
        shadowOf(cm).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // After stopListen the last broadcast must add nothing, so the list holds exactly the two
        // events, in order.
        listener.stopListen();
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("disconnect", "change " + ConnectivityManager.TYPE_MOBILE), events);
    }
}
