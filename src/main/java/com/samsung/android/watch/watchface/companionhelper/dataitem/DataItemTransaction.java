/*
 * Writes a configuration DataMap as an urgent Wearable data item at a fixed path, retrying when
 * the write fails. The public method starts with the retry budget; the private overload builds the
 * request, submits it through the data client and registers listeners on the returned Task. Only
 * the failure listener acts: it calls the private overload again with one fewer retry, so each
 * attempt is a fresh request and Task. The other listeners only log.
 */
package com.samsung.android.watch.watchface.companionhelper.dataitem;

import android.content.Context;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.samsung.android.watch.watchface.companionhelper.WFLog;

import java.util.Date;

/**
 * The context and path are fixed at construction, so every write from one instance goes to the
 * same data item path.
 */
public class DataItemTransaction {
  private static String TAG = DataItemTransaction.class.getSimpleName();
  // A failed write is tried again at most this many times.
  private static final int RETRY_COUNT = 3;

  private Context context;
  private String messagePath;

  public DataItemTransaction(Context context, String messagePath) {
    this.context = context;
    this.messagePath = messagePath;
  }

  public void putConfigDataItem(DataMap config) {
    putConfigDataItem(config, RETRY_COUNT);
  }

  /**
   * With RETRY_COUNT of 3, the first attempt runs with retries 3, and failures re-enter with 2, 1
   * and 0, so there are at most four writes; a failure at 0 stops silently.
   */
  private void putConfigDataItem(DataMap config, int retries) {
    PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(messagePath);
    DataMap putDataMap = putDataMapRequest.getDataMap();
    putDataMap.putAll(config);
    // A fresh timestamp makes each request's contents differ from earlier ones, even when the
    // config map and each retry are otherwise identical.
    putDataMap.putLong("time", new Date().getTime());
    PutDataRequest request = putDataMapRequest.asPutDataRequest();
    // Urgent requests are sent right away instead of being batched by the data layer.
    request.setUrgent();

    WFLog.e(TAG, "putConfigDataItem: Generating DataItem[msgId: "
            + config.getString("msgId") + "] : "+ request.toString());

    Task<DataItem> dataItemTask = Wearable.getDataClient(context).putDataItem(request);
    dataItemTask.addOnSuccessListener(
            new OnSuccessListener<DataItem>() {
              @Override
              public void onSuccess(DataItem dataItem) {
                WFLog.e(TAG, "onSuccess DataItem[msgId: "
                        + config.getString("msgId") + "] : " + dataItem.toString());

              }
            });
    // Retries happen only on failure; a canceled Task ends the chain without another write.
    dataItemTask.addOnFailureListener(
            new OnFailureListener() {
              @Override
              public void onFailure(Exception e) {
                WFLog.e(TAG, "onFailure DataItem[msgId: "
                        + config.getString("msgId") + "] : " + e.toString());
                // The captured retries value belongs to this attempt, so the nested call gets its
                // own lower count.
                if (retries > 0) {
                  putConfigDataItem(config, retries - 1);
                }
              }
            });
    // Completion fires after success, failure or cancel alike, so this log line appears for every
    // attempt.
    dataItemTask.addOnCompleteListener(new OnCompleteListener<DataItem>() {
      @Override
      public void onComplete(Task<DataItem> task) {
        WFLog.e(TAG, "onComplete DataItem[msgId: "
                + config.getString("msgId") + "]");

      }
    });
    dataItemTask.addOnCanceledListener(new OnCanceledListener() {
      @Override
      public void onCanceled() {
        WFLog.e(TAG, "onCanceled DataItem[msgId: "
                + config.getString("msgId") + "]");

      }
    });
  }
}
