/*
 * Reads the boolean flag from the triggering intent's extras and passes it, with the application
 * context, to the Wi-Fi P2P usage utility. A request with no extras at all is logged and dropped
 * without touching the setting.
 */
package com.samsung.android.watch.watchface.companionhelper.work;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.android.watch.watchface.companionhelper.WFLog;
import com.samsung.android.watch.watchface.companionhelper.wifip2p.WiFiP2pUtils;

/**
 * Sets or clears the Wi-Fi P2P usage flag as the phone's request says in its boolean "flag".
 */
public class WiFiP2pUsageRequestWork implements Work {
    private static final String TAG = "WiFiP2pUsageRequestWork";

    private Context context;
    private Intent intent;

    public WiFiP2pUsageRequestWork(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void create() {
    }

    @Override
    public void start() {
        WFLog.e(TAG, "start()");

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            WFLog.e(TAG, "bundle data empty!!");
            return;
        }

        // getBoolean gives false when the key is absent, so extras without flag clear the usage
        // rather than being skipped.
        boolean flag = bundle.getBoolean("flag");
        WFLog.d(TAG, "flag = " + flag);
        WiFiP2pUtils.wifiP2pUsage(context.getApplicationContext(), flag);
    }

    @Override
    public void destroy() {
    }
}
