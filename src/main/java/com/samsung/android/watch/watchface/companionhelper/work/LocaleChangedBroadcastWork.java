/*
 * On a locale change, gathers the class names of the installed watch faces and sends them all in
 * one explicit broadcast to the preview update receiver, so that each preview is redrawn. create()
 * and destroy() do no work; start() does the whole job in one pass.
 */
package com.samsung.android.watch.watchface.companionhelper.work;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.watch.watchface.companionhelper.Constant;
import com.samsung.android.watch.watchface.companionhelper.WFLog;
import com.samsung.android.watch.watchface.companionhelper.WatchfacePackageUtil;

import java.util.ArrayList;

/**
 * After a locale change, asks the system UI to redraw the preview of every watch face.
 */
public class LocaleChangedBroadcastWork implements Work {
    private static final String TAG = "LocaleChangedBroadcastWork";

    private Context context;
    private Intent intent;

    public LocaleChangedBroadcastWork(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void create() {
    }

    @Override
    public void start() {
        WFLog.e(TAG, "start()");

        ArrayList<String> classNameList =
                WatchfacePackageUtil.getWatchFaceClassNameList(context.getApplicationContext());
        WFLog.d(TAG, "classNameList = " + classNameList);

        Intent previewIntent = new Intent(Constant.ACTION_UPDATE_WATCH_FACE_PREVIEW);
        // Setting the component makes the broadcast explicit, so only the receiver named by the
        // constant gets it. The whole list rides in the array extra, so one broadcast covers every
        // face however many are installed.
        previewIntent.setComponent(
                ComponentName.unflattenFromString(Constant.COMPONENT_NAME_WATCHFACE_UPDATE_BROADCAST_RECEIVER));
        previewIntent.putStringArrayListExtra(Constant.EXTRA_WATCHFACE_TO_UPDATE_ARRAY, classNameList);
        context.sendBroadcast(previewIntent);
    }

    @Override
    public void destroy() {
    }
}
