/*
 * Wraps a connectivity broadcast receiver. startListen registers it once on the given context, and
 * each later broadcast becomes onNetworkChange with the active network's type or
 * onNetworkDisconnect; stopListen unregisters it. The listener can be set or replaced at any time
 * and is read on each broadcast, and broadcasts are dropped while it is null.
 */
package com.selbemex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells when the device's network changes or is lost. The state current when listening starts
 * (the sticky broadcast at registration) is not reported.
 */
public class VCNetworkListener {
    public interface NetworkListener {
        /** A network is up; networkType is a ConnectivityManager.TYPE_* value. */
        void onNetworkChange(int networkType);

        void onNetworkDisconnect();
    }

    private final Context context;
    private NetworkListener mNetworkListener;
    private BroadcastReceiver receiver;

    public VCNetworkListener(Context context) {
        this.context = context;
    }

    public void setmNetworkListener(NetworkListener networkListener) {
        mNetworkListener = networkListener;
    }

    public void startListen() {
        // The receiver field doubles as the started flag, so a second start does not register
        // twice and a stop after stop does nothing.
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (isInitialStickyBroadcast() || mNetworkListener == null) {
                    return;
                }
                ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
                // A missing connectivity service, or no active network, counts as disconnected.
                NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    mNetworkListener.onNetworkChange(info.getType());
                } else {
                    mNetworkListener.onNetworkDisconnect();
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stopListen() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
