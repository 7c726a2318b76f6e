/*
 * Stand-in for the Wear data layer's DataClient: keeps the current data item at each path, where
 * the other side reads it.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ConcurrentHashMap;

public class DataClient {
    private final ConcurrentHashMap<String, DataItem> items = new ConcurrentHashMap<>();

    DataClient() {
    }

    public Task<DataItem> putDataItem(PutDataRequest request) {
        DataItem item = new DataItem(request.getUri(), request.getData());
        items.put(request.getUri().getPath(), item);
        return Tasks.forResult(item);
    }

    public Task<DataItem> getDataItem(Uri uri) {
        return Tasks.forResult(items.get(uri.getPath()));
    }
}
