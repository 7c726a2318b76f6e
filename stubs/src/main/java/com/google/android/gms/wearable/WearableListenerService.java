/*
 * Stand-in for the Wear data layer's WearableListenerService: a Service whose callbacks do nothing
 * unless overridden. Google Play services would call them; here the phone's side does.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WearableListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
    }

    public void onChannelOpened(ChannelClient.Channel channel) {
    }

    public void onChannelClosed(ChannelClient.Channel channel, int closeReason, int appSpecificErrorCode) {
    }

    public void onInputClosed(ChannelClient.Channel channel, int closeReason, int appSpecificErrorCode) {
    }

    public void onOutputClosed(ChannelClient.Channel channel, int closeReason, int appSpecificErrorCode) {
    }
}
