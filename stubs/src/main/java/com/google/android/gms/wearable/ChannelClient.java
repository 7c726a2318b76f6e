/*
 * Stand-in for the Wear data layer's ChannelClient: both ends of a channel live in this process.
 * The bytes that sendFile puts into a channel are written to the file that receiveFile names on
 * the same channel. Registered callbacks hear of each step later, on the main looper.
 */
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class ChannelClient {
    private final CopyOnWriteArrayList<ChannelCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Map<Channel, byte[]> sent = new HashMap<>();
    private final Map<Channel, Uri> receivers = new HashMap<>();
    private final Map<Channel, Boolean> appends = new HashMap<>();
    private final Set<String> nodeIds = new HashSet<>();
    private final AtomicLong nextToken = new AtomicLong();
    private final Handler handler = new Handler(Looper.getMainLooper());

    ChannelClient() {
    }

    public static class Channel implements Parcelable {
        private final String nodeId;
        private final String path;
        private final long token;

        Channel(String nodeId, String path, long token) {
            this.nodeId = nodeId;
            this.path = path;
            this.token = token;
        }

        public String getNodeId() {
            return nodeId;
        }

        public String getPath() {
            return path;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Channel && ((Channel) o).token == token;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(token);
        }

        @Override
        public String toString() {
            return "Channel[" + nodeId + ", " + path + ", " + token + "]";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(nodeId);
            dest.writeString(path);
            dest.writeLong(token);
        }

        public static final Creator<Channel> CREATOR = new Creator<Channel>() {
            @Override
            public Channel createFromParcel(Parcel in) {
                return new Channel(in.readString(), in.readString(), in.readLong());
            }

            @Override
            public Channel[] newArray(int size) {
                return new Channel[size];
            }
        };
    }

    public abstract static class ChannelCallback {
        public void onChannelOpened(Channel channel) {
        }

        public void onChannelClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
        }

        public void onInputClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
        }

        public void onOutputClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
        }
    }

    /**
     * Unlike the real client, no connection to another node is made: the channel is returned at
     * once, and its node id is remembered so that this stub's CapabilityClient reports the node as
     * reachable.
     */
    public Task<Channel> openChannel(String nodeId, String path) {
        Channel channel = new Channel(nodeId, path, nextToken.incrementAndGet());
        synchronized (this) {
            nodeIds.add(nodeId);
        }
        handler.post(() -> {
            for (ChannelCallback callback : callbacks) callback.onChannelOpened(channel);
        });
        return Tasks.forResult(channel);
    }

    /**
     * Unlike the real client, which streams the file to the remote node, this stub reads the whole
     * file into memory and only writes it out when receiveFile is called on the same channel in
     * this process.
     */
    public Task<Void> sendFile(Channel channel, Uri uri) {
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(uri.getPath()));
            synchronized (this) {
                sent.put(channel, bytes);
            }
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        handler.post(() -> {
            for (ChannelCallback callback : callbacks) callback.onOutputClosed(channel, 0, 0);
        });
        deliver(channel);
        return Tasks.forResult(null);
    }

    public Task<Void> receiveFile(Channel channel, Uri uri, boolean append) {
        synchronized (this) {
            receivers.put(channel, uri);
            appends.put(channel, append);
        }
        deliver(channel);
        return Tasks.forResult(null);
    }

    /** Writes what was sent into a channel to the file that waits for it, once both are there. */
    private void deliver(Channel channel) {
        byte[] bytes;
        Uri uri;
        boolean append;
        synchronized (this) {
            if (!sent.containsKey(channel) || !receivers.containsKey(channel)) return;
            bytes = sent.remove(channel);
            uri = receivers.remove(channel);
            append = appends.remove(channel);
        }
        handler.post(() -> {
            int closeReason = 0;
            try (FileOutputStream out = new FileOutputStream(uri.getPath(), append)) {
                out.write(bytes);
            } catch (IOException e) {
                closeReason = 3;
            }
            for (ChannelCallback callback : callbacks) callback.onInputClosed(channel, closeReason, 0);
        });
    }

    public Task<Void> registerChannelCallback(ChannelCallback callback) {
        callbacks.add(callback);
        return Tasks.forResult(null);
    }

    public Task<Boolean> unregisterChannelCallback(ChannelCallback callback) {
        return Tasks.forResult(callbacks.remove(callback));
    }

    synchronized Set<String> getNodeIds() {
        return new HashSet<>(nodeIds);
    }
}
