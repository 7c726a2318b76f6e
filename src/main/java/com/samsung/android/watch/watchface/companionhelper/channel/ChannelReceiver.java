/*
 * Receives one file over a Wear OS channel into the app's download directory and blocks the
 * calling thread until the channel or its input closes. receive checks that the target stays
 * inside that directory, registers the channel callback, starts receiveFile and then waits on
 * mutex. The callback reports the result to the listener when input closes and sets closed to wake
 * the waiter. Callbacks for other channels are ignored.
 */
package com.samsung.android.watch.watchface.companionhelper.channel;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.Wearable;
import com.samsung.android.watch.watchface.companionhelper.WFLog;
import com.samsung.android.watch.watchface.companionhelper.wifip2p.IFileTransferCompleteListener;

import java.io.File;
import java.io.IOException;

public class ChannelReceiver {
    private static String TAG = "ChannelReceiver";

    private final Context context;
    /**
     * Optional, and every report checks it for null. It must be set before receive for results to
     * be delivered.
     */
    private IFileTransferCompleteListener listener;

    private String className;
    private final String packageName;
    private final String filename;

    /**
     * The channel this receiver was created for. Callbacks compare against it to ignore other
     * channels.
     */
    private ChannelClient.Channel channel;
    private Object mutex = new Object();
    // Set under mutex when the channel or its input closes, so a close before the wait is kept.
    private boolean closed = false;

    public ChannelReceiver(Context context, String packageName, String filename, ChannelClient.Channel channel) {
        this.context = context;
        this.packageName = packageName;
        this.filename = filename;
        this.channel = channel;

        WFLog.e(TAG, "create = " + this + ", packageName = " + packageName + ", filename = " + filename);
    }

    public void setFileTransferCompleteListener(IFileTransferCompleteListener listener) {
        this.listener = listener;
    }

    public void receive() {
        try {
            // For example, a files directory of /data/x/files and filename face.zip give
            // /data/x/files//download/face.zip. File reduces the doubled separator.
            String outputfile = context.getFilesDir() + File.separator + "/download" + File.separator + filename;
            File file = new File(outputfile);
            // Catches names such as ../face.zip that resolve outside download. These are reported
            // as UNKNOWN_ERROR with a null path, and no channel work starts.
            if (!isInDownloadDir(file)) {
                WFLog.e(TAG, "invalid filename = " + filename);
                if (listener != null)
                    listener.onFileTransferComplete(IFileTransferCompleteListener.Result.UNKNOWN_ERROR, null, packageName);
                return;
            }
            if (file.exists() == false) {
                try{
                    // A failed create is only printed, and the receive still goes ahead.
                    file.createNewFile();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
            Uri uri = Uri.fromFile(file);
            // The callback is registered first, so the close of a short transfer reaches it.
            Wearable.getChannelClient(context).registerChannelCallback(channelCallback);
            // false means the file is overwritten rather than appended to. The returned Task is
            // not watched, so the outcome comes only through the callback.
            Wearable.getChannelClient(context).receiveFile(channel, uri, false);

            synchronized(mutex) {
                WFLog.e(TAG, "mutex.wait() " + mutex);
                // Waits until a callback for this channel has closed it. An InterruptedException
                // jumps to the catch and skips unregistering the callback.
                while (!closed) {
                    mutex.wait();
                }
            }

            WFLog.e(TAG, "ChannelReceiver done");

            // Reached only after a normal wake-up, so each successful receive removes its
            // callback.
            Wearable.getChannelClient(context).unregisterChannelCallback(channelCallback);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve .. and symbolic links. The added separator rejects a sibling such as
     * downloadX, and it also rejects the directory itself.
     */
    private boolean isInDownloadDir(File file) throws IOException {
        String base = new File(context.getFilesDir(), "download").getCanonicalPath();
        return file.getCanonicalPath().startsWith(base + File.separator);
    }

    /**
     * The client delivers events for every channel to this callback, so each handler filters by
     * channel first.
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
            WFLog.d(TAG, "onChannelClosed: " + channel);
            if (channel.equals(ChannelReceiver.this.channel) == false)
                return;

            // A plain channel close wakes receive without telling the listener. Only onInputClosed
            // reports a result.
            synchronized(mutex) {
                WFLog.e(TAG, "mutex.notifyAll() " + mutex);
                closed = true;
                mutex.notifyAll();
            }
        }

        @Override
        public void onInputClosed(ChannelClient.Channel channel, int closeReason, int appErrorCode) {
            super.onInputClosed(channel, closeReason, appErrorCode);
            WFLog.e(TAG, "onInputClosed: " + channel + " closeReason:" + closeReason + " errorCode:" + appErrorCode);
            if (channel.equals(ChannelReceiver.this.channel) == false)
                return;

            // 0 is the library's normal close reason, and it is the only one treated as success.
            // The output path is rebuilt in the same way as in receive.
            if(closeReason == 0){
                String outputfile = context.getFilesDir() + File.separator + "/download" + File.separator + filename;
                File file = new File(outputfile);
                WFLog.d(TAG, "File size = " + file.length());

                if (listener != null)
                    listener.onFileTransferComplete(IFileTransferCompleteListener.Result.ERROR_NONE, outputfile, packageName);
            }
            else {
                // Any other reason is reported as UNKNOWN_ERROR with no path.
                if (listener != null)
                    listener.onFileTransferComplete(IFileTransferCompleteListener.Result.UNKNOWN_ERROR, null, packageName);
            }

            // closed is set after the report, so a receive woken here returns only after the
            // listener has run.
            synchronized(mutex) {
                WFLog.e(TAG, "mutex.notifyAll() " + mutex);
                closed = true;
                mutex.notifyAll();
            }
        }

        @Override
        public void onOutputClosed(ChannelClient.Channel channel, int closeReason, int appErrorCode) {
            super.onOutputClosed(channel, closeReason, appErrorCode);
            WFLog.d(TAG, "onOutputClosed: " + channel);
        }
    };
}
