/*
 * After the setup wizard finishes, finds the default watch face and sends an explicit broadcast to
 * the preview update receiver naming its class, so its preview is redrawn. When no default is
 * found it only logs and sends nothing. create() and destroy() do no work.
 */
package com.samsung.android.watch.watchface.companionhelper.work;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.watch.watchface.companionhelper.Constant;
import com.samsung.android.watch.watchface.companionhelper.WFLog;
import com.samsung.android.watch.watchface.companionhelper.util.DefaultWatchface;

/**
 * Once the setup wizard is done, asks the system UI to redraw the default watch face's preview.
 */
public class SetupWizardDoneBroadcastWork implements Work {
    private static final String TAG = "SetupWizardDoneBroadcastWork";

    private Context context;
    private Intent intent;

    public SetupWizardDoneBroadcastWork(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void create() {
    }

    @Override
    public void start() {
        WFLog.e(TAG, "start()");

        ComponentName defaultWatchface = new DefaultWatchface(context.getApplicationContext()).getComponentName();
        if (defaultWatchface == null) {
            WFLog.e(TAG, "default watchface not found!!");
            return;
        }

        Intent previewIntent = new Intent(Constant.ACTION_UPDATE_WATCH_FACE_PREVIEW);
        previewIntent.setComponent(
                ComponentName.unflattenFromString(Constant.COMPONENT_NAME_WATCHFACE_UPDATE_BROADCAST_RECEIVER));
        // Only the class name goes in the single-face extra, not the package. The locale work
        // instead sends a list in the array extra to the same receiver.
        previewIntent.putExtra(Constant.EXTRA_WATCHFACE_TO_UPDATE, defaultWatchface.getClassName());
        context.sendBroadcast(previewIntent);
    }

    @Override
    public void destroy() {
    }
}
