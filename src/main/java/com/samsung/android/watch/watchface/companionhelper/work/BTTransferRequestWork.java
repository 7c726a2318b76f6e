/*
 * Receives a file over a wearable channel described by the intent extras, then hands it to a
 * target package on the device. create() must run before start(), because the transfer-failure
 * path publishes its reply through the DataItemTransaction that create() builds. start() reads the
 * request from the extras and starts a ChannelReceiver. On failure it publishes a data item with
 * result 0 and reason 1. On success it exposes the file through a FileProvider URI, grants read
 * access to the target package, binds to that package's CompanionConfigListenerService and sends
 * message 10, and a non-null reply is forwarded to WatchfaceConfigMessageService.
 */
package com.samsung.android.watch.watchface.companionhelper.work;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.DataMap;
import com.samsung.android.watch.watchface.companionhelper.IPCMessenger;
import com.samsung.android.watch.watchface.companionhelper.WFLog;
import com.samsung.android.watch.watchface.companionhelper.channel.ChannelReceiver;
import com.samsung.android.watch.watchface.companionhelper.dataitem.DataItemTransaction;
import com.samsung.android.watch.watchface.companionhelper.wifip2p.IFileTransferCompleteListener;

import java.io.File;

public class BTTransferRequestWork implements Work {
    private static final String TAG = "BTTransferRequestWork";

    private Bundle bundle;
    private Context context;
    private Intent intent;

    /**
     * These defaults are overwritten by parseBundle with getString results, which may be null;
     * start() continues only when all five request fields are non-null.
     */
    private String msgId = "";
    private String packageName = "";
    private String className = "";
    private String filename = "";
    private ChannelClient.Channel channel;

    private DataItemTransaction dataItemTransaction;

    public BTTransferRequestWork(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void create() {
        // Data items go to the "/w_module_watchface/device_msg" path; only the transfer-failure
        // branch below publishes through it.
        dataItemTransaction =
                new DataItemTransaction(
                        context.getApplicationContext(),
                        "/w_module_watchface/device_msg");
    }

    @Override
    public void start() {
        WFLog.e(TAG, "start()");

        bundle = intent.getExtras();
        // Without extras, start() returns before any receive begins, so nothing is reported back.
        if (bundle == null) {
            WFLog.e(TAG, "bundle data empty!!");
            return;
        }

        if (!parseBundle(bundle)) {
            WFLog.e(TAG, "parseBundle error!!");
            return;
        }
        // The completion listener must be attached before receive() at the end of start().
        ChannelReceiver receiver =
                new ChannelReceiver(context.getApplicationContext(), packageName, filename, channel);
        receiver.setFileTransferCompleteListener(
                (result, values) -> {
                    WFLog.d(TAG, "channelReceiver.onFileTransferComplete = " + result.toString());
                    // The listener reads values[0] as the received file's path and values[1] as
                    // the package that should get it.
                    String filepath = values[0];
                    String targetPackageName = values[1];
                    // Any result other than ERROR_NONE publishes a fixed
                    // "watchface_bt_transfer_response" item, not the request's msgId, with result
                    // 0 and reason 1 for the target package, and nothing is handed over.
                    if (result != IFileTransferCompleteListener.Result.ERROR_NONE) {
                        DataMap dataMap = new DataMap();
                        dataMap.putString("msgId", "watchface_bt_transfer_response");
                        dataMap.putString("packageName", targetPackageName);
                        dataMap.putInt("result", 0);
                        dataMap.putInt("reason", 1);
                        dataItemTransaction.putConfigDataItem(dataMap);
                        return;
                    }
                    File file = new File(filepath);
                    // A missing file is only logged, and no data item or message is sent.
                    if (file.exists()) {
                        WFLog.e(TAG, "filepath = " + filepath + ", size = " + file.length());
                        // The authority is this app's package name plus ".fileprovider".
                        // FileProvider throws IllegalArgumentException when the file lies outside
                        // the paths configured for that authority.
                        Uri uri =
                                FileProvider.getUriForFile(
                                        context.getApplicationContext(),
                                        context.getPackageName() + ".fileprovider",
                                        file);
                        // Read permission on the content URI lets the target package open the file
                        // without access to this app's storage.
                        context.getApplicationContext()
                                .grantUriPermission(
                                        targetPackageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Bundle data = new Bundle();
                        data.putString("msgId", msgId);
                        data.putString("uri", uri.toString());
                        data.putString("fileName", file.getName());
                        IPCMessenger ipcMessenger = new IPCMessenger(context.getApplicationContext());
                        // The service class is the target package name plus
                        // ".CompanionConfigListenerService". If binding fails, nothing is sent and
                        // no failure item is published.
                        boolean resultBind =
                                ipcMessenger.doBindService(
                                        targetPackageName, targetPackageName + ".CompanionConfigListenerService");
                        if (resultBind) {
                            // The reply listener is registered before message 10 goes out, so it
                            // is in place when a reply arrives.
                            ipcMessenger.setMessageListener(
                                    replyData -> {
                                        if (replyData != null) {
                                            // start service
                                            Intent serviceIntent = new Intent();
                                            // The reply extras are passed unchanged to
                                            // WatchfaceConfigMessageService in the companionhelper
                                            // package, started as a foreground service. Message 20
                                            // and the unbind follow only after that start.
                                            ComponentName componentName =
                                                    new ComponentName(
                                                            "com.samsung.android.watch.watchface.companionhelper",
                                                            "com.samsung.android.watch.watchface.companionhelper.WatchfaceConfigMessageService");
                                            serviceIntent.setComponent(componentName);
                                            serviceIntent.putExtras(replyData);
                                            context.startForegroundService(serviceIntent);
                                            ipcMessenger.sendMessage(20, null);
                                            ipcMessenger.doUnbindService();
                                        }
                                    });
                            ipcMessenger.sendMessage(10, data);
                        }
                    } else {
                        WFLog.e(TAG, "file doesn't exist = " + filepath);
                    }
                });
        receiver.receive();
    }

    @Override
    public void destroy() {
    }

    private boolean parseBundle(Bundle bundle) {
        msgId = bundle.getString("msgId");
        packageName = bundle.getString("packageName");
        className = bundle.getString("className");
        filename = bundle.getString("fileName");
        // Each field is assigned even when an earlier one is missing, so a failed parse can leave
        // fields partly filled.
        channel = bundle.getParcelable("channel");

        WFLog.e(
                TAG,
                "msgId = "
                        + msgId
                        + ", packageName = "
                        + packageName
                        + ", className = "
                        + className
                        + ", filename = "
                        + filename
                        + ", channel = "
                        + channel);

        // All five fields are required, although className is only logged in this class.
        return msgId != null
                && packageName != null
                && className != null
                && filename != null
                && channel != null;
    }
}
