/*
 * Stand-in for the cloud backup SDK's client interface, which no registry serves: the methods
 * that the backup service calls on a client.
 */
package com.samsung.android.scloud.lib.storage.api;

import android.content.Context;

import com.samsung.android.scloud.lib.storage.data.MultipleDataSet;

import java.util.List;
import java.util.Map;

public interface IMultipleDataClient {
    int prepare(Context context, String type);

    Map<String, String> getDownloadPathMap(Context context, List<MultipleDataSet> multipleDataSets);

    Map<String, Long> getKeyMap(Context context);

    List<MultipleDataSet> getData(Context context, List<String> keyList);

    boolean setData(Context context, List<MultipleDataSet> multipleDataSets);

    void complete(Context context, String type);
}
