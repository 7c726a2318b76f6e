/*
 * Stand-in for the Wear data layer's DataItem: a uri and its bytes.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
    private final Uri uri;
    private final byte[] data;

    public DataItem(Uri uri, byte[] data) {
        this.uri = uri;
        this.data = data;
    }

    public Uri getUri() {
        return uri;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "DataItem[uri=" + uri + ", dataSz=" + data.length + "]";
    }
}
