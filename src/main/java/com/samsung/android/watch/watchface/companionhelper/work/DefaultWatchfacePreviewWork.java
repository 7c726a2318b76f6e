/*
 * Looks up this device's default watch face and publishes the answer to the phone as one data item
 * on the device message path. create() builds the data item transaction and start() fills and
 * sends the map, so create() has to run first. destroy() holds nothing to release.
 */
package com.samsung.android.watch.watchface.companionhelper.work;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.wearable.DataMap;
import com.samsung.android.watch.watchface.companionhelper.WFLog;
import com.samsung.android.watch.watchface.companionhelper.dataitem.DataItemTransaction;
import com.samsung.android.watch.watchface.companionhelper.util.DefaultWatchface;

/**
 * Tells the phone which watch face is this device's default: result 1 with its package and class
 * name, or result 0 when there is none.
 */
public class DefaultWatchfacePreviewWork implements Work {
    private static final String TAG = "DefaultWatchfacePreviewWork";

    private Context context;
    private Intent intent;

    private DataItemTransaction dataItemTransaction;

    public DefaultWatchfacePreviewWork(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void create() {
        // Built once from the application context and reused by start(). If start() runs before
        // this, the field is still null.
        dataItemTransaction =
                new DataItemTransaction(
                        context.getApplicationContext(),
                        "/w_module_watchface/device_msg");
    }

    @Override
    public void start() {
        WFLog.e(TAG, "start()");

        ComponentName defaultWatchface = new DefaultWatchface(context.getApplicationContext()).getComponentName();
        WFLog.d(TAG, "defaultWatchface = " + defaultWatchface);

        DataMap dataMap = new DataMap();
        dataMap.putString("msgId", "watchface_default_watchface_preview_response");
        // A null component means no default was found. The reply then carries only msgId and
        // result 0, with no package or class keys for the phone to read.
        if (defaultWatchface != null) {
            dataMap.putString("packageName", defaultWatchface.getPackageName());
            dataMap.putString("className", defaultWatchface.getClassName());
            dataMap.putInt("result", 1);
        } else {
            dataMap.putInt("result", 0);
        }
        dataItemTransaction.putConfigDataItem(dataMap);
    }

    @Override
    public void destroy() {
    }
}
