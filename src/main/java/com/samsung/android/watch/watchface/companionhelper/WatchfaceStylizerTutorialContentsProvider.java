/*
 * Keeps watch-face state in one SharedPreferences file and serves it to other components: the
 * tutorial flag, unread-notification flag, pressure unit, media session info, timer, alarm,
 * stopwatch, conditional complication and reduce-ticking flag. update matches the URI against the
 * Constant URIs, writes a value only when it differs from the stored or mirrored one, stamps the
 * current boot count and notifies observers of that URI. query and call first run
 * clearUpVolatileData, which resets the per-boot keys when the stamped boot count differs from the
 * device's; query then reads the preferences back into a MatrixCursor. call forwards media
 * commands to the system media-control provider, tracks which watch face is subscribed under a
 * static lock, and can send a launch broadcast to another package.
 */
package com.samsung.android.watch.watchface.companionhelper;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Pair;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Several private fields mirror stored values for change detection, but query rereads the
 * preferences before answering, so the preference file rather than these fields holds the values
 * returned to callers.
 */
public class WatchfaceStylizerTutorialContentsProvider extends ContentProvider {
    private static final String TAG = "WatchfaceStylizerTutorialContentsProvider";

    private static final String SYSTEM_MEDIA_CONTROL_PROVIDER_URL =
            "content://com.samsung.android.media.control.provider/wcs";
    private static final Uri SYSTEM_MEDIA_CONTROL_PROVIDER_URI =
            Uri.parse(SYSTEM_MEDIA_CONTROL_PROVIDER_URL);
    /**
     * Codes for call: the first switch there maps each accepted method string to one of these,
     * unknown strings map to -1, and the second switch dispatches on the code.
     */
    private static final int PROVIDER_MEDIA_LISTENER_START = 0;
    private static final int PROVIDER_MEDIA_LISTENER_STOP = 1;
    private static final int PROVIDER_MEDIA_PLAY = 2;
    private static final int PROVIDER_MEDIA_PAUSE = 3;
    private static final int PROVIDER_BIXBY_LAUNCH = 4;
    private static final int PROVIDER_REQUEST_MEDIA_INFO = 5;

    /**
     * Name of the single preference file that every load and save helper opens; all the keys below
     * live in it, so clearPreference wipes all of them together.
     */
    private static final String PREF_WATCHFACE_STYLIZER_TUTORIAL_CHECK_VAL =
            "stylizer_tutorial_check_val";
    private static final String PREF_KEY_WATCHFACE_STYLIZER_TUTORIAL_CHECK_VAL =
            "stylizer_tutorial_check_val_key";
    private static final String PREF_KEY_WATCHFACE_NOTIFICATION_UNREAD =
            "notification_unread_key";
    private static final String PREF_KEY_WATCHFACE_PRESSURE_UNIT =
            "pressure_unit_key";
    private static final String PREF_KEY_WATCHFACE_TIMER_STATUS =
            "timer_status";
    private static final String PREF_KEY_WATCHFACE_TIMER_TOTAL_TIME =
            "timer_total_time";
    private static final String PREF_KEY_WATCHFACE_TIMER_REMAINING_TIME =
            "timer_remain_time";
    private static final String PREF_KEY_WATCHFACE_ALARM_TIME_KEY =
            "alarm_time_key";
    private static final String PREF_KEY_WATCHFACE_STOPWATCH_STATUS =
            "stopwatch_status";
    private static final String PREF_KEY_WATCHFACE_STOPWATCH_START_TIME =
            "stopwatch_start_time";
    private static final String PREF_KEY_WATCHFACE_STOPWATCH_ELAPSE_TIME =
            "stopwatch_elapse_time";
    private static final String PREF_KEY_WATCHFACE_CONDITIONAL_COMPLICATION_KEY =
            "conditional_complication_key";
    private static final String PREF_KEY_WATCHFACE_REDUCE_TICKING_MOVEMENT =
            "reduce_ticking_movement";
    private static final String PREF_KEY_WATCHFACE_MEDIA_PLAY_TITLE =
            "media_play_title";
    private static final String PREF_KEY_WATCHFACE_MEDIA_PLAY_STATUS =
            "media_play_status";
    private static final String PREF_KEY_WATCHFACE_MEDIA_PLAY_TYPE =
            "media_play_type";
    /**
     * Holds the arg of the watch face that last subscribed to media updates through call; an empty
     * string means no subscriber is recorded.
     */
    private static final String PREF_KEY_WATCHFACE_MEDIA_SUBSCRIBE_WATCHFACE =
            "media_subscribe_watchface";

    /**
     * Boot count stamped whenever per-boot data is written; clearUpVolatileData compares it with
     * the device's boot count to detect a reboot.
     */
    private static final String PREF_KEY_LAST_BOOT_COUNT =
            "last_boot_count";

    /**
     * Static, so it is shared by every instance of the provider; initializeUriMatching adds the
     * patterns from onCreate. Codes used are 0 to 8, 10 and 11.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String SINGLE_RECORD_MIME_TYPE =
            "vnd.android.cursor.item/vnd.com.samsung.watch.watchface.companionhelper.provider";
    private static final String MULTIPLE_RECORDS_MIME_TYPE =
            "vnd.android.cursor.dir/vnd.com.samsung.watch.watchface.companionhelper.provider";
    /**
     * Static lock that serializes the read, compare and write of the subscriber key in call, so
     * concurrent subscribe and unsubscribe requests cannot interleave between reading and saving
     * it.
     */
    private static final Lock locker = new ReentrantLock();

    private boolean tutorialCheckedVal;
    private boolean notificationUnread = false;
    private String pressureUnit = "";
    /**
     * Public and written both by query and by updateAlarmData; updateAlarmData compares against
     * the stored value rather than this field.
     */
    public long alarmTime;
    private Context mContext;
    private String mediaControllerTitle = "";
    private int mediaControllerStatus;
    private int mediaControllerType;
    /**
     * Null until getBootCount first reads the global setting; after that the cached value is
     * reused for the life of this instance.
     */
    private Integer bootCount = null;

    @Override
    public boolean onCreate() {
        WFLog.d(TAG, "content provider created");
        // Must be set before the getters below, because every load helper opens the preference
        // file through mContext.
        mContext = getContext();
        initializeUriMatching();
        tutorialCheckedVal = getStylizerTutorialCheck();
        notificationUnread = getNotificationUnread();
        pressureUnit = getPressureUnit();
        // getMediaControllerInfo reads the preferences on each call, so these two lines read title
        // and status twice, once per line.
        mediaControllerStatus = getMediaControllerInfo().second;
        mediaControllerTitle = getMediaControllerInfo().first;
        mediaControllerType = getMediaControllerInfoType();
        return true;
    }

    private void initializeUriMatching() {
        // "settings/#" matches the settings path with a numeric id; both it and plain "settings"
        // return the same tutorial flag in query.
        uriMatcher.addURI("com.samsung.android.watch.watchface.companionhelper.stylizertutorial.provider", "settings/#", 1);
        uriMatcher.addURI("com.samsung.android.watch.watchface.companionhelper.stylizertutorial.provider", "settings", 0);
        uriMatcher.addURI("com.samsung.android.watch.watchface.companionhelper.stylizertutorial.provider",
                "notification_unread", 2);
        uriMatcher.addURI("com.samsung.android.watch.watchface.companionhelper.stylizertutorial.provider",
                "pressure_unit", 3);
        uriMatcher.addURI("com.samsung.android.watch.watchface.companionhelper.stylizertutorial.provider",
                "media_controller", 4);
        uriMatcher.addURI("com.samsung.android.watch.watchface.companionhelper.stylizertutorial.provider",
                "timer", 5);
        uriMatcher.addURI("com.samsung.android.watch.watchface.companionhelper.stylizertutorial.provider",
                "alarm", 6);
        uriMatcher.addURI("com.samsung.android.watch.watchface.companionhelper.stylizertutorial.provider",
                "stopwatch", 7);
        uriMatcher.addURI("com.samsung.android.watch.watchface.companionhelper.stylizertutorial.provider",
                "reminder", 8);
        uriMatcher.addURI("com.samsung.android.watch.watchface.companionhelper.stylizertutorial.provider",
                "conditional_complication", 10);
        uriMatcher.addURI("com.samsung.android.watch.watchface.companionhelper.stylizertutorial.provider",
                "reduce_ticking_movement", 11);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Default one-column cursor used by the tutorial, unread, pressure,
        // conditional-complication and reduce-ticking cases; the other cases replace it with their
        // own columns. On no match it is returned with the column and no rows.
        MatrixCursor cursor = new MatrixCursor(new String[]{"settings"});
        // Runs before any read so that the first query after a reboot returns the reset per-boot
        // values, not those left over from before the reboot.
        clearUpVolatileData();
        switch (uriMatcher.match(uri)) {
            case UriMatcher.NO_MATCH:
                WFLog.d(TAG, "NO MATCH FOR THIS URI IN SCHEME.");
                break;
            case 0:
            case 1:
                // Rereads the preference instead of trusting the field, so the row reflects the
                // latest write even if the field was never updated in this instance.
                tutorialCheckedVal = getStylizerTutorialCheck();
                cursor.addRow(new Object[]{tutorialCheckedVal});
                break;
            case 2:
                notificationUnread = getNotificationUnread();
                cursor.addRow(new Object[]{notificationUnread});
                break;
            case 3:
                pressureUnit = getPressureUnit();
                cursor.addRow(new Object[]{pressureUnit});
                break;
            case 4:
                cursor = new MatrixCursor(new String[]{"title", "status", "type"});
                mediaControllerTitle = getMediaControllerInfo().first;
                mediaControllerStatus = getMediaControllerInfo().second;
                mediaControllerType = getMediaControllerInfoType();
                WFLog.i(TAG, "mediaControllerType: " + mediaControllerType);
                cursor.addRow(new Object[]{mediaControllerTitle, mediaControllerStatus, mediaControllerType});
                break;
            case 5:
                // The middle column is named time_start_time but holds the timer's total time,
                // matching the ContentValues key that update stores as the total.
                cursor = new MatrixCursor(new String[]{"timer_start_status", "time_start_time", "timer_remaining_time"});
                cursor.addRow(new Object[]{getTimerStatus(), getTimerTotalTime(), getTimerRemainingTime()});
                break;
            case 6:
                cursor = new MatrixCursor(new String[]{"alarm_time"});
                alarmTime = getAlarmTime();
                cursor.addRow(new Object[]{alarmTime});
                break;
            case 7:
                cursor = new MatrixCursor(new String[]{"stopwatch_start_status", "stopwatch_start_time", "stopwatch_elapse_time"});
                cursor.addRow(new Object[]{getStopwatchStatus(), getStopwatchStartTime(), getStopwatchElapseTime()});
                break;
            case 8:
                // Replaces the default cursor with a copy of the first row from the reminder
                // service provider.
                cursor = queryReminder();
                break;
            case 10:
                // Returns the stored string, or an empty string when no conditional complication
                // has been saved.
                cursor.addRow(new Object[]{loadPrefString(PREF_KEY_WATCHFACE_CONDITIONAL_COMPLICATION_KEY)});
                break;
            case 11:
                cursor.addRow(new Object[]{loadPrefBoolean(PREF_KEY_WATCHFACE_REDUCE_TICKING_MOVEMENT)});
                break;
            default:
                WFLog.d(TAG, "INVALID URI - URI NOT RECOGNZED.");
                break;
        }
        WFLog.d(TAG, "query: ");
        return cursor;
    }

    /**
     * Resets per-boot data once after each reboot. Example: stamped count 12, device count 13, so
     * timer, stopwatch, unread flag, reduce-ticking flag, media info and subscriber are all
     * cleared without notifying observers. The reset does not repeat because
     * updateReduceTickingMovement stamps the current count every time it runs. The tutorial flag,
     * pressure unit, alarm and conditional complication are left as they are.
     */
    private void clearUpVolatileData() {
        // On first use both sides can be 0, since the saved stamp and the global setting both
        // default to 0, so no reset happens in that case.
        if (getSavedLastBootCount() == getBootCount()) {
            return;
        }

        updateTimerData(Constant.TIMER_URI, 0, 0, 0, true);
        // With start time 0, updateStopwatchData derives the start as the current elapsedRealtime
        // minus 0, so a fresh start time is stored even though status and elapsed time become 0.
        updateStopwatchData(Constant.STOPWATCH_URI, 0, 0, 0, true);
        updateNotification(Constant.NOTIFICATION_UNREAD_URI, false, true);
        updateReduceTickingMovement(Constant.REDUCE_TICKING_MOVEMENT_URI, false, true);
        // Type 0, status 0 and an empty, non-null title, so any stored title is replaced with an
        // empty string.
        updateMediaController(Constant.MEDIA_CONTROLLER_URI, 0, 0, "", true);
        // Clearing the subscriber lets the next addListenerToMediaPlay subscribe again after a
        // reboot, since the system-side subscription is assumed gone.
        savePrefString(PREF_KEY_WATCHFACE_MEDIA_SUBSCRIBE_WATCHFACE, "");
    }

    @Override
    public String getType(Uri uri) {
        // Collection-like paths return the dir MIME type and scalar paths the item type. Any
        // unmatched URI, including NO_MATCH, throws IllegalArgumentException instead of returning
        // null.
        switch (uriMatcher.match(uri)) {
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return MULTIPLE_RECORDS_MIME_TYPE;
            case 1:
            case 2:
            case 3:
            case 10:
            case 11:
                return SINGLE_RECORD_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts are not supported; the provider only reads and updates existing keys.
        WFLog.e(TAG, "Not implemented: insert uri: " + uri.toString());
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes are not supported and always report zero rows.
        WFLog.e(TAG, "Not implemented: delete uri: " + uri.toString());
        return 0;
    }

    @Override
    public Bundle call(String authority, String method, String arg, Bundle extras) {
        Context context = getContext();
        // Without a context none of the actions can run, so the request goes straight to the base
        // class.
        if (context == null) {
            return super.call(authority, method, arg, extras);
        }
        // Also resets stale per-boot data, so a subscriber recorded before a reboot does not cause
        // the next subscribe request to be skipped.
        clearUpVolatileData();
        int code;
        switch (method) {
            case "addListenerToMediaPlay":
                code = PROVIDER_MEDIA_LISTENER_START;
                break;
            case "removeListenerToMediaPlay":
                code = PROVIDER_MEDIA_LISTENER_STOP;
                break;
            case "playMedia":
                code = PROVIDER_MEDIA_PLAY;
                break;
            case "requestMediaInfo":
                code = PROVIDER_REQUEST_MEDIA_INFO;
                break;
            case "pauseMedia":
                code = PROVIDER_MEDIA_PAUSE;
                break;
            case "bixby_launch":
                code = PROVIDER_BIXBY_LAUNCH;
                break;
            default:
                code = -1;
                break;
        }
        switch (code) {
            case PROVIDER_MEDIA_LISTENER_START:
                locker.lock();
                try {
                    String watchface = loadPrefString(PREF_KEY_WATCHFACE_MEDIA_SUBSCRIBE_WATCHFACE);
                    WFLog.e(TAG, "addListenerToMediaPlay watchface = " + watchface + ", arg = " + arg);

                    // Subscribes when nobody is recorded or a different watch face asks. Example:
                    // stored "A", arg "B" gives a new subscribe call and "B" replaces "A"; a later
                    // remove request with arg "A" is then skipped.
                    if (watchface.isEmpty() || !watchface.equals(arg)) {
                        context.getContentResolver().call(SYSTEM_MEDIA_CONTROL_PROVIDER_URI, "subscribe_wcs_media_session", null, null);
                        savePrefString(PREF_KEY_WATCHFACE_MEDIA_SUBSCRIBE_WATCHFACE, arg);
                        // Stamping the boot count keeps the new subscriber from being wiped by
                        // clearUpVolatileData until the next reboot.
                        savePrefInteger(PREF_KEY_LAST_BOOT_COUNT, getBootCount());
                    } else {
                        WFLog.d(TAG, "skip subscribe_wcs_media_session name = " + arg);
                    }
                } finally {
                    locker.unlock();
                }
                break;
            case PROVIDER_MEDIA_LISTENER_STOP:
                locker.lock();
                try {
                    String watchface = loadPrefString(PREF_KEY_WATCHFACE_MEDIA_SUBSCRIBE_WATCHFACE);
                    WFLog.e(TAG, "removeListenerToMediaPlay watchface = " + watchface + ", arg = " + arg);

                    // Only the watch face currently recorded can unsubscribe; any other arg, or an
                    // empty record, is logged and ignored.
                    if (!watchface.isEmpty() && watchface.equals(arg)) {
                        context.getContentResolver().call(SYSTEM_MEDIA_CONTROL_PROVIDER_URI, "unsubscribe_wcs_media_session", null, null);
                        savePrefString(PREF_KEY_WATCHFACE_MEDIA_SUBSCRIBE_WATCHFACE, "");
                        savePrefInteger(PREF_KEY_LAST_BOOT_COUNT, getBootCount());
                    } else {
                        WFLog.e(TAG, "skip unsubscribe_wcs_media_session name " + arg);
                    }
                } finally {
                    locker.unlock();
                }
                break;
            case PROVIDER_MEDIA_PLAY:
                context.getContentResolver().call(SYSTEM_MEDIA_CONTROL_PROVIDER_URI, "play", null, null);
                break;
            case PROVIDER_REQUEST_MEDIA_INFO:
                // Pulls the current session synchronously. When playingState is present the type
                // is 1 for a nonzero state and 2 for zero; when it is absent the title is cleared,
                // the status set to 0 and the type to 2. Example: playingState 3 stores status 3
                // and type 1.
                Bundle res = context.getContentResolver().call(SYSTEM_MEDIA_CONTROL_PROVIDER_URI, "get_wcs_media_session", null, null);
                if (res != null) {
                    boolean isPlaying = res.containsKey("playingState");
                    if (isPlaying) {
                        mediaControllerTitle = res.getString("title");
                        mediaControllerStatus = res.getInt("playingState", 0);
                        mediaControllerType = (mediaControllerStatus == 0) ? 2 : 1;
                    } else {
                        mediaControllerTitle = "";
                        mediaControllerStatus = 0;
                        mediaControllerType = 2;
                    }

                    // These writes skip the compare-and-stamp logic of updateMediaController and
                    // do not update the boot-count stamp.
                    savePrefString(PREF_KEY_WATCHFACE_MEDIA_PLAY_TITLE, mediaControllerTitle);
                    savePrefInteger(PREF_KEY_WATCHFACE_MEDIA_PLAY_STATUS, mediaControllerStatus);
                    savePrefInteger(PREF_KEY_WATCHFACE_MEDIA_PLAY_TYPE, mediaControllerType);
                }
                // Notifies even when the session result was null, so observers of the
                // media_controller path re-query whatever is stored.
                context.getContentResolver().notifyChange(
                        Uri.parse("content://com.samsung.android.watch.watchface.companionhelper.stylizertutorial.provider/media_controller"),
                        null);
                break;
            case PROVIDER_MEDIA_PAUSE:
                context.getContentResolver().call(SYSTEM_MEDIA_CONTROL_PROVIDER_URI, "pause", null, null);
                break;
            case PROVIDER_BIXBY_LAUNCH:
                // Explicit component, so only that package's receiver gets the broadcast.
                Intent intent = new Intent()
                        .setAction("com.samsung.android.bixby.action.START_WITH_EPD_BIXBY")
                        .setComponent(new ComponentName("com.samsung.android.bixby.agent",
                                "com.samsung.android.bixby.receiver.WakeupReceiver"));
                context.sendBroadcast(intent);
                break;
            default:
                WFLog.d(TAG, "call unknown : " + method);
        }
        // Every path ends here, so callers receive the base class result, which in the framework's
        // default implementation is null, rather than any data from the actions above.
        return super.call(authority, method, arg, extras);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        WFLog.d(TAG, "update uri: " + uri.toString());
        // Dispatch is by Uri.equals against the Constant URIs, so the path must match exactly; an
        // unknown URI returns 0 rows.
        if (Constant.TUTORIAL_SETTING_URI.equals(uri)) {
            // getAsBoolean returns a Boolean, so a missing settingVal unboxes null and throws
            // NullPointerException; the other branches behave the same way with their keys.
            boolean value = values.getAsBoolean("settingVal");
            WFLog.d(TAG, "update uri: " + uri.toString() + " value = " + value);
            // The tutorial flag is not stamped with the boot count, as it is not per-boot data.
            if (value != tutorialCheckedVal) {
                tutorialCheckedVal = value;
                savePrefBoolean(PREF_KEY_WATCHFACE_STYLIZER_TUTORIAL_CHECK_VAL, tutorialCheckedVal);
                getContext().getContentResolver().notifyChange(uri, null);
            }
            // Reports one row even when the value was unchanged and nothing was written.
            return 1;
        } else if (Constant.NOTIFICATION_UNREAD_URI.equals(uri)) {
            boolean unreadState = values.getAsBoolean("notificationUnread");
            updateNotification(uri, unreadState, false);
            return 1;
        } else if (Constant.PRESSURE_UNIT_URI.equals(uri)) {
            String newUnit = values.getAsString("pressureUnit");
            WFLog.d(TAG, "newUnit:" + newUnit);
            // Compared with the mirror field, which onCreate loaded from the preferences, so an
            // unchanged unit is neither saved nor notified.
            if (!pressureUnit.equals(newUnit)) {
                pressureUnit = newUnit;
                savePrefString(PREF_KEY_WATCHFACE_PRESSURE_UNIT, newUnit);
                getContext().getContentResolver().notifyChange(uri, null);
            }
            return 1;
        } else if (Constant.MEDIA_CONTROLLER_URI.equals(uri)) {
            int type = values.getAsInteger("type");
            int status = values.getAsInteger("status");
            String title = values.getAsString("title");
            updateMediaController(uri, type, status, title, false);
            return 1;
        } else if (Constant.TIMER_URI.equals(uri)) {
            // Key names mirror the timer query columns; time_start_time carries the total time
            // passed to updateTimerData.
            int timerStatus = values.getAsInteger("timer_start_status");
            long timerTime = values.getAsLong("time_start_time");
            long timerRemainingTime = values.getAsLong("timer_remaining_time");
            updateTimerData(uri, timerStatus, timerTime, timerRemainingTime, false);
            return 1;
        } else if (Constant.ALARM_URI.equals(uri)) {
            long alarmTime = values.getAsLong("alarm_time");
            updateAlarmData(uri, alarmTime);
            return 1;
        } else if (Constant.STOPWATCH_URI.equals(uri)) {
            int stopwatchStatus = values.getAsInteger("stopwatch_start_status");
            long stopwatchStartTime = values.getAsLong("stopwatch_start_time");
            long stopwatchElapseTime = values.getAsLong("stopwatch_elapse_time");
            updateStopwatchData(uri, stopwatchStatus, stopwatchStartTime, stopwatchElapseTime, false);
            return 1;
        } else if (Constant.CONDITIONAL_COMPLICATION_URI.equals(uri)) {
            String supportedComplication = values.getAsString("conditionalComplication");
            WFLog.d(TAG, "supportedComplication :" + supportedComplication);
            // Stored for later queries and also forwarded to the config message service in this
            // package; this path does not call notifyChange.
            savePrefString(PREF_KEY_WATCHFACE_CONDITIONAL_COMPLICATION_KEY, supportedComplication);

            final Bundle bundle = new Bundle();
            bundle.putString("msgId", "watchface_conditional_complication_req");
            bundle.putString("conditionalComplication",
                    supportedComplication);

            Intent intent = new Intent();
            intent.setComponent(
                    new ComponentName("com.samsung.android.watch.watchface.companionhelper",
                            "com.samsung.android.watch.watchface.companionhelper.WatchfaceConfigMessageService"));
            intent.putExtras(bundle);
            // Starts the service in the foreground, tagging the request with its msgId so the
            // service can tell it apart from other messages.
            mContext.startForegroundService(intent);

            return 1;
        } else if (Constant.REDUCE_TICKING_MOVEMENT_URI.equals(uri)) {
            boolean reduced = values.getAsBoolean("reduced");
            updateReduceTickingMovement(uri, reduced, false);
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Writes, stamps and notifies only when the flag changes; clearUpVolatileData passes
     * skipNotify true so a reset is silent.
     */
    private void updateNotification(Uri uri, boolean unreadState, boolean skipNotify) {
        WFLog.d(TAG, "unreadState:" + unreadState);
        if (unreadState != notificationUnread) {
            notificationUnread = unreadState;
            savePrefBoolean(PREF_KEY_WATCHFACE_NOTIFICATION_UNREAD, notificationUnread);
            savePrefInteger(PREF_KEY_LAST_BOOT_COUNT, getBootCount());

            if (!skipNotify) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
    }

    /**
     * Each of type, status and title is compared and saved on its own, and a single notification
     * is sent if any changed. A null title leaves the stored title as it is. Example: type 1 to 1,
     * status 0 to 3, title unchanged saves only the status and notifies once.
     */
    private void updateMediaController(Uri uri, int type, int status, String title, boolean skipNotify) {
        boolean needNotify = false;
        WFLog.d(TAG, " type: " + type + " status: " + status);
        WFLog.sd(TAG, " title: " + title);
        if (type != mediaControllerType) {
            mediaControllerType = type;
            savePrefInteger(PREF_KEY_WATCHFACE_MEDIA_PLAY_TYPE, type);
            savePrefInteger(PREF_KEY_LAST_BOOT_COUNT, getBootCount());
            needNotify = true;
        }
        if (status != mediaControllerStatus) {
            mediaControllerStatus = status;
            savePrefInteger(PREF_KEY_WATCHFACE_MEDIA_PLAY_STATUS, status);
            savePrefInteger(PREF_KEY_LAST_BOOT_COUNT, getBootCount());
            needNotify = true;
        }
        if ((title != null) && !title.equals(mediaControllerTitle)) {
            mediaControllerTitle = title;
            savePrefString(PREF_KEY_WATCHFACE_MEDIA_PLAY_TITLE, title);
            savePrefInteger(PREF_KEY_LAST_BOOT_COUNT, getBootCount());
            needNotify = true;
        }
        if (needNotify && !skipNotify) {
            WFLog.d(TAG, "notifyChange");
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Compares each value with the stored preference rather than a field. The boot count is
     * stamped only when something changed and notification is not skipped, so the reset call from
     * clearUpVolatileData does not stamp it here.
     */
    private void updateTimerData(final Uri uri, final int timerStatus,
                                 final long timerTotalTime, final long timerRemainingTime,
                                 final boolean skipNotify) {
        boolean changed = false;

        if (timerStatus != getTimerStatus()) {
            WFLog.d(TAG, "timerStatus " + getTimerStatus() + " ->  " + timerStatus);
            savePrefInteger(PREF_KEY_WATCHFACE_TIMER_STATUS, timerStatus);
            changed = true;
        }

        if (timerRemainingTime != getTimerRemainingTime()) {
            WFLog.sd(TAG, "timerRemainingTime " + getTimerRemainingTime() + " ->  " + timerRemainingTime);
            savePrefLong(PREF_KEY_WATCHFACE_TIMER_REMAINING_TIME, timerRemainingTime);
            changed = true;
        }

        if (timerTotalTime != getTimerTotalTime()) {
            WFLog.sd(TAG, "timerTotalTime " + getTimerTotalTime() + " ->  " + timerTotalTime);
            savePrefLong(PREF_KEY_WATCHFACE_TIMER_TOTAL_TIME, timerTotalTime);
            changed = true;
        }

        if (changed && !skipNotify) {
            savePrefInteger(PREF_KEY_LAST_BOOT_COUNT, getBootCount());
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Compared with the stored alarm time, as the in-memory alarmTime may still be 0 after start.
     * The alarm is not stamped with the boot count and is not reset on reboot.
     */
    private void updateAlarmData(final Uri uri, final long time) {
        WFLog.sd(TAG, "alarm :" + time);
        if (time != getAlarmTime()) {
            alarmTime = time;
            savePrefLong(PREF_KEY_WATCHFACE_ALARM_TIME_KEY, time);
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Each of status, start time and elapsed time is compared with its stored value and saved with
     * a boot-count stamp when it differs, even when notification is skipped.
     */
    private void updateStopwatchData(
            final Uri uri,
            final int stopwatchStatus,
            long stopwatchStartTime,
            final long stopwatchElapseTime,
            final boolean skipNotify) {

        boolean changed = false;

        int prevStopWatchStatus = getStopwatchStatus();
        WFLog.d(TAG, "prevStopwatchStatus: " + prevStopWatchStatus + " stopWatchStatus: " + stopwatchStatus);
        if (stopwatchStatus != prevStopWatchStatus) {
            savePrefInteger(PREF_KEY_WATCHFACE_STOPWATCH_STATUS, stopwatchStatus);
            savePrefInteger(PREF_KEY_LAST_BOOT_COUNT, getBootCount());
            changed = true;
        }

        // Without a start time, derive it from the elapsed time
        if (stopwatchStartTime == 0) {
            // Example: elapsedRealtime 100000 ms and elapsed 30000 ms give a start of 70000 ms.
            // Because elapsedRealtime advances, repeated updates with start 0 and the same elapsed
            // time store a new start each time and count as changes.
            stopwatchStartTime = SystemClock.elapsedRealtime() - stopwatchElapseTime;
            WFLog.sd(TAG, "updated stopWatchStartTime:" + stopwatchStartTime);
        }

        long prevStopWatchStartTime = getStopwatchStartTime();
        WFLog.sd(TAG, "prevStopWatchStartTime: " + prevStopWatchStartTime + " stopWatchStartTime: " + stopwatchStartTime);
        if (stopwatchStartTime != prevStopWatchStartTime) {
            savePrefLong(PREF_KEY_WATCHFACE_STOPWATCH_START_TIME, stopwatchStartTime);
            savePrefInteger(PREF_KEY_LAST_BOOT_COUNT, getBootCount());
            changed = true;
        }

        long prevStopWatchElapseTime = getStopwatchElapseTime();
        WFLog.sd(TAG, "prevStopWatchElapseTime: " + prevStopWatchElapseTime + " stopWatchElapseTime: " + stopwatchElapseTime);
        if (stopwatchElapseTime != prevStopWatchElapseTime) {
            savePrefLong(PREF_KEY_WATCHFACE_STOPWATCH_ELAPSE_TIME, stopwatchElapseTime);
            savePrefInteger(PREF_KEY_LAST_BOOT_COUNT, getBootCount());
            changed = true;
        }

        // Observers are told only when at least one of the three stored values actually changed.
        if (changed && !skipNotify) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Writes and stamps unconditionally with no change check, which is what marks the current boot
     * as handled after clearUpVolatileData runs.
     */
    private void updateReduceTickingMovement(Uri uri, boolean reduced, boolean skipNotify) {
        WFLog.d(TAG, "reduced:" + reduced);
        savePrefBoolean(PREF_KEY_WATCHFACE_REDUCE_TICKING_MOVEMENT, reduced);
        savePrefInteger(PREF_KEY_LAST_BOOT_COUNT, getBootCount());

        if (!skipNotify) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    private int getBootCount() {
        if (bootCount == null) {
            // Reads the global boot count with 0 as the default when the setting is absent, then
            // caches it in bootCount.
            bootCount = Settings.Global.getInt(getContext().getContentResolver(), Settings.Global.BOOT_COUNT, 0);
        }
        return bootCount.intValue();
    }

    private boolean getStylizerTutorialCheck() {
        return loadPrefBoolean(PREF_KEY_WATCHFACE_STYLIZER_TUTORIAL_CHECK_VAL);
    }

    private boolean getNotificationUnread() {
        return loadPrefBoolean(PREF_KEY_WATCHFACE_NOTIFICATION_UNREAD);
    }

    private String getPressureUnit() {
        return loadPrefString(PREF_KEY_WATCHFACE_PRESSURE_UNIT);
    }

    private int getMediaControllerInfoType() {
        // Defaults to type 2, the same type call stores when no session is playing.
        return loadPrefInteger(PREF_KEY_WATCHFACE_MEDIA_PLAY_TYPE, 2);
    }

    private Pair<String, Integer> getMediaControllerInfo() {
        String title = loadPrefString(PREF_KEY_WATCHFACE_MEDIA_PLAY_TITLE);
        int status = loadPrefInteger(PREF_KEY_WATCHFACE_MEDIA_PLAY_STATUS);

        // Status defaults to 0 and title to an empty string when never saved.
        return new Pair<>(title, status);
    }

    private int getTimerStatus() {
        return loadPrefInteger(PREF_KEY_WATCHFACE_TIMER_STATUS);
    }

    private long getTimerTotalTime() {
        return loadPrefLong(PREF_KEY_WATCHFACE_TIMER_TOTAL_TIME);
    }

    private long getTimerRemainingTime() {
        return loadPrefLong(PREF_KEY_WATCHFACE_TIMER_REMAINING_TIME);
    }

    private long getAlarmTime() {
        return loadPrefLong(PREF_KEY_WATCHFACE_ALARM_TIME_KEY);
    }

    private int getStopwatchStatus() {
        return loadPrefInteger(PREF_KEY_WATCHFACE_STOPWATCH_STATUS);
    }

    private long getStopwatchStartTime() {
        return loadPrefLong(PREF_KEY_WATCHFACE_STOPWATCH_START_TIME);
    }

    private long getStopwatchElapseTime() {
        return loadPrefLong(PREF_KEY_WATCHFACE_STOPWATCH_ELAPSE_TIME);
    }

    private int getSavedLastBootCount() {
        // Defaults to 0, so a fresh install matches a device whose boot count setting is also
        // absent.
        return loadPrefInteger(PREF_KEY_LAST_BOOT_COUNT, 0);
    }

    /**
     * Clears every key in the shared file, including the boot-count stamp and the subscriber.
     */
    private void clearPreference() {
        SharedPreferences prefs = mContext.getSharedPreferences
                (PREF_WATCHFACE_STYLIZER_TUTORIAL_CHECK_VAL, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.clear();
        e.apply();
    }

    /**
     * Each load helper opens the same named file; within a process getSharedPreferences returns
     * one cached instance per name, so reads see earlier writes. Missing keys yield false, 0 or an
     * empty string.
     */
    private boolean loadPrefBoolean(final String key) {
        SharedPreferences prefs = mContext.getSharedPreferences
                (PREF_WATCHFACE_STYLIZER_TUTORIAL_CHECK_VAL, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    private int loadPrefInteger(final String key) {
        SharedPreferences prefs = mContext.getSharedPreferences
                (PREF_WATCHFACE_STYLIZER_TUTORIAL_CHECK_VAL, Context.MODE_PRIVATE);
        return prefs.getInt(key, 0);
    }

    private int loadPrefInteger(final String key, int defaultVal) {
        SharedPreferences prefs = mContext.getSharedPreferences
                (PREF_WATCHFACE_STYLIZER_TUTORIAL_CHECK_VAL, Context.MODE_PRIVATE);
        return prefs.getInt(key, defaultVal);
    }

    private long loadPrefLong(final String key) {
        SharedPreferences prefs = mContext.getSharedPreferences
                (PREF_WATCHFACE_STYLIZER_TUTORIAL_CHECK_VAL, Context.MODE_PRIVATE);
        return prefs.getLong(key, 0);
    }

    private String loadPrefString(final String key) {
        SharedPreferences prefs = mContext.getSharedPreferences
                (PREF_WATCHFACE_STYLIZER_TUTORIAL_CHECK_VAL, Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * load right after a save already sees the new value.
     */
    private void savePrefBoolean(final String key, final boolean val) {
        SharedPreferences prefs = mContext.getSharedPreferences
                (PREF_WATCHFACE_STYLIZER_TUTORIAL_CHECK_VAL, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(key, val);
        e.apply();
    }

    private void savePrefInteger(final String key, final int val) {
        SharedPreferences prefs = mContext.getSharedPreferences
                (PREF_WATCHFACE_STYLIZER_TUTORIAL_CHECK_VAL, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(key, val);
        e.apply();
    }

    private void savePrefLong(final String key, final long val) {
        SharedPreferences prefs = mContext.getSharedPreferences
                (PREF_WATCHFACE_STYLIZER_TUTORIAL_CHECK_VAL, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putLong(key, val);
        e.apply();
    }

    private void savePrefString(final String key, final String val) {
        SharedPreferences prefs = mContext.getSharedPreferences
                (PREF_WATCHFACE_STYLIZER_TUTORIAL_CHECK_VAL, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putString(key, val);
        e.apply();
    }

    private MatrixCursor queryReminder() {

        // The source cursor is closed by try-with-resources after its first row is copied; a null
        // result from the query is passed on and handled by copyReminderData.
        try (Cursor reminderService = mContext.getContentResolver().query(Constant.REMINDER_SERVICE_URI, null, null, null)) {
            return copyReminderData(reminderService);
        }
    }

    /**
     * Copies at most the first row. A source with no rows gives a cursor with columns but no rows;
     * so does one that lacks any expected column, as getColumnIndexOrThrow throws and that is
     * caught.
     */
    private MatrixCursor copyReminderData(Cursor reminderServiceCursor) {
        MatrixCursor cursor = new MatrixCursor(new String[]{
                ReminderColumns.TEXT,
                ReminderColumns.TIME,
                ReminderColumns.ALERT_TIME,
                ReminderColumns.COUNT,
                ReminderColumns.INTENT});

        if (reminderServiceCursor != null && reminderServiceCursor.moveToFirst()) {
            try {
                String text = reminderServiceCursor.getString(reminderServiceCursor.getColumnIndexOrThrow(ReminderColumns.TEXT));
                long time = reminderServiceCursor.getLong(reminderServiceCursor.getColumnIndexOrThrow(ReminderColumns.TIME));
                long alertTime = reminderServiceCursor.getLong(reminderServiceCursor.getColumnIndexOrThrow(ReminderColumns.ALERT_TIME));
                int count = reminderServiceCursor.getInt(reminderServiceCursor.getColumnIndexOrThrow(ReminderColumns.COUNT));
                String intent = reminderServiceCursor.getString(reminderServiceCursor.getColumnIndexOrThrow(ReminderColumns.INTENT));

                // The row keeps the source's column order, and the values are copied out so the
                // source cursor can be closed.
                cursor.addRow(new Object[]{text, time, alertTime, count, intent});

            } catch (IllegalArgumentException e) {
                WFLog.e(TAG, "failed to get reminder data!!");
            }
        }
        return cursor;
    }

    /**
     * Column names read from the reminder service and reused unchanged in the returned cursor, so
     * callers read the same names the source uses.
     */
    private interface ReminderColumns {
        String TEXT = "text";
        String TIME = "remind_time";
        String ALERT_TIME = "alert_time";
        String COUNT = "count";
        String INTENT = "intent";
    }
}
