/*
 * Runs on its own thread to bind to the stopwatch, timer or alarm messenger service chosen by the
 * action string. It then writes the fields of each reply into the matching content URI through the
 * content resolver. run first clears any binding this instance holds and then binds; binding makes
 * the connection send its request, and the reply reaches the contract registered in the
 * constructor. When a handler reports the data as final, or when interrupt is called, the thread
 * unbinds and drops the shared connection from ActionBindConnectionManager.
 */
package com.samsung.android.watch.watchface.companionhelper.actionbind;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.samsung.android.watch.watchface.companionhelper.Constant;
import com.samsung.android.watch.watchface.companionhelper.WFLog;

public class ActionBindThread extends Thread {

    private static final String TAG = "ActionBindThread";
    private static final String STOPWATCH_PACKAGE = "com.samsung.android.watch.stopwatch";
    private static final String STOPWATCH_CLASS = ".complications.StopwatchComplicationMessengerService";
    private static final String TIMER_PACKAGE = "com.samsung.android.watch.timer";
    private static final String TIMER_CLASS = ".complications.TimerComplicationMessengerService";
    private static final String ALARM_PACKAGE = "com.samsung.android.watch.alarm";
    private static final String ALARM_CLASS = ".complications.AlarmComplicationMessengerService";

    private final Context context;

    private final ActionBindServiceConnection connection;

    /**
     * True from bindService until doUnbind, and guarded by the object lock. It keeps doBind and
     * doUnbind to one call each per binding.
     */
    private boolean isBind = false;
    private String bindPackage;
    private String bindClass;
    private final String action;

    /**
     * An action other than the three known ones leaves bindPackage and bindClass null, so doBind
     * returns without binding.
     */
    public ActionBindThread(Context context, ActionBindServiceConnection connection, String action) {
        this.context = context.getApplicationContext();
        this.connection = connection;
        // The contract field is already set here, because field initializers run before the
        // constructor body.
        this.connection.setContract(contract);
        this.action = action;

        if ("com.samsung.android.watch.ACTION_STOPWATCH_DATA_UPDATE_TO_WATCH_FACE".equals(action)) {
            bindPackage = STOPWATCH_PACKAGE;
            // For example, bindClass becomes
            // com.samsung.android.watch.stopwatch.complications.StopwatchComplicationMessengerService.
            bindClass = STOPWATCH_PACKAGE + STOPWATCH_CLASS;
        } else if ("com.samsung.android.watch.ACTION_TIMER_DATA_UPDATE_TO_WATCH_FACE".equals(action)) {
            bindPackage = TIMER_PACKAGE;
            bindClass = TIMER_PACKAGE + TIMER_CLASS;
        } else if ("com.samsung.android.watch.ACTION_ALARM_DATA_UPDATE_TO_WATCH_FACE".equals(action)) {
            bindPackage = ALARM_PACKAGE;
            bindClass = ALARM_PACKAGE + ALARM_CLASS;
        }
    }

    @Override
    public void run() {
        // With no Runnable given to the constructor, Thread.run does nothing, so the binding work
        // is the two calls below.
        super.run();
        // Unbinding first clears any binding this instance still holds before a new one is made.
        doUnbind();
        doBind();
    }

    @Override
    public void interrupt() {
        super.interrupt();
        WFLog.d(TAG, "interrupt ");
        // Runs on the caller's thread, not the worker's. The lock on doUnbind orders it against
        // doBind.
        doUnbind();
    }

    // Synchronized with doUnbind, which interrupt() and the reply handler call from other threads.
    private synchronized void doBind() {
        if (isBind
                || TextUtils.isEmpty(bindPackage)
                || TextUtils.isEmpty(bindClass)
        ) {
            return;
        }
        WFLog.d(TAG, "doBind");
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(bindPackage, bindClass));
        // BIND_AUTO_CREATE starts the service if needed. onServiceConnected then sends the
        // request.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        isBind = true;
    }

    private synchronized void doUnbind() {
        if (!isBind) {
            return;
        }
        WFLog.d(TAG, "doUnbind");
        try {
            // unbindService throws if the connection is not registered. The catch logs this and
            // still runs the finally block.
            context.unbindService(connection);
        } catch (Exception e) {
            WFLog.e(TAG, e.getMessage());
        } finally {
            isBind = false;
            // Releasing the entry means the next getServiceConnection call for this action creates
            // a new connection instead of reusing this one.
            ActionBindConnectionManager.getInstance().releaseServiceConnection(action);
        }
    }

    /**
     * Runs on the main looper. It dispatches by action, and a true result from a handler marks the
     * reply as final and drops the binding.
     */
    private final ActionBindServiceConnection.Contract contract = new ActionBindServiceConnection.Contract() {
        @Override
        public void handleMessage(Bundle data) {
            if ("com.samsung.android.watch.ACTION_TIMER_DATA_UPDATE_TO_WATCH_FACE".equals(action)) {
                if (handleTimerMessage(data)) {
                    doUnbind();
                }
            } else if ("com.samsung.android.watch.ACTION_ALARM_DATA_UPDATE_TO_WATCH_FACE".equals(action)) {
                if (handleAlarmMessage(data)) {
                    doUnbind();
                }
            } else if ("com.samsung.android.watch.ACTION_STOPWATCH_DATA_UPDATE_TO_WATCH_FACE".equals(action)) {
                if (handleStopWatchMessage(data)) {
                    doUnbind();
                }
            }
        }

        private boolean handleTimerMessage(Bundle bundle) {
            // Bundle.getInt returns 0 for a missing key, so a reply without a status also counts
            // as final.
            int status = bundle.getInt("timer_start_status");

            ContentValues values = new ContentValues();
            values.put("time_start_time", bundle.getLong("time_start_time"));
            values.put("timer_start_status", status);
            values.put("timer_remaining_time", bundle.getLong("timer_remaining_time"));
            // The update passes no selection or arguments. The result is the number of rows the
            // provider reports as changed.
            int result = context.getContentResolver().update(Constant.TIMER_URI, values, null, null);
            WFLog.d(TAG, "timer value update result = " + result);
            WFLog.sd(TAG, " values: " + values.toString());

            // unbind once the timer reports status 0 or 4
            return status == 0
                    || status == 4;
        }

        private boolean handleAlarmMessage(Bundle bundle) {

            ContentValues values = new ContentValues();
            // -1 is stored when the reply has no alarm time.
            values.put("alarm_time", bundle.getLong("alarm_time", -1));
            int result = context.getContentResolver().update(Constant.ALARM_URI, values, null, null);
            WFLog.d(TAG, "alarm value update result = " + result);
            WFLog.sd(TAG, " values: " + values.toString());

            // Alarm data is final after one reply, so the binding is dropped every time.
            return true;
        }

        private boolean handleStopWatchMessage(Bundle bundle) {
            ContentValues values = new ContentValues();
            values.put("stopwatch_start_status", bundle.getInt("stopwatch_start_status"));
            values.put("stopwatch_start_time", bundle.getLong("stopwatch_start_time"));
            values.put("stopwatch_elapse_time", bundle.getLong("stopwatch_elapse_time"));

            int result = context.getContentResolver().update(Constant.STOPWATCH_URI, values, null, null);
            WFLog.d(TAG, "stopwatch value update result = " + result);
            WFLog.sd(TAG, " values: " + values.toString());

            // Stopwatch data is also final after one reply.
            return true;
        }
    };
}
