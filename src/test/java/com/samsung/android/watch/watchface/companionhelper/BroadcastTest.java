/*
 * Sends the broadcasts this app listens for and checks their effects. These are values written to
 * its content providers, change notifications, messages to clock app services and how long they
 * stay bound, complication lists published to the phone, and preview update broadcasts. Helpers
 * read one provider column, find the last sent broadcast of an action, build reply bundles and
 * play clock services. Every check waits through runUntil, since receivers hand work on to
 * services, threads and the main looper.
 */
package com.samsung.android.watch.watchface.companionhelper;

import static com.samsung.android.watch.watchface.companionhelper.Constant.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

public class BroadcastTest extends HostTestBase {
    private static final String WEATHER_SYNC = "com.samsung.android.watch.weather.action.WEATHER_DATA_SYNC";

    /**
     * Reads one column of the first row the URI returns. An empty cursor fails the test here
     * instead of throwing on getString.
     */
    private String value(Uri uri, String column) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }
    }

    /**
     * Scans a copy of the recorded broadcasts and keeps the last one with the action, or null when
     * none was sent.
     */
    private Intent sent(String action) {
        Intent found = null;
        for (Intent intent : new ArrayList<>(shadowApp.getBroadcastIntents())) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }

    /**
     * Takes key and value pairs. Integer values go in with putInt and anything else is cast to
     * Long, so a value of another type throws ClassCastException. For example, bundle("a", 1, "b",
     * 5L) holds int 1 and long 5.
     */
    private static Bundle bundle(Object... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] instanceof Integer) bundle.putInt((String) keyValues[i], (Integer) keyValues[i + 1]);
            else bundle.putLong((String) keyValues[i], (Long) keyValues[i + 1]);
        }
        return bundle;
    }

    /** The clock app's complication messenger service, answering code 100 only. */
    private RemoteService clock(String name, Function<Message, Bundle> reply) {
        // The package is the lower-cased name, so "Timer" gives com.samsung.android.watch.timer
        // with the service
        // com.samsung.android.watch.timer.complications.TimerComplicationMessengerService.
        String pkg = "com.samsung.android.watch." + name.toLowerCase();
        return new RemoteService(this, pkg, pkg + ".complications." + name + "ComplicationMessengerService",
                msg -> msg.what == 100 ? reply.apply(msg) : null);
    }

    /**
     * Parses the JSON in the published item's data field and returns the keys of its items object,
     * sorted. itemCount must match their number.
     */
    private Set<String> publishedComplications() throws Exception {
        JSONObject json = new JSONObject(published().getString("data"));
        Set<String> items = new TreeSet<>();
        for (Iterator<String> keys = json.getJSONObject("items").keys(); keys.hasNext(); ) items.add(keys.next());
        assertEquals(items.size(), json.getInt("itemCount"));
        return items;
    }

    @Test
    public void broadcastsStoreValuesInProvider() {
        app.sendBroadcast(new Intent(ACTION_PRESSURE_UNIT_CHANGED).putExtra("PRESSURE_UNIT", "inHg"));
        app.sendBroadcast(new Intent(ACTION_NOTIFICATION_UNREAD_CHANGED).putExtra("NOTIFICATION_UNREAD_STATE", true));
        app.sendBroadcast(new Intent(ACTION_MEDIA_CHANGED)
                .putExtra("type", 1).putExtra("title", "Song").putExtra("playingState", 3));
        app.sendBroadcast(new Intent(ACTION_LIMIT_TICKING_MOVEMENT).putExtra("reduced", true));
        // Waits only for the last broadcast's value. The three earlier ones, sent first, are
        // expected to be stored by then.
        runUntil(() -> "true".equals(value(REDUCE_TICKING_MOVEMENT_URI, "settings")));
        assertEquals("inHg", value(PRESSURE_UNIT_URI, "settings"));
        assertEquals("true", value(NOTIFICATION_UNREAD_URI, "settings"));
        // Values come back as strings, and playingState is stored in the status column.
        assertEquals("1", value(MEDIA_CONTROLLER_URI, "type"));
        assertEquals("Song", value(MEDIA_CONTROLLER_URI, "title"));
        assertEquals("3", value(MEDIA_CONTROLLER_URI, "status"));
    }

    @Test
    public void missingExtrasKeepUnitAndTitleButResetFlags() {
        app.sendBroadcast(new Intent(ACTION_PRESSURE_UNIT_CHANGED).putExtra("PRESSURE_UNIT", "hPa"));
        app.sendBroadcast(new Intent(ACTION_NOTIFICATION_UNREAD_CHANGED).putExtra("NOTIFICATION_UNREAD_STATE", true));
        app.sendBroadcast(new Intent(ACTION_MEDIA_CHANGED)
                .putExtra("type", 1).putExtra("title", "Song").putExtra("playingState", 3));
        // Waiting for the title makes sure the first round is stored before the broadcasts without
        // extras arrive.
        runUntil(() -> "Song".equals(value(MEDIA_CONTROLLER_URI, "title")));
        app.sendBroadcast(new Intent(ACTION_PRESSURE_UNIT_CHANGED));
        app.sendBroadcast(new Intent(ACTION_MEDIA_CHANGED));
        app.sendBroadcast(new Intent(ACTION_NOTIFICATION_UNREAD_CHANGED));
        // Without extras, the pressure unit and title keep their old values, while the unread flag
        // turns false, media type becomes 2 and status becomes 0.
        runUntil(() -> "false".equals(value(NOTIFICATION_UNREAD_URI, "settings")));
        assertEquals("hPa", value(PRESSURE_UNIT_URI, "settings"));
        assertEquals("2", value(MEDIA_CONTROLLER_URI, "type"));
        assertEquals("0", value(MEDIA_CONTROLLER_URI, "status"));
        assertEquals("Song", value(MEDIA_CONTROLLER_URI, "title"));
    }

    @Test
    public void reminderUpdateNotifiesReminderUri() {
        List<Uri> changes = new ArrayList<>();
        // notifyForDescendants is false, so only a notification on exactly this URI is recorded.
        app.getContentResolver().registerContentObserver(REMINDER_CLIENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        app.sendBroadcast(new Intent(ACTION_REMINDER_DATA_UPDATE_TO_WATCH_FACE));
        runUntil(() -> !changes.isEmpty());
        assertEquals(REMINDER_CLIENT_URI, changes.get(0));
    }

    @Test
    public void clockRepliesAreWrittenIntoProvider() {
        // Each clock replies only to code 100. The timer's time_start_time ends up in the
        // TIMER_TOTAL_TIME column.
        RemoteService stopwatch = clock("Stopwatch", msg -> bundle(
                "stopwatch_start_status", 1, "stopwatch_start_time", 5000L, "stopwatch_elapse_time", 700L));
        RemoteService timer = clock("Timer", msg -> bundle(
                "timer_start_status", 4, "time_start_time", 60000L, "timer_remaining_time", 1500L));
        RemoteService alarm = clock("Alarm", msg -> bundle("alarm_time", 123456789L));
        app.sendBroadcast(new Intent(ACTION_STOPWATCH_DATA_UPDATE_TO_WATCH_FACE));
        app.sendBroadcast(new Intent(ACTION_TIMER_DATA_UPDATE_TO_WATCH_FACE));
        app.sendBroadcast(new Intent(ACTION_ALARM_DATA_UPDATE_TO_WATCH_FACE));
        // Three unbound connections show that each service was released after its single reply.
        runUntil(() -> shadowApp.getUnboundServiceConnections().size() == 3);
        for (RemoteService clock : Arrays.asList(stopwatch, timer, alarm)) assertEquals(List.of(100), clock.codes());
        assertEquals("1", value(STOPWATCH_URI, STOPWATCH_STATUS));
        assertEquals("5000", value(STOPWATCH_URI, STOPWATCH_START_TIME));
        assertEquals("700", value(STOPWATCH_URI, STOPWATCH_ELAPSE_TIME));
        assertEquals("4", value(TIMER_URI, TIMER_STATUS));
        assertEquals("60000", value(TIMER_URI, TIMER_TOTAL_TIME));
        assertEquals("1500", value(TIMER_URI, TIMER_REMAINING_TIME));
        assertEquals("123456789", value(ALARM_URI, ALARM_TIME));
    }

    @Test
    public void timerStaysBoundWhileRunningAndUnbindsAtStatusZeroOrFour() {
        // Arguments are evaluated left to right, so the status reads statuses[replies[0]] before
        // ++ runs. The replies are (1, 1000), (0, 2000) and (4, 3000).
        int[] statuses = {1, 0, 4};
        int[] replies = {0};
        RemoteService timer = clock("Timer", msg -> bundle("timer_start_status", statuses[replies[0]],
                "time_start_time", 60000L, "timer_remaining_time", 1000L * ++replies[0]));
        app.sendBroadcast(new Intent(ACTION_TIMER_DATA_UPDATE_TO_WATCH_FACE));
        runUntil(() -> "1000".equals(value(TIMER_URI, TIMER_REMAINING_TIME)));
        assertEquals("1", value(TIMER_URI, TIMER_STATUS));
        // Status 1 keeps the timer bound: nothing is unbound yet and one connection is open.
        assertTrue(shadowApp.getUnboundServiceConnections().isEmpty());
        assertEquals(1, shadowApp.getBoundServiceConnections().size());

        app.sendBroadcast(new Intent(ACTION_TIMER_DATA_UPDATE_TO_WATCH_FACE));
        runUntil(() -> shadowApp.getUnboundServiceConnections().size() == 1);
        assertEquals("0", value(TIMER_URI, TIMER_STATUS));

        app.sendBroadcast(new Intent(ACTION_TIMER_DATA_UPDATE_TO_WATCH_FACE));
        runUntil(() -> shadowApp.getUnboundServiceConnections().size() == 2);
        assertEquals("4", value(TIMER_URI, TIMER_STATUS));
        assertEquals(List.of(100, 100, 100), timer.codes());
        // The third request binds anew, so the two unbinds release different connections.
        assertNotSame(shadowApp.getUnboundServiceConnections().get(0), shadowApp.getUnboundServiceConnections().get(1));
    }

    @Test
    public void setupWizardUpdatesDefaultPreviewAndPublishesComplications() throws Exception {
        // The product code property, the enabled messaging app and the weather provider decide
        // which conditional complications appear and which face is the default.
        ShadowSystemProperties.override("ril.product_code", "SM-R800NZKAXAR");
        installMessaging(true);
        installWeather("KOR");
        app.sendBroadcast(new Intent(ACTION_SETUPWIZARD_COMPLETE));
        awaitPublished("watchface_conditional_complication_res");
        // Compared with the next test, messages, feeling_temperature, finedust and ultra_finedust
        // join the list here.
        assertEquals(new TreeSet<>(Arrays.asList("messages", "spo2", "stress", "bia", "feeling_temperature", "finedust",
                "ultra_finedust", "sunrise_sunset", "bixby")), publishedComplications());
        runUntil(() -> sent(ACTION_UPDATE_WATCH_FACE_PREVIEW) != null);
        Intent preview = sent(ACTION_UPDATE_WATCH_FACE_PREVIEW);
        assertEquals(COMPONENT_NAME_WATCHFACE_UPDATE_BROADCAST_RECEIVER, preview.getComponent().flattenToString());
        // With this product code the default is expected to be BasicClockWatchface, so the preview
        // broadcast names that class.
        assertEquals("com.samsung.android.watch.watchface.basicclock.BasicClockWatchface",
                preview.getStringExtra(EXTRA_WATCHFACE_TO_UPDATE));
    }

    @Test
    public void setupWizardWithoutDefaultFaceOrWeatherWaitsForSync() throws Exception {
        // An empty product code gives no default face, and a disabled messaging app keeps messages
        // out of the list.
        ShadowSystemProperties.override("ril.product_code", "");
        installMessaging(false);
        // Threads alive now are remembered, so that only threads started by the broadcast are
        // waited for below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        app.sendBroadcast(new Intent(ACTION_SETUPWIZARD_COMPLETE));
        awaitPublished("watchface_conditional_complication_res");
        assertEquals(new TreeSet<>(Arrays.asList("spo2", "stress", "bia", "sunrise_sunset", "bixby")),
                publishedComplications());
        // Without weather data the app registers a receiver for the weather sync action.
        // Installing the provider and sending the sync republishes the list with finedust, after
        // which the receiver is gone.
        runUntil(() -> shadowApp.hasReceiverForIntent(new Intent(WEATHER_SYNC)));
        installWeather("KOR");
        app.sendBroadcast(new Intent(WEATHER_SYNC));
        runUntil(() -> published().getString("data").contains("finedust"));
        assertFalse(shadowApp.hasReceiverForIntent(new Intent(WEATHER_SYNC)));
        // Every new default-named thread must finish before checking that no preview broadcast
        // went out, so a late one cannot slip past the check.
        runUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().startsWith("Thread-")));
        assertNull(sent(ACTION_UPDATE_WATCH_FACE_PREVIEW));
    }

    @Test
    public void localeChangeUpdatesEveryWatchfacePreview() throws Exception {
        installWatchface(FACE_PKG, "DigitalFace", Map.of());
        installWatchface("com.samsung.android.watch.watchface.analog", "AnalogFace", Map.of());
        // Neither this package, which has no watch face meta-data, nor com.example.clock is
        // expected in the list.
        installWatchface("com.samsung.android.watch.watchface.plain", null, Map.of());
        installWatchface("com.example.clock", "OtherFace", Map.of());
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        runUntil(() -> sent(ACTION_UPDATE_WATCH_FACE_PREVIEW) != null);
        Intent preview = sent(ACTION_UPDATE_WATCH_FACE_PREVIEW);
        assertEquals(COMPONENT_NAME_WATCHFACE_UPDATE_BROADCAST_RECEIVER, preview.getComponent().flattenToString());
        // The list is sorted so the check does not depend on the order faces are found. Each name
        // is the package plus "." plus the meta-data value, as in
        // com.samsung.android.watch.watchface.analog.AnalogFace.
        List<String> faces = new ArrayList<>(preview.getStringArrayListExtra(EXTRA_WATCHFACE_TO_UPDATE_ARRAY));
        Collections.sort(faces);
        assertEquals(List.of("com.samsung.android.watch.watchface.analog.AnalogFace", FACE_CLASS), faces);
    }
}
