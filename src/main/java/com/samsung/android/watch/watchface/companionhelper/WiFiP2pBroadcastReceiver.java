/*
 * Forwards the four Wi-Fi Direct system broadcasts to a WiFiDirectBroadcastListener, passing each
 * intent unchanged so the listener can read the action's extras. Other actions are only logged.
 */
package com.samsung.android.watch.watchface.companionhelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;

public class WiFiP2pBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "WiFiP2pBroadcastReceiver";
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    /**
     * Called without a null check, so it must be set for any of the four handled actions.
     */
    private WiFiDirectBroadcastListener listener;

    public WiFiP2pBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel,
                                    WiFiDirectBroadcastListener listener) {
        super();
        this.manager = manager;
        this.channel = channel;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        WFLog.d(TAG, "action: " + action);

        // Each handled action maps to exactly one listener method; any other action falls through
        // with no call.
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            listener.onWiFiDirectStateChanged(intent);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            listener.onWiFiDirectPeersChanged(intent);
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            listener.onWiFiDirectConnectionChanged(intent);
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            listener.onWiFiDirectDeviceChanged(intent);
        }
    }

    /**
     * Each method receives the raw broadcast intent and reads the extras specific to its action
     * from it.
     */
    public interface WiFiDirectBroadcastListener {
        void onWiFiDirectStateChanged(Intent intent);
        void onWiFiDirectPeersChanged(Intent intent);
        void onWiFiDirectConnectionChanged(Intent intent);
        void onWiFiDirectDeviceChanged(Intent intent);
    }
}
