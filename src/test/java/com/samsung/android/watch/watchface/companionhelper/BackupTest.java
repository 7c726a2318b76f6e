/*
 * Checks the multiple-backup client task against backup services played through HostTestBase.
 * prepare collects each face's settings XML and background images, getKeyMap and getData expose
 * them, and complete clears them. setData sends a record back with its images as FileProvider
 * content URIs. A last check covers the app's launcher activity.
 */
package com.samsung.android.watch.watchface.companionhelper;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.samsung.android.scloud.lib.storage.data.MultipleDataSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class BackupTest extends HostTestBase {
    static final String OTHER_PKG = "com.samsung.android.watch.watchface.analog";

    private String imageUri(String name, String bytes) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), bytes.getBytes());
        return Uri.fromFile(file).toString();
    }

    @Test
    public void backupCollectsEachWatchfaceSettingsAndImages() throws Exception {
        installWatchface(FACE_PKG, "DigitalFace", Map.of());
        installWatchface(OTHER_PKG, "AnalogFace", Map.of());
        // bg holds real bytes. The second image is listed under a name that climbs out of the
        // directory, and the checks below show that only bg.png is copied.
        String bg = imageUri("bg.png", "bgbytes"), evil = imageUri("evil.png", "evil");
        RemoteService face = new RemoteService(this, FACE_PKG, FACE_PKG + ".BackupAndRestoreService", msg -> {
            Bundle reply = new Bundle();
            reply.putString("resultXml", "<settings color=\"red\"/>");
            reply.putStringArrayList("backgroundImageFile", new ArrayList<>(Arrays.asList("bg.png", "../x.png")));
            reply.putString("bg.png", bg);
            reply.putString("../x.png", evil);
            return reply;
        });
        // This face answers with an empty bundle, so it is asked but leaves no entry in the key
        // map.
        RemoteService other = new RemoteService(this, OTHER_PKG, OTHER_PKG + ".BackupAndRestoreService", msg -> new Bundle());

        WatchfaceMultipleBackupClientTask task = new WatchfaceMultipleBackupClientTask();
        int[] result = {0};
        // prepare blocks until the faces reply, so it runs on its own thread while runUntil plays
        // the main looper that delivers the messages. The one-element array carries its return
        // value out of the lambda.
        Thread backup = new Thread(() -> result[0] = task.prepare(app, "Backup"));
        long start = System.currentTimeMillis();
        backup.start();
        runUntil(() -> !backup.isAlive());
        // Finishing within 15 s shows that prepare returned on the replies rather than sitting out
        // a timeout.
        assertTrue("prepare waited for its timeout", System.currentTimeMillis() - start < 15000);
        assertEquals(1, result[0]);
        // Backup asks each service once with code 0; the restore test checks that restore uses
        // code 2.
        assertEquals(Arrays.asList(0), face.codes());
        assertEquals(Arrays.asList(0), other.codes());

        Map<String, Long> keys = task.getKeyMap(app);
        assertEquals(List.of(FACE_PKG), new ArrayList<>(keys.keySet()));
        List<MultipleDataSet> data = task.getData(app, new ArrayList<>(keys.keySet()));
        assertEquals(1, data.size());
        JSONObject record = data.get(0).getRecord();
        assertEquals(FACE_PKG, record.getString("pkgid"));
        assertEquals("<settings color=\"red\"/>", record.getString("result"));
        assertEquals((long) keys.get(FACE_PKG), record.getLong("timestamp"));
        // The copy lands under files/GalleryBackgrounds/U1 with its own name. ../x.png resolved
        // from U1 would land at GalleryBackgrounds/x.png, which must not exist.
        File copied = new File(app.getFilesDir(), "GalleryBackgrounds/U1/bg.png");
        assertEquals(List.of(copied), data.get(0).getFileList());
        assertEquals("bgbytes", new String(Files.readAllBytes(copied.toPath())));
        assertFalse(new File(app.getFilesDir(), "GalleryBackgrounds/x.png").exists());

        // complete empties the key map and removes the U1 directory together with its copies.
        task.complete(app, "Backup");
        assertTrue(task.getKeyMap(app).isEmpty());
        assertFalse(copied.getParentFile().exists());
    }

    @Test
    public void restoreSendsRecordWithFileProviderUris() throws Exception {
        // A null reply makes the service record the restore message without answering it.
        RemoteService face = new RemoteService(this, FACE_PKG, FACE_PKG + ".BackupAndRestoreService", msg -> null);
        File image = new File(app.getFilesDir(), "GalleryBackgrounds/U1/bg.png");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), "bgbytes".getBytes());
        JSONObject record = new JSONObject().put("pkgid", FACE_PKG).put("timestamp", 5L).put("result", "<settings/>");

        // setData takes one data set per package: the JSON record plus the image files, here the
        // copy a backup would have made.
        assertTrue(new WatchfaceMultipleBackupClientTask().setData(app,
                List.of(new MultipleDataSet(FACE_PKG, 5L, record, List.of(image)))));
        runUntil(() -> !face.received.isEmpty());

        assertEquals(Arrays.asList(2), face.codes());
        Bundle sent = face.received.get(0).getData();
        assertEquals("<settings/>", sent.getString("resultXml"));
        assertEquals(List.of("bg.png"), sent.getStringArrayList("backgroundImageFile"));
        // The image name maps to a content URI under the app's fileprovider authority, not a raw
        // file path, and the bytes are readable through the content resolver.
        Uri uri = Uri.parse(sent.getString("bg.png"));
        assertEquals("content", uri.getScheme());
        assertEquals(app.getPackageName() + ".fileprovider", uri.getAuthority());
        // Read only: closing a provider's descriptor needs java.io opened to Robolectric.
        assertEquals("bgbytes", new String(app.getContentResolver().openInputStream(uri).readAllBytes()));
    }

    @Test
    public void launcherActivityOpens() {
        TestServiceLaunchActivity activity = Robolectric.buildActivity(TestServiceLaunchActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, found.size());
        assertEquals(TestServiceLaunchActivity.class.getName(), found.get(0).activityInfo.name);
    }
}
