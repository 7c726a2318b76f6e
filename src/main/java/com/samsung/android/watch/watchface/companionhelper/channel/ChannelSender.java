/*
 * Sends one file from the app's upload directory over a Wear OS channel to the node id saved in
 * preferences, blocking the calling thread in two stages. send opens the channel and waits until
 * the open task succeeds or fails. If a channel was opened, it registers the callback, starts
 * sendFile and waits until the output or the whole channel closes. The success listener stores the
 * channel, and the output-close callback reports the result, with the upload path, to the
 * listener. openFinished and outputClosed are the flags shared with these callbacks under mutex.
 */
package com.samsung.android.watch.watchface.companionhelper.channel;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.Wearable;
import com.samsung.android.watch.watchface.companionhelper.WFLog;
import com.samsung.android.watch.watchface.companionhelper.WatchfaceConfigMessageService;
import com.samsung.android.watch.watchface.companionhelper.wifip2p.IFileTransferCompleteListener;

import java.io.File;

public class ChannelSender {
    private static final String TAG = "ChannelSender";

    private final Context context;
    private final Object mutex = new Object();

    private IFileTransferCompleteListener listener;
    private final String channelPath;
    /**
     * Read once from preferences in the constructor. getNodeId can overwrite it later from a
     * capability lookup.
     */
    private String nodeId;
    private final String packageName;
    private final String filepath;
    private ChannelClient.Channel channel;
    // Set under mutex by the callbacks, so one that comes before the wait is not missed.
    private boolean openFinished = false;
    private boolean outputClosed = false;

    public ChannelSender(Context context, String path, String packageName, String filepath) {
        this.context = context;
        this.channelPath = path;
        this.nodeId = "";
        this.packageName = packageName;
        this.filepath = filepath;

        // The empty default set above is replaced by the saved node id here.
        this.nodeId = WatchfaceConfigMessageService.loadPrefString(context, "companion_config_node_id_key");

        WFLog.e(TAG, "create = " + this + ", path = " + path + ", nodeId = " + nodeId);
    }

    public void setFileTransferCompleteListener(IFileTransferCompleteListener listener) {
        this.listener = listener;
    }

    public void send() {
        Task<ChannelClient.Channel> channelTask =
                Wearable.getChannelClient(context).openChannel(nodeId, channelPath);

        // Task listeners added without an executor run on the main thread. If send is called on
        // the main thread, the wait below can never be woken.
        channelTask.addOnSuccessListener(new OnSuccessListener<ChannelClient.Channel>() {
            @Override
            public void onSuccess(ChannelClient.Channel resultChannel) {
                WFLog.d(TAG, "openChannel onSuccess: " + resultChannel);
                // Written outside the lock but before openFinished is set under mutex. Releasing
                // and then taking mutex makes the value visible to the waiting thread.
                channel = resultChannel;

                synchronized(mutex) {
                    WFLog.e(TAG, "mutex.notifyAll() " + mutex);
                    openFinished = true;
                    mutex.notifyAll();
                }
            }
        });

        channelTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A failure leaves channel null, so send only logs that no channel was found.
                WFLog.e(TAG, "openChannel onFainure");

                synchronized(mutex) {
                    WFLog.e(TAG, "mutex.notifyAll() " + mutex);
                    openFinished = true;
                    mutex.notifyAll();
                }
            }
        });

        try {
            synchronized(mutex) {
                WFLog.e(TAG, "mutex.wait() " + mutex);
                // Both the success and failure paths set the flag, so the wait ends either way.
                while (!openFinished) {
                    mutex.wait();
                }
            }
            WFLog.e(TAG, "ChannelSender openChannel finished!!");
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (channel != null) {
            // For example, filepath face.zip resolves to files/upload/face.zip under the app's
            // files directory.
            String fname = context.getFilesDir() + File.separator + "/upload" + File.separator + filepath;
            File file = new File(fname);
            WFLog.e(TAG, "File(" + fname +
                    ") size=" + file.length());

            Wearable.getChannelClient(context).registerChannelCallback(channelCallback);
            // The returned Task is not watched. The end of the transfer is detected only through
            // the callback.
            Wearable.getChannelClient(context).sendFile(channel, Uri.fromFile(file));

            try {
                synchronized(mutex) {
                    WFLog.e(TAG, "mutex.wait() " + mutex);
                    // Woken by onOutputClosed or onChannelClosed for this channel, whichever comes
                    // first.
                    while (!outputClosed) {
                        mutex.wait();
                    }
                }
                WFLog.e(TAG, "ChannelSender done");
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Runs even after an interrupted wait, so the callback is always removed once it has
            // been registered.
            Wearable.getChannelClient(context).unregisterChannelCallback(channelCallback);
        }
        else
            WFLog.e(TAG, "channel not found!!");
    }

    /**
     * Asynchronously asks for reachable nodes that advertise the w_module_watchface capability.
     * Each node overwrites nodeId, so the last one listed wins, and the value changes later on the
     * callback thread.
     */
    private void getNodeId() {
        Wearable.getCapabilityClient(context)
                .getCapability("w_module_watchface", CapabilityClient.FILTER_REACHABLE)
                .addOnSuccessListener(capabilityInfo -> capabilityInfo.getNodes().forEach(n -> {
                    WFLog.e(TAG, "node id = " + n.getId() + " name = " + n.getDisplayName() + " nearby = " + n.isNearby());
                    nodeId = n.getId();
                }));
    }

    /**
     * Receives events for every channel on the client. The close handlers act only on this
     * sender's channel.
     */
    ChannelClient.ChannelCallback channelCallback = new ChannelClient.ChannelCallback() {
        @Override
        public void onChannelOpened(ChannelClient.Channel channel) {
            super.onChannelOpened(channel);
            WFLog.d(TAG, "onChannelOpened: " + channel);
        }

        @Override
        public void onChannelClosed(ChannelClient.Channel channel, int closeReason, int appErrorCode) {
            super.onChannelClosed(channel, closeReason, appErrorCode);
            WFLog.d(TAG, "onChannelClosed: " + channel + ", " + closeReason + ", " + appErrorCode);
            // Events for other channels are ignored.
            if (channel.equals(ChannelSender.this.channel) == false)
                return;

            // A full channel close also ends the send wait, but it does not notify the listener.
            synchronized(mutex) {
                WFLog.e(TAG, "mutex.notifyAll() " + mutex);
                outputClosed = true;
                mutex.notifyAll();
            }
        }

        @Override
        public void onInputClosed(ChannelClient.Channel channel, int closeReason, int appErrorCode) {
            super.onInputClosed(channel, closeReason, appErrorCode);
            WFLog.d(TAG, "onInputClosed: " + channel + ", " + closeReason + ", " + appErrorCode);
        }

        @Override
        public void onOutputClosed(ChannelClient.Channel channel, int closeReason, int appErrorCode) {
            super.onOutputClosed(channel, closeReason, appErrorCode);
            WFLog.d(TAG, "onOutputClosed: " + channel + ", " + closeReason + ", " + appErrorCode);
            // Events for other channels are ignored.
            if (channel.equals(ChannelSender.this.channel) == false)
                return;

            // Only closeReason 0 reports ERROR_NONE; any other reason reports UNKNOWN_ERROR. Both
            // give the upload path. appErrorCode is only logged.
            String fname = context.getFilesDir() + File.separator + "/upload" + File.separator + filepath;
            // The listener is optional, and the result is not reported when it is null.
            if (listener != null)
                listener.onFileTransferComplete(closeReason == 0 ? IFileTransferCompleteListener.Result.ERROR_NONE
                        : IFileTransferCompleteListener.Result.UNKNOWN_ERROR, fname, packageName);

            // The flag is set after the report, so send returns only after the listener has run on
            // this path.
            synchronized(mutex) {
                WFLog.e(TAG, "mutex.notifyAll() " + mutex);
                outputClosed = true;
                mutex.notifyAll();
            }
        }
    };
}
