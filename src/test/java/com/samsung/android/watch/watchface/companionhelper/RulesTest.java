/*
 * Tests how the watch decides which conditional complications to offer, how IPCMessenger queues
 * messages until it is bound, and the WatchfacePackageUtil helpers. The helper complications()
 * sets the weather provider, model and country, then runs WatchfaceConfigWorkService and returns
 * the comma-separated list it stores. Each complication test checks both that stored list and the
 * data item the service publishes.
 */
package com.samsung.android.watch.watchface.companionhelper;

import static com.samsung.android.watch.watchface.companionhelper.WatchfacePackageUtil.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.google.android.gms.wearable.DataMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

public class RulesTest extends HostTestBase {
    static final String TAIL = "sunrise_sunset,bixby,";
    static final String MESSAGES_PKG = "com.samsung.android.messaging";

    /**
     * Returns the first column of the first row of the conditional-complication provider, after
     * the service has run with the given model, country ISO code and weather provider kind.
     */
    private String complications(String model, String country, String cpType) {
        installWeather(cpType);
        ShadowBuild.setModel(model);
        ShadowSystemProperties.override("ro.csc.countryiso_code", country);
        // Cleared before the service starts, so awaitPublished waits for this run's item and not
        // for a result left by an earlier call.
        clearPublished();
        app.startService(new Intent(app, WatchfaceConfigWorkService.class)
                .setAction(WatchfaceConfigWorkService.ACTION_CHECK_SUPPORTED_COMPLICATION));
        awaitPublished("watchface_conditional_complication_res");
        try (Cursor cursor = app.getContentResolver().query(Constant.CONDITIONAL_COMPLICATION_URI, null, null, null, null)) {
            // An empty cursor fails here rather than returning null.
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    @Test
    public void complicationsFollowCountryModelMessagesAndBixby() throws Exception {
        // The messages package is installed with no class name and no assets.
        installWatchface(MESSAGES_PKG, null, Map.of());
        // Only the first digit run counts: 900 is no LTE model; the messages app has no launcher.
        assertEquals("spo2,stress,bia,feeling_temperature," + TAIL, complications("SM-R900F5", "", "ACC"));
        // The published JSON must count the same six names as the string: spo2, stress, bia,
        // feeling_temperature, sunrise_sunset and bixby give itemCount 6, with one entry in items
        // for each.
        JSONObject json = new JSONObject(published().getString("data"));
        assertEquals(6, json.getInt("itemCount"));
        assertEquals(6, json.getJSONObject("items").length());

        // Compared with the first case, model SM-R905F, country ca and provider TWC add messages
        // and drop spo2, stress and the bia entry.
        assertEquals("messages,bia,feeling_temperature," + TAIL, complications("SM-R905F", "ca", "TWC"));

        installMessaging(true);
        ShadowSystemProperties.override("CscFeature_Common_DisableBixby", "true");
        // With the messaging app installed and the CSC feature disabling Bixby, bixby leaves the
        // tail, so the list ends at sunrise_sunset.
        assertEquals("messages,spo2,stress,feeling_temperature,sunrise_sunset,", complications("SM-R900", "TW", "JPN"));
    }

    @Test
    public void complicationsFollowWeatherProviderKindWithoutMessagesApp() throws Exception {
        // Each row pairs a weather provider kind with the weather entries it adds after bia. The
        // unknown kind XYZ adds none, not even feeling_temperature.
        String[][] cases = {
                {"KOR", "feeling_temperature,finedust,ultra_finedust,"},
                {"WCN", "feeling_temperature,finedust,ultra_finedust,"},
                {"HUA", "feeling_temperature,ultra_finedust,"},
                {"XYZ", ""}};
        for (String[] c : cases) {
            // The provider kind is the assertion message, so a failure names the row.
            assertEquals(c[0], "spo2,stress,bia," + c[1] + TAIL, complications("SM-R900", "", c[0]));
        }
    }

    @Test
    public void ipcMessengerQueuesUntilConnectedThenSendsDirectly() {
        List<String> replies = new ArrayList<>();
        // The remote service echoes the "n" string of each message back as "echo".
        RemoteService remote = new RemoteService(this, FACE_PKG, FACE_PKG + ".Remote", msg -> {
            Bundle reply = new Bundle();
            reply.putString("echo", msg.getData().getString("n"));
            return reply;
        });
        IPCMessenger messenger = new IPCMessenger(app);
        messenger.setMessageListener(data -> replies.add(data.getString("echo")));
        assertTrue(messenger.doBindService(FACE_PKG, FACE_PKG + ".Remote"));
        for (int code = 1; code <= 3; code++) {
            Bundle data = new Bundle();
            data.putString("n", "m" + code);
            messenger.sendMessage(code, data);
            // After two sends the remote has received nothing, because messages sent before the
            // binding completes are queued. Waiting for two replies shows that the queue is
            // flushed once the binding is up.
            if (code == 2) {
                assertTrue(remote.received.isEmpty());
                runUntil(() -> replies.size() == 2);
            }
        }
        // The third message goes out after the connection is up, so it is sent directly rather
        // than queued.
        runUntil(() -> replies.size() >= 3);
        // Idling the main looper lets the remote record every delivered message before its codes
        // are compared.
        ShadowLooper.idleMainLooper();
        // Queued and direct messages must arrive in the order they were sent.
        assertEquals(Arrays.asList(1, 2, 3), remote.codes());
        assertEquals(Arrays.asList("m1", "m2", "m3"), replies);
    }

    @Test
    public void fileNameWithoutExtensionDropsLastExtensionOnly() {
        assertEquals("photo", getFileNameWithoutExtension("photo.png"));
        assertEquals("a.tar", getFileNameWithoutExtension("a.tar.gz"));
        // A leading dot counts as part of the name, not as an extension, so ".hidden" stays whole.
        assertEquals(".hidden", getFileNameWithoutExtension(".hidden"));
    }

    @Test
    public void packageUtilListsZipsAndVersionsInstalledWatchfaces() throws Exception {
        String analog = "com.samsung.android.watch.watchface.analog";
        installWatchface(FACE_PKG, "DigitalFace", Map.of(FACE_CLASS + ".zip", "zipbytes".getBytes(), "resource_version.txt", "7".getBytes()));
        // An empty resource_version.txt gives this package no version entry (checked below).
        installWatchface(analog, "AnalogFace", Map.of("resource_version.txt", new byte[0]));
        // Without a class name in its metadata, this package is left out of the class-name list.
        installWatchface("com.samsung.android.watch.watchface.nometa", null, Map.of());
        installWatchface("com.example.face", "OtherFace", Map.of(FACE_CLASS + ".zip", "x".getBytes()));

        // Only the two faces under the samsung watchface prefix that declare a class are listed.
        // The com.example.face package is skipped even though it has a zip.
        ArrayList<String> names = getWatchFaceClassNameList(app);
        Collections.sort(names);
        assertEquals(Arrays.asList(analog + ".AnalogFace", FACE_CLASS), names);

        File zip = new File(app.getFilesDir(), "unified.zip");
        makeResourceZip(app, names, "unified.zip");
        // Calling again with an empty list under the same name must leave the earlier zip as it
        // was.
        makeResourceZip(app, new ArrayList<>(), "unified.zip");
        try (ZipFile file = new ZipFile(zip)) {
            // Only one entry exists because the analog face ships no <class>.zip asset.
            assertEquals(1, file.size());
            assertEquals("zipbytes", new String(file.getInputStream(file.getEntry(FACE_CLASS + ".zip")).readAllBytes()));
        }

        // The version is parsed from resource_version.txt: "7" gives 7, and an empty file gives no
        // key at all.
        DataMap versions = getResourceVersion(app, names);
        assertEquals(7, versions.getInt(FACE_CLASS));
        assertFalse(versions.containsKey(analog + ".AnalogFace"));
    }
}
