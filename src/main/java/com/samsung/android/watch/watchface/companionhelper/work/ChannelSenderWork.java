/*
 * Publishes the intent extras as a wearable data item and, when a file name is given, sends that
 * file over a channel. create() must run before start() so the DataItemTransaction exists. start()
 * needs extras with a non-null "channel" path. It converts the whole extras Bundle into a DataMap
 * and publishes it, then uses ChannelSender for the file.
 */
package com.samsung.android.watch.watchface.companionhelper.work;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.wearable.DataMap;
import com.samsung.android.watch.watchface.companionhelper.WFLog;
import com.samsung.android.watch.watchface.companionhelper.channel.ChannelSender;
import com.samsung.android.watch.watchface.companionhelper.dataitem.DataItemTransaction;

import java.io.File;

public class ChannelSenderWork implements Work {
    private static final String TAG = "ChannelSenderWork";

    private Bundle bundle;
    private Context context;
    private Intent intent;

    private String packageName = "";
    private String channelPath = "";
    private String fileName = "";

    private DataItemTransaction dataItemTransaction;

    public ChannelSenderWork(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void create() {
        // Data items are written under the "/w_module_watchface/device_msg" path.
        dataItemTransaction =
                new DataItemTransaction(
                        context.getApplicationContext(),
                        "/w_module_watchface/device_msg");
    }

    @Override
    public void start() {
        WFLog.e(TAG, "start()");

        bundle = intent.getExtras();
        if (bundle == null) {
            WFLog.e(TAG, "bundle data empty!!");
            return;
        }

        if (!parseBundle(bundle)) {
            WFLog.e(TAG, "parseBundle error!!");
            return;
        }
        // DataMap.fromBundle copies every extra, including the packageName, channel and fileName
        // keys. The item is published whether or not a file follows.
        DataMap dataMap = DataMap.fromBundle(bundle);
        dataItemTransaction.putConfigDataItem(dataMap);
        // A null or empty fileName skips the channel send, leaving only the data item. packageName
        // may still be null here, since parseBundle checks only the channel path.
        if(!TextUtils.isEmpty(fileName)) {
            ChannelSender channelSender = new ChannelSender(context.getApplicationContext(), channelPath, packageName, fileName);
            channelSender.setFileTransferCompleteListener((result, values) -> {
                // values[0] is the full path of the sent file. That file is deleted once the
                // transfer completes, whatever the result.
                String path = values[0];
                File cacheFile = new File(path);
                if(cacheFile.exists()) {
                    cacheFile.delete();
                }
            });
            channelSender.send();
        }
    }

    @Override
    public void destroy() {

    }

    private boolean parseBundle(Bundle bundle) {
        packageName = bundle.getString("packageName");
        channelPath = bundle.getString("channel");
        fileName = bundle.getString("fileName");

        WFLog.e(
                TAG,
                "packageName = "
                        + packageName
                        + ", channelPath = "
                        + channelPath
                        + ", fileName = "
                        + fileName);

        // Only the channel path is required. An absent packageName or fileName does not fail the
        // parse.
        return channelPath != null;
    }
}
