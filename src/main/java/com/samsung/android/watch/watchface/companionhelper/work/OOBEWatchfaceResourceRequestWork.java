/*
 * Builds one zip of the resources of every installed watch face in the upload directory. It tells
 * the phone the zip's file name and the resource versions through a data item, then streams the
 * zip over a channel. create() must run before start(), which uses the transaction it builds. The
 * data item is put before the channel send starts, so the phone can learn the name and versions
 * ahead of the bytes.
 */
package com.samsung.android.watch.watchface.companionhelper.work;

import static com.samsung.android.watch.watchface.companionhelper.WatchfaceConfigMessageService.CHANNEL_MSG_OOBE;
import static com.samsung.android.watch.watchface.companionhelper.WatchfaceConfigMessageService.UPLOAD_DIRECTORY;
import static com.samsung.android.watch.watchface.companionhelper.WatchfaceConfigMessageService.WATCHFACE_UNIFIED_RESOSURCE_FILENAME;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.wearable.DataMap;
import com.samsung.android.watch.watchface.companionhelper.WFLog;
import com.samsung.android.watch.watchface.companionhelper.WatchfacePackageUtil;
import com.samsung.android.watch.watchface.companionhelper.channel.ChannelSender;
import com.samsung.android.watch.watchface.companionhelper.dataitem.DataItemTransaction;

import java.io.File;
import java.util.ArrayList;

/**
 * Answers the phone's setup with every watch face's resources at once: the unified resource zip
 * goes over the OOBE channel, its name and the resource versions as a data item.
 */
public class OOBEWatchfaceResourceRequestWork implements Work {
    private static final String TAG = "OOBEWatchfaceResourceRequestWork";

    private Context context;
    private Intent intent;

    private DataItemTransaction dataItemTransaction;

    public OOBEWatchfaceResourceRequestWork(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void create() {
        dataItemTransaction =
                new DataItemTransaction(
                        context.getApplicationContext(),
                        "/w_module_watchface/device_msg");
    }

    @Override
    public void start() {
        WFLog.e(TAG, "start()");

        ArrayList<String> classNameList =
                WatchfacePackageUtil.getWatchFaceClassNameList(context.getApplicationContext());
        WFLog.d(TAG, "classNameList = " + classNameList);
        // The zip path is the upload directory plus the fixed unified file name. The same name
        // goes into fileName below and to the channel sender, so all three must stay in step or
        // the phone would look for a file that is not sent.
        WatchfacePackageUtil.makeResourceZip(
                context.getApplicationContext(),
                classNameList,
                UPLOAD_DIRECTORY + File.separator + WATCHFACE_UNIFIED_RESOSURCE_FILENAME);

        DataMap dataMap = new DataMap();
        dataMap.putString("msgId", "watchface_oobe_resource_response");
        dataMap.putString("fileName", WATCHFACE_UNIFIED_RESOSURCE_FILENAME);
        // putAll merges the version map into the reply. A version key equal to msgId or fileName
        // would therefore replace that value.
        dataMap.putAll(WatchfacePackageUtil.getResourceVersion(context.getApplicationContext(), classNameList));
        dataItemTransaction.putConfigDataItem(dataMap);

        // The channel is tied to the OOBE channel constant and this package name. It carries the
        // file under the same unified name the data item announced.
        ChannelSender channelSender =
                new ChannelSender(
                        context.getApplicationContext(),
                        CHANNEL_MSG_OOBE,
                        context.getPackageName(),
                        WATCHFACE_UNIFIED_RESOSURCE_FILENAME);
        // values[0] is the sent file's full path; the zip is deleted once the transfer completes,
        // so the next request builds it anew.
        channelSender.setFileTransferCompleteListener((result, values) -> new File(values[0]).delete());
        channelSender.send();
    }

    @Override
    public void destroy() {
    }
}
