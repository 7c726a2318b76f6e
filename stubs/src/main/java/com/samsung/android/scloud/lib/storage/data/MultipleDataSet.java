/*
 * Stand-in for the cloud backup SDK's record type, which no registry serves: one record with its
 * key, timestamp, JSON body and files.
 */
package com.samsung.android.scloud.lib.storage.data;

import org.json.JSONObject;

import java.io.File;
import java.util.List;

public class MultipleDataSet {
    private final String key;
    private final long timestamp;
    private final JSONObject record;
    private final List<File> fileList;

    public MultipleDataSet(String key, long timestamp, JSONObject record, List<File> fileList) {
        this.key = key;
        this.timestamp = timestamp;
        this.record = record;
        this.fileList = fileList;
    }

    public JSONObject getRecord() {
        return record;
    }

    public List<File> getFileList() {
        return fileList;
    }

    @Override
    public String toString() {
        return "MultipleDataSet[" + key + ", " + timestamp + ", files=" + fileList.size() + "]";
    }
}
