/*
 * Stand-in for the Wear data layer (play-services-wearable), which works only through Google Play
 * services and a paired phone: one client of each kind per process, all in this process.
 */
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {
    private static final DataClient dataClient = new DataClient();
    private static final ChannelClient channelClient = new ChannelClient();
    private static final CapabilityClient capabilityClient = new CapabilityClient(channelClient);

    public static DataClient getDataClient(Context context) {
        return dataClient;
    }

    public static ChannelClient getChannelClient(Context context) {
        return channelClient;
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return capabilityClient;
    }
}
