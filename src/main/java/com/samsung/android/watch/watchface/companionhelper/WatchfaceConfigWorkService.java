/*
 * Turns each start intent into a Work object chosen by the intent's action, runs that work on its
 * own thread, and keeps the service in the foreground while any work is unfinished. onStartCommand
 * builds the Work, calls create, registers it, then starts it. When the thread's start call
 * returns, the work is destroyed and unregistered. The shared workList drives the foreground
 * state: its first entry posts the notification, and emptying it removes the notification. Unknown
 * or null actions create no work.
 */
package com.samsung.android.watch.watchface.companionhelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.samsung.android.watch.watchface.companionhelper.work.BTTransferRequestWork;
import com.samsung.android.watch.watchface.companionhelper.work.ChannelSenderWork;
import com.samsung.android.watch.watchface.companionhelper.work.CheckSupportedComplicationWork;
import com.samsung.android.watch.watchface.companionhelper.work.DefaultWatchfacePreviewWork;
import com.samsung.android.watch.watchface.companionhelper.work.LocaleChangedBroadcastWork;
import com.samsung.android.watch.watchface.companionhelper.work.OOBEWatchfaceResourceRequestWork;
import com.samsung.android.watch.watchface.companionhelper.work.SetupWizardDoneBroadcastWork;
import com.samsung.android.watch.watchface.companionhelper.work.WiFiP2pUsageRequestWork;
import com.samsung.android.watch.watchface.companionhelper.work.WiFiServerInfoRequestWork;
import com.samsung.android.watch.watchface.companionhelper.work.Work;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class WatchfaceConfigWorkService extends Service {
    private static final String TAG = "WatchfaceConfigWorkService";

    /**
     * Intent actions onStartCommand recognises; each one selects a Work class, and both the
     * resource request and the gallery image request map to ChannelSenderWork.
     */
    public static final String ACTION_CHECK_SUPPORTED_COMPLICATION =
            "com.samsung.android.watch.watchface.companionhelper.ACTION_CHECK_SUPPORTED_COMPLICATION";
    public static final String ACTION_WATCHFACE_RESOURCE_REQUEST =
            "com.samsung.android.watch.watchface.companionhelper.WATCHFACE_RESOURCE_REQUEST";
    public static final String ACTION_GALLERY_IMAGE_ADD_CHANNEL_REQUEST =
            "com.samsung.android.watch.watchface.companionhelper.ACTION_GALLERY_IMAGE_ADD_CHANNEL_REQUEST";

    public static final String ACTION_BT_TRANSFER_REQUEST =
            "com.samsung.android.watch.watchface.companionhelper.BT_TRANSFER_REQUEST";
    public static final String ACTION_OOBE_WATCHFACE_RESOURCE_REQUEST =
            "com.samsung.android.watch.watchface.companionhelper.OOBE_WATCHFACE_RESOURCE_REQUEST";
    public static final String ACTION_WIFI_SERVER_INFO_REQUEST =
            "com.samsung.android.watch.watchface.companionhelper.WIFI_SERVER_INFO_REQUEST";

    public static final String ACTION_WIFI_P2P_USAGE_REQUEST =
            "com.samsung.android.watch.watchface.companionhelper.WIFI_P2P_USAGE_REQUEST";
    public static final String ACTION_LOCALE_CHANGED_UPDATE_PREVIEW =
            "com.samsung.android.watch.watchface.companionhelper.ACTION_LOCALE_CHANGED_UPDATE_PREVIEW";
    public static final String ACTION_UPDATE_PREVIEW_DEFAULT_WATCHFACE =
            "com.samsung.android.watch.watchface.companionhelper.ACTION_UPDATE_PREVIEW_DEFAULT_WATCHFACE";
    public static final String ACTION_DEFAULT_WATCHFACE_PREVIEW =
            "com.samsung.android.watch.watchface.companionhelper.ACTION_DEFAULT_WATCHFACE_PREVIEW";

    /**
     * Works created but not yet finished. It is only touched inside the synchronized addWork and
     * removeWork, because additions come from onStartCommand while removals come from the worker
     * threads' completion callbacks.
     */
    private final List<Work> workList = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is driven only by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, gives a null action, so no branch matches and no
        // work is started.
        final String action = intent != null ? intent.getAction() : null;
        Work work = null;
        if (ACTION_WATCHFACE_RESOURCE_REQUEST.equals(action)) {
            work = new ChannelSenderWork(this, intent);
        }  else if (ACTION_BT_TRANSFER_REQUEST.equals(action)) {
            work = new BTTransferRequestWork(this, intent);
        } else if (ACTION_OOBE_WATCHFACE_RESOURCE_REQUEST.equals(action)) {
            work = new OOBEWatchfaceResourceRequestWork(this, intent);
        }  else if (ACTION_WIFI_SERVER_INFO_REQUEST.equals(action)) {
            work = new WiFiServerInfoRequestWork(this, intent);
        } else if (ACTION_WIFI_P2P_USAGE_REQUEST.equals(action)) {
            work = new WiFiP2pUsageRequestWork(this, intent);
        }  else if (ACTION_LOCALE_CHANGED_UPDATE_PREVIEW.equals(action)) {
            work = new LocaleChangedBroadcastWork(this, intent);
        }  else if (ACTION_UPDATE_PREVIEW_DEFAULT_WATCHFACE.equals(action)) {
            work = new SetupWizardDoneBroadcastWork(this, intent);
        } else if (ACTION_DEFAULT_WATCHFACE_PREVIEW.equals(action)) {
            work = new DefaultWatchfacePreviewWork(this, intent);
        } else if (ACTION_CHECK_SUPPORTED_COMPLICATION.equals(action)) {
            work = new CheckSupportedComplicationWork(this, intent);
        } else if (ACTION_GALLERY_IMAGE_ADD_CHANNEL_REQUEST.equals(action)) {
            work = new ChannelSenderWork(this, intent);
        }

        if (work != null) {
            // The work is registered before its thread starts. If start finished first, removeWork
            // would find an empty list and stop the foreground, and the later addWork would then
            // start the foreground with no work left to end it.
            work.create();
            addWork(work);

            // Copy of work for the lambdas, since work is assigned in several branches and so is
            // not effectively final.
            Work currentWork = work;
            startWorkFromThread(work)
                    .thenAccept(r -> {
                        currentWork.destroy();
                        removeWork(currentWork);
                    })
                    .exceptionally(ex -> {
                        WFLog.e(TAG, "watchfaceResourceRequest failed!!");
                        currentWork.destroy();
                        removeWork(currentWork);

                        return null;
                    });
        }

        // The start mode returned is Service's default; no work is queued here for a redelivered
        // intent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The returned future completes with the same work after work.start() returns on a new,
     * unpooled thread, one per call.
     */
    private CompletableFuture<Work> startWorkFromThread(Work work) {
        CompletableFuture<Work> completableFuture = new CompletableFuture<>();
        Thread thread = new Thread(() -> {
            work.start();
            completableFuture.complete(work);
        });
        thread.start();
        return completableFuture;
    }

    private void startForegroundService() {
        WFLog.e(TAG, "startForegroundService");
        // Channel id and name are both the app's package name, at default importance.
        NotificationChannel chan = new NotificationChannel(
                getPackageName(), getPackageName(), NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager manager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Creating a channel whose id already exists does not add a second channel, so repeating
        // this each time the list goes from empty to one entry is fine.
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                this, getPackageName());
        Notification notification = notificationBuilder
                .setSmallIcon(0)
                .setContent(null)
                .setContentIntent(null)
                .build();
        // A fixed id of 1 means each call replaces the same foreground notification.
        startForeground(1, notification);
    }

    /**
     * Skips a work that is already listed. Only the step from zero to one entry starts the
     * foreground, so with works A and B it starts on A and not again on B.
     */
    private synchronized void addWork(Work work) {
        if (!workList.contains(work)) {
            workList.add(work);
            WFLog.i(TAG, "added Work, workList.size():" + workList.size());

            if (workList.size() == 1) {
                startForegroundService();
            }
        }
    }

    /**
     * The empty check runs even when the work was not listed, so the foreground is stopped
     * whenever the list ends empty. With A and B running, finishing A leaves one entry; finishing
     * B empties the list and removes the notification (true).
     */
    private synchronized void removeWork(Work work) {
        if (workList.contains(work)) {
            workList.remove(work);
            WFLog.i(TAG, "removed Work, workList.size():" + workList.size());
        }

        if (workList.isEmpty()) {
            stopForeground(true);
            WFLog.e(TAG, "stopForegroundService");
        }
    }
}
