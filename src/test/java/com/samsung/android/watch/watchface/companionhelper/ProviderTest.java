/*
 * Robolectric tests of the companion helper content provider reached at Constant.AUTHORITY.
 * Helpers turn a path into a content Uri, write typed ContentValues with update, flatten the first
 * query row into "column=value" text and count change notifications from the shadow resolver. Fake
 * providers registered under other authorities stand in for the media control and reminder apps
 * and record what the helper provider asks of them. reboot() sets Settings.Global.BOOT_COUNT
 * before building a fresh provider instance. Tests then check which stored values that new
 * instance resets and which it keeps.
 */
package com.samsung.android.watch.watchface.companionhelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProviderTest extends HostTestBase {
    /**
     * MIME type expected for multi-row paths; SINGLE below is for single-value paths.
     */
    private static final String MULTI = "vnd.android.cursor.dir/vnd.com.samsung.watch.watchface.companionhelper.provider";
    private static final String SINGLE = "vnd.android.cursor.item/vnd.com.samsung.watch.watchface.companionhelper.provider";
    /**
     * Columns of a reminder row, in the order the row string lists them.
     */
    private static final String[] REMINDER_COLS = {"text", "remind_time", "alert_time", "count", "intent"};

    /** The system media control provider: records the methods called and answers the session query. */
    public static class FakeMedia extends FakeProvider {
        /**
         * Method names in arrival order, so tests can compare the whole sequence.
         */
        final List<String> methods = new ArrayList<>();
        /**
         * Returned only for get_wcs_media_session; it stays null unless a test sets it.
         */
        Bundle answer;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            methods.add(method);
            return "get_wcs_media_session".equals(method) ? answer : null;
        }
    }

    /** The reminder app's complication provider. */
    public static class FakeReminder extends FakeProvider {
        /**
         * Returned only for the /complication path; other paths get null.
         */
        Cursor cursor;

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return "/complication".equals(uri.getPath()) ? cursor : null;
        }
    }

    /**
     * Every operation is a no-op returning null or 0, so each fake overrides only what a test
     * inspects.
     */
    public abstract static class FakeProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ContentResolver resolver() {
        return app.getContentResolver();
    }

    private static Uri uri(String path) {
        return Uri.parse("content://" + Constant.AUTHORITY + "/" + path);
    }

    /** The first row as "column=value,...", or null when there is none. */
    private String row(String path) {
        try (Cursor c = resolver().query(uri(path), null, null, null, null)) {
            if (!c.moveToFirst()) return null;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                // Joins each column's text with commas, for example "title=Song,status=3,type=1".
                sb.append(i == 0 ? "" : ",").append(c.getColumnName(i)).append('=').append(c.getString(i));
            }
            return sb.toString();
        }
    }

    private int update(String path, Object... keyValues) {
        ContentValues values = new ContentValues();
        // Pairs are read two at a time, so an odd count throws on the missing value. A null value
        // fails both instanceof checks and goes in as a null String, which the media test relies
        // on.
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object value = keyValues[i + 1];
            if (value instanceof Boolean) values.put(key, (Boolean) value);
            else if (value instanceof Integer) values.put(key, (Integer) value);
            else values.put(key, (String) value);
        }
        // The result is the provider's row count: 1 for a known path and 0 for an unknown one.
        return resolver().update(uri(path), values, null, null);
    }

    /** As a watch face calls the provider: by authority, which reaches call(authority, ...). */
    private void call(String method, String arg) {
        resolver().call(Constant.AUTHORITY, method, arg, null);
    }

    /**
     * Counts every notification sent for exactly this Uri during the test, so the number only
     * grows.
     */
    private long notified(String path) {
        return shadowOf(resolver()).getNotifiedUris().stream()
                .filter(n -> n.uri.equals(uri(path))).count();
    }

    private void boot(int count) {
        Settings.Global.putInt(resolver(), Settings.Global.BOOT_COUNT, count);
    }

    private void reboot(int count) {
        boot(count);
        // A fresh provider instance stands for a new process started after the boot count changed.
        Robolectric.buildContentProvider(WatchfaceStylizerTutorialContentsProvider.class).create(Constant.AUTHORITY);
    }

    private FakeMedia mediaProvider() {
        // Registered under the media control authority so that the helper provider's calls reach
        // this fake.
        return Robolectric.buildContentProvider(FakeMedia.class)
                .create("com.samsung.android.media.control.provider").get();
    }

    /**
     * Writes a non-default value to every writable path, and each write must report one row. The
     * conditional_complication write also starts the config service, which
     * updateStoresEachValueAndQueryReadsIt checks.
     */
    private void writeAll() {
        assertEquals(1, update("settings", "settingVal", true));
        assertEquals(1, update("notification_unread", "notificationUnread", true));
        assertEquals(1, update("pressure_unit", "pressureUnit", "hPa"));
        assertEquals(1, update("media_controller", "type", 1, "status", 3, "title", "Song"));
        assertEquals(1, update("timer", "timer_start_status", 1, "time_start_time", 100, "timer_remaining_time", 50));
        assertEquals(1, update("alarm", "alarm_time", 777));
        assertEquals(1, update("stopwatch", "stopwatch_start_status", 1, "stopwatch_start_time", 1000,
                "stopwatch_elapse_time", 20));
        assertEquals(1, update("conditional_complication", "conditionalComplication", "[\"steps\"]"));
        assertEquals(1, update("reduce_ticking_movement", "reduced", true));
    }

    @Test
    public void getTypeForEveryPathAndUnknownPathHasNoRows() {
        for (String path : new String[]{"settings", "media_controller", "timer", "alarm", "stopwatch", "reminder"}) {
            // The path is passed as the assertion message so that a failure names it.
            assertEquals(path, MULTI, resolver().getType(uri(path)));
        }
        for (String path : new String[]{"settings/3", "notification_unread", "pressure_unit",
                "conditional_complication", "reduce_ticking_movement"}) {
            assertEquals(path, SINGLE, resolver().getType(uri(path)));
        }
        // An unknown path throws from getType but gives an empty cursor from query and 0 from
        // update.
        assertThrows(IllegalArgumentException.class, () -> resolver().getType(uri("unknown")));
        try (Cursor c = resolver().query(uri("unknown"), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertEquals(0, update("unknown", "settingVal", true));
        // Before any write the media row reads an empty title, status 0 and type 2.
        assertEquals("title=,status=0,type=2", row("media_controller"));
    }

    @Test
    public void updateStoresEachValueAndQueryReadsIt() {
        writeAll();
        assertEquals("settings=true", row("settings"));
        // A settings path with an id reads the same single row.
        assertEquals("settings=true", row("settings/1"));
        // Single-value paths return their value in a column named settings.
        assertEquals("settings=true", row("notification_unread"));
        assertEquals("settings=hPa", row("pressure_unit"));
        assertEquals("title=Song,status=3,type=1", row("media_controller"));
        assertEquals("timer_start_status=1,time_start_time=100,timer_remaining_time=50", row("timer"));
        assertEquals("alarm_time=777", row("alarm"));
        assertEquals("stopwatch_start_status=1,stopwatch_start_time=1000,stopwatch_elapse_time=20", row("stopwatch"));
        assertEquals("settings=[\"steps\"]", row("conditional_complication"));
        assertEquals("settings=true", row("reduce_ticking_movement"));
        // Storing the complication list starts the config message service with the request id and
        // the list as extras, the route MessageServiceTest exercises.
        Intent started = shadowApp.getNextStartedService();
        assertEquals(Constant.COMPANION_HELPER_CONFIG_SERVICE_CLASS_NAME, started.getComponent().getClassName());
        assertEquals("watchface_conditional_complication_req", started.getStringExtra("msgId"));
        assertEquals("[\"steps\"]", started.getStringExtra("conditionalComplication"));
    }

    @Test
    public void callDrivesSystemMediaProviderAndBixby() {
        FakeMedia media = mediaProvider();
        media.answer = new Bundle();
        media.answer.putString("title", "Song");
        media.answer.putInt("playingState", 3);
        call("addListenerToMediaPlay", FACE_PKG);
        call("playMedia", null);
        call("pauseMedia", null);
        call("requestMediaInfo", null);
        call("removeListenerToMediaPlay", FACE_PKG);
        // Each call maps to one media provider method, in the same order.
        assertEquals(Arrays.asList("subscribe_wcs_media_session", "play", "pause", "get_wcs_media_session",
                "unsubscribe_wcs_media_session"), media.methods);
        // requestMediaInfo copied the answer's title and playingState 3 into the row and set type
        // 1.
        assertEquals("title=Song,status=3,type=1", row("media_controller"));

        // The launch call sends an explicit broadcast to a fixed receiver component, checked by
        // action, package and class.
        call("bixby_launch", null);
        List<Intent> sent = shadowApp.getBroadcastIntents();
        Intent bixby = sent.get(sent.size() - 1);
        assertEquals("com.samsung.android.bixby.action.START_WITH_EPD_BIXBY", bixby.getAction());
        assertEquals("com.samsung.android.bixby.agent", bixby.getComponent().getPackageName());
        assertEquals("com.samsung.android.bixby.receiver.WakeupReceiver", bixby.getComponent().getClassName());
    }

    @Test
    public void reminderQueryCopiesFirstRowOrNoneWhenEmptyOrColumnMissing() {
        // Registered under the reminder app's authority, where the helper provider queries
        // /complication.
        FakeReminder reminder = Robolectric.buildContentProvider(FakeReminder.class)
                .create("com.samsung.android.app.reminder").get();
        MatrixCursor source = new MatrixCursor(REMINDER_COLS);
        source.addRow(new Object[]{"Call", 10L, 5L, 2, "#Intent;end"});
        source.addRow(new Object[]{"Later", 20L, 15L, 1, "#Intent;end"});
        reminder.cursor = source;
        // Only the first of the two source rows is copied.
        assertEquals("text=Call,remind_time=10,alert_time=5,count=2,intent=#Intent;end", row("reminder"));
        try (Cursor c = resolver().query(uri("reminder"), null, null, null, null)) {
            assertEquals(1, c.getCount());
        }

        MatrixCursor lacking = new MatrixCursor(Arrays.copyOf(REMINDER_COLS, 4));
        lacking.addRow(new Object[]{"Call", 10L, 5L, 2});
        // A cursor lacking the intent column and an empty cursor both give zero rows, though the
        // column set stays complete.
        for (MatrixCursor unusable : new MatrixCursor[]{lacking, new MatrixCursor(REMINDER_COLS)}) {
            reminder.cursor = unusable;
            try (Cursor c = resolver().query(uri("reminder"), null, null, null, null)) {
                assertArrayEquals(REMINDER_COLS, c.getColumnNames());
                assertEquals(0, c.getCount());
            }
        }
    }

    @Test
    public void rebootResetsVolatileValuesOnceKeepingAlarmAndComplication() {
        // boot(1) followed by reboot(2) gives the new instance a different boot count, which
        // triggers the reset.
        boot(1);
        writeAll();
        assertEquals("settings=true", row("notification_unread"));
        reboot(2);
        // Reset values: timer, stopwatch status and elapsed time, the unread flag, the reduced
        // ticking flag, and the media title and status. Kept values: alarm, complication list,
        // pressure unit and settings.
        assertEquals("timer_start_status=0,time_start_time=0,timer_remaining_time=0", row("timer"));
        try (Cursor c = resolver().query(uri("stopwatch"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // Column 0 is the start status and column 2 the elapsed time; the start time is not
            // checked.
            assertEquals(0, c.getInt(0));
            assertEquals(0, c.getLong(2));
        }
        assertEquals("settings=false", row("notification_unread"));
        assertEquals("settings=false", row("reduce_ticking_movement"));
        assertTrue(row("media_controller").startsWith("title=,status=0,"));
        assertEquals("alarm_time=777", row("alarm"));
        assertEquals("settings=[\"steps\"]", row("conditional_complication"));
        assertEquals("settings=hPa", row("pressure_unit"));
        assertEquals("settings=true", row("settings"));

        // Values written after the reset, at the same boot, are kept.
        update("timer", "timer_start_status", 2, "time_start_time", 9, "timer_remaining_time", 4);
        update("notification_unread", "notificationUnread", true);
        assertEquals("timer_start_status=2,time_start_time=9,timer_remaining_time=4", row("timer"));
        assertEquals("settings=true", row("notification_unread"));

        // A new process has not read the alarm yet: clearing it is still stored.
        reboot(3);
        update("alarm", "alarm_time", 0);
        assertEquals("alarm_time=0", row("alarm"));
    }

    @Test
    public void unchangedValueDoesNotNotifyAndChangeNotifiesOnce() {
        String[][] cases = {
                {"settings", "settingVal"}, {"notification_unread", "notificationUnread"},
                {"pressure_unit", "pressureUnit"}, {"alarm", "alarm_time"}};
        // The first value of each pair equals the stored default, so writing it notifies nothing;
        // the second differs, and writing it twice notifies once. For settings, false gives 0
        // notifications, then true twice gives 1.
        Object[][] values = {{false, true}, {false, true}, {"", "hPa"}, {0, 777}};
        for (int i = 0; i < cases.length; i++) {
            String path = cases[i][0];
            update(path, cases[i][1], values[i][0]);
            assertEquals(path, 0, notified(path));
            update(path, cases[i][1], values[i][1]);
            update(path, cases[i][1], values[i][1]);
            assertEquals(path, 1, notified(path));
        }
        update("media_controller", "type", 1, "status", 3, "title", "Song");
        update("media_controller", "type", 1, "status", 3, "title", "Song");
        // A null title neither replaces "Song" nor counts as a change.
        update("media_controller", "type", 1, "status", 3, "title", null);
        assertEquals(1, notified("media_controller"));
        assertEquals("title=Song,status=3,type=1", row("media_controller"));

        // Timer and stopwatch rows likewise notify only when a write changes them.
        update("timer", "timer_start_status", 1, "time_start_time", 100, "timer_remaining_time", 50);
        update("timer", "timer_start_status", 1, "time_start_time", 100, "timer_remaining_time", 50);
        assertEquals(1, notified("timer"));
        update("stopwatch", "stopwatch_start_status", 1, "stopwatch_start_time", 1000, "stopwatch_elapse_time", 20);
        update("stopwatch", "stopwatch_start_status", 1, "stopwatch_start_time", 1000, "stopwatch_elapse_time", 20);
        assertEquals(1, notified("stopwatch"));
    }

    @Test
    public void mediaSubscribeRules() {
        boot(1);
        FakeMedia media = mediaProvider();
        // Trace: faceA subscribes (1); faceA again adds nothing; faceB subscribes again (2);
        // removing faceA sends nothing while faceB listens; removing faceB unsubscribes (3) and a
        // repeat removal does nothing; adding faceB again subscribes (4).
        call("addListenerToMediaPlay", "faceA");
        call("addListenerToMediaPlay", "faceA");
        assertEquals(Arrays.asList("subscribe_wcs_media_session"), media.methods);
        call("addListenerToMediaPlay", "faceB");
        assertEquals(2, media.methods.size());
        call("removeListenerToMediaPlay", "faceA");
        assertEquals(2, media.methods.size());
        call("removeListenerToMediaPlay", "faceB");
        call("removeListenerToMediaPlay", "faceB");
        assertEquals(Arrays.asList("subscribe_wcs_media_session", "subscribe_wcs_media_session",
                "unsubscribe_wcs_media_session"), media.methods);
        call("addListenerToMediaPlay", "faceB");
        assertEquals(4, media.methods.size());

        reboot(2);
        // After the reboot faceB's earlier subscription is not remembered, so adding it sends a
        // fifth call, a subscribe.
        call("addListenerToMediaPlay", "faceB");
        assertEquals(5, media.methods.size());
        assertEquals("subscribe_wcs_media_session", media.methods.get(4));
    }

    @Test
    public void requestMediaInfoMapsPlayingStateToType() {
        FakeMedia media = mediaProvider();
        // playingState 0 gives type 2 and playingState 2 gives type 1. A missing state yields an
        // empty title, status 0 and type 2, even though that answer holds title "C".
        String[] expected = {"title=A,status=0,type=2", "title=B,status=2,type=1", "title=,status=0,type=2"};
        for (int i = 0; i < expected.length; i++) {
            media.answer = new Bundle();
            // The answer's title is A, B, C in turn, so every call changes the row and adds one
            // notification.
            media.answer.putString("title", "ABC".substring(i, i + 1));
            // Only the first two answers carry playingState (0, then 2); the third omits it.
            if (i < 2) media.answer.putInt("playingState", i * 2);
            call("requestMediaInfo", null);
            assertEquals(expected[i], row("media_controller"));
            assertEquals(i + 1, notified("media_controller"));
        }
    }

    @Test
    public void stopwatchStartDerivedFromElapsedWhenZero() {
        // A start time of 0 is replaced by elapsedRealtime() minus the elapsed time, 30 here. The
        // exact match depends on the clock not moving between the write and this read.
        update("stopwatch", "stopwatch_start_status", 1, "stopwatch_start_time", 0, "stopwatch_elapse_time", 30);
        long expected = SystemClock.elapsedRealtime() - 30;
        assertEquals("stopwatch_start_status=1,stopwatch_start_time=" + expected + ",stopwatch_elapse_time=30",
                row("stopwatch"));
    }
}
