/*
 * Turns broadcasts into data that watch faces can read. For each recognised action, onReceive does
 * one of four things: it writes the intent's extras as one row into a content Uri from Constant,
 * forwards stopwatch, timer and alarm actions over a per-action ActionBindServiceConnection,
 * notifies observers of the reminder Uri, or starts WatchfaceConfigWorkService in the foreground
 * to refresh previews. Branches are exclusive and chosen by exact action match, and an unmatched
 * action does nothing. Each provider write is a synchronous ContentResolver.update whose row count
 * is only logged.
 */
package com.samsung.android.watch.watchface.companionhelper;

import static com.samsung.android.watch.watchface.companionhelper.Constant.*;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.watch.watchface.companionhelper.actionbind.ActionBindConnectionManager;
import com.samsung.android.watch.watchface.companionhelper.actionbind.ActionBindServiceConnection;
import com.samsung.android.watch.watchface.companionhelper.actionbind.ActionBindThread;

public class CommonDataBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "CommonDataBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        ContentValues values;
        // Each comparison below calls equals on the constant, so a null action matches no branch
        // instead of throwing.
        String action = intent.getAction();
        WFLog.d(TAG, "action:" +action);
        if (ACTION_PRESSURE_UNIT_CHANGED.equals(action)) {
            String unit = intent.getStringExtra("PRESSURE_UNIT");
            WFLog.i(TAG, "unit:" + unit);
            // A missing PRESSURE_UNIT extra leaves the stored unit unchanged, because no row is
            // written.
            if (unit != null) {
                values = new ContentValues();
                values.put(PRESSURE_UNIT_KEY, unit);
                int result = context.getContentResolver().update(Constant.PRESSURE_UNIT_URI, values, null, null);
                WFLog.d(TAG, "setting value updated to : " + unit + " result = " + result);
            }
        } else if (ACTION_NOTIFICATION_UNREAD_CHANGED.equals(action)) {
            // An absent extra counts as false, so an intent without it clears the unread flag.
            boolean isUnread = intent.getBooleanExtra("NOTIFICATION_UNREAD_STATE", false);
            values = new ContentValues();
            values.put(NOTIFICATION_UNREAD_KEY, isUnread);
            int result = context.getContentResolver().update(Constant.NOTIFICATION_UNREAD_URI, values, null, null);
            WFLog.d(TAG, "setting value updated to : " + isUnread + " result = " + result);
        } else if(ACTION_MEDIA_CHANGED.equals(action)) {
            // Extras are read under the MEDIA_CONTROLLER_BUNDLE_KEY names and stored under the
            // MEDIA_CONTROLLER_*_KEY columns. A missing type defaults to 2 and a missing playing
            // state to 0, while a missing title is stored as null.
            int type = intent.getIntExtra(MEDIA_CONTROLLER_BUNDLE_KEY_TYPE, 2);
            String title = intent.getStringExtra(MEDIA_CONTROLLER_BUNDLE_KEY_TITLE);
            int playingState = intent.getIntExtra(MEDIA_CONTROLLER_BUNDLE_KEY_PLAYINGSTATE, 0);
            values = new ContentValues();
            values.put(MEDIA_CONTROLLER_TYPE_KEY, type);
            values.put(MEDIA_CONTROLLER_TITLE_KEY, title);
            values.put(MEDIA_CONTROLLER_STATUS_KEY, playingState);
            int result = context.getContentResolver().update(Constant.MEDIA_CONTROLLER_URI, values, null, null);
            WFLog.d(TAG, "media value updated to : " + type + " result = " + result);
        } else if (ACTION_STOPWATCH_DATA_UPDATE_TO_WATCH_FACE.equals(action) ||
                   ACTION_TIMER_DATA_UPDATE_TO_WATCH_FACE.equals(action) ||
                   ACTION_ALARM_DATA_UPDATE_TO_WATCH_FACE.equals(action)) {
            /*
             * Use ActionBindServiceConnection so that we can send all the message which are
             * received using broadcast to the corresponding listening process.
             */
            ActionBindServiceConnection connection = ActionBindConnectionManager.getInstance().getServiceConnection(action);
            // The connection is looked up by the action string. When it is not yet connected, the
            // work moves to an ActionBindThread, so onReceive returns without waiting for the
            // binding.
            if (connection.isConnected() == false) {
                /*
                 * Not connected yet: start a thread to create the connection
                 * and send the message
                 */
                WFLog.d(TAG, "startThread for " + action);
                ActionBindThread th = new ActionBindThread(context, connection, action);
                th.start();
            } else {
                // Already connected, so the message is sent directly on the receiver's thread.
                connection.sendMessage();
            }
        } else if (ACTION_SETUPWIZARD_COMPLETE.equals(action)) {
            // Two separate starts are issued, one per action, so the service gets the
            // default-preview refresh and the complication check as distinct requests.
            // startForegroundService requires the service to call startForeground soon after each
            // start.
            Intent previewUpdateIntentService = new Intent(
                    context,
                    WatchfaceConfigWorkService.class);
            previewUpdateIntentService.setAction("com.samsung.android.watch.watchface.companionhelper.ACTION_UPDATE_PREVIEW_DEFAULT_WATCHFACE");
            context.startForegroundService(previewUpdateIntentService);

            Intent supportedServiceIntentService = new Intent(
                    context,
                    WatchfaceConfigWorkService.class);
            supportedServiceIntentService.setAction("com.samsung.android.watch.watchface.companionhelper.ACTION_CHECK_SUPPORTED_COMPLICATION");
            context.startForegroundService(supportedServiceIntentService);
        } else if (ACTION_REMINDER_DATA_UPDATE_TO_WATCH_FACE.equals(action)) {
            // Nothing is written here; observers registered on REMINDER_CLIENT_URI are only told
            // to re-query it.
            WFLog.d(TAG, "reminder DB is updated");
            /*
             * notify database update to stylizer watchface
             */
            context.getContentResolver().notifyChange(Constant.REMINDER_CLIENT_URI, null);
        } else if (ACTION_LIMIT_TICKING_MOVEMENT.equals(action)) {

            // The same constant names both the intent extra and the stored column. An absent extra
            // is taken as false, which turns reduced ticking off.
            boolean reduced = intent.getBooleanExtra(REDUCE_TICKIG_MOVEMENT, false);
            ContentValues val = new ContentValues();
            val.put(REDUCE_TICKIG_MOVEMENT, reduced);
            int result = context.getContentResolver().update(REDUCE_TICKING_MOVEMENT_URI, val, null, null);
            WFLog.d(TAG, "recude ticking movement updated to : " + reduced + " result = " + result);
        } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
            /*
             * Update preview image when locale is changed
             */
            WFLog.i(TAG, "ACTION_LOCALE_CHANGED");
            Intent previewUpdateIntentService = new Intent(
                    context,
                    WatchfaceConfigWorkService.class);
            previewUpdateIntentService.setAction("com.samsung.android.watch.watchface.companionhelper.ACTION_LOCALE_CHANGED_UPDATE_PREVIEW");
            // A locale change runs only the preview refresh; the complication check started after
            // setup is not repeated.
            context.startForegroundService(previewUpdateIntentService);
        }
    }
}
