/*
 * Robolectric tests of WatchfaceConfigMessageService as it relays phone requests to a watch face
 * and sends the results back. A test usually registers a fake face service first, then injects a
 * phone message with phoneSends, and waits with awaitPublished or runUntil because the relay
 * finishes in later looper work. The service binds the face, sends it the request and turns the
 * reply into a published bundle. For resource and image replies it also streams file bytes over a
 * channel, whose path each test checks in phoneChannels. Other cases cover start intents,
 * data-change events, provider-backed complication lists and the time zone broadcast.
 */
package com.samsung.android.watch.watchface.companionhelper;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class MessageServiceTest extends HostTestBase {
    @Test
    public void relaysFeatureRequestToWatchfaceAndPublishesReply() {
        // The fake answers only a message whose what is 10; any other code is recorded in received
        // but gets no reply. Echoing the request's packageName into feature proves the service
        // passed the package on to the face.
        RemoteService face = new RemoteService(this, FACE_PKG, FACE_PKG + ".CompanionConfigListenerService", msg -> {
            if (msg.what != 10) return null;
            Bundle reply = new Bundle();
            reply.putString("msgId", "watchface_feature_response");
            reply.putString("feature", "color:" + msg.getData().getString("packageName"));
            return reply;
        });
        phoneSends(map("msgId", "watchface_feature_request", "packageName", FACE_PKG));
        awaitPublished("watchface_feature_response");
        assertEquals("color:" + FACE_PKG, published().getString("feature"));
        // After relaying the reply the service sends the face a second message, so two arrive, in
        // the order 10 then 20.
        runUntil(() -> face.received.size() == 2);
        assertEquals(Arrays.asList(10, 20), face.codes());
    }

    @Test
    public void resourceRequestSendsZipOverPackageChannel() throws Exception {
        // The face package carries an asset named after the requested class plus ".zip", and the
        // resource request finds the file by that name.
        installWatchface(FACE_PKG, "DigitalFace", Map.of(FACE_CLASS + ".zip", "zipbytes".getBytes()));
        phoneSends(map("msgId", "watchface_resource_request", "packageName", FACE_PKG, "className", FACE_CLASS));
        awaitPublished("watchface_resource_response");
        assertEquals(FACE_CLASS + ".zip", published().getString("fileName"));
        runUntil(() -> !phoneChannels.isEmpty());
        // The channel path is the shared device_channel path plus a per-package suffix, and the
        // zip bytes arrive on it unchanged.
        assertEquals("/w_module_watchface/device_channel/com_samsung_android_watch_watchface_digital", phoneChannels.get(0).getPath());
        assertEquals("zipbytes", new String(phoneReceives(phoneChannels.get(0))));
    }

    /**
     * Fake face that answers only code 10, through the given function; other codes are only
     * recorded.
     */
    private RemoteService face(Function<Message, Bundle> reply) {
        return new RemoteService(this, FACE_PKG, FACE_PKG + ".CompanionConfigListenerService",
                msg -> msg.what == 10 ? reply.apply(msg) : null);
    }

    /**
     * Keys and values alternate, so bundle("a", "1") holds a=1.
     */
    private static Bundle bundle(String... keyValues) {
        return map(keyValues).toBundle();
    }

    /**
     * Writes the text into the app cache directory, replacing any file of that name, so that a
     * file Uri can point at it.
     */
    private File imageFile(String name, String content) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    @Test
    public void relaysEachRequestFormAndUnbindsAfterReply() {
        // The reply id is the request id with "_request" turned into "_response". For
        // "watchface_feature_response" nothing changes, so that round checks an id that is already
        // a response.
        RemoteService face = face(msg -> bundle(
                "msgId", msg.getData().getString("msgId").replace("_request", "_response"),
                "echo", msg.getData().getString("value")));
        List<String> ids = Arrays.asList("watchface_editable_request", "watchface_screenshot_request",
                "watchface_feature_response");
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            phoneSends(map("msgId", id, "packageName", FACE_PKG, "value", "v" + i));
            awaitPublished(id.replace("_request", "_response"));
            assertEquals("v" + i, published().getString("echo"));
            // Each round adds two face messages: rounds 0, 1 and 2 end at 2, 4 and 6, and index
            // sent - 2 is that round's request.
            int sent = 2 * (i + 1);
            runUntil(() -> face.received.size() == sent);
            assertEquals(id, face.received.get(sent - 2).getData().getString("msgId"));
            assertEquals(Arrays.asList(10, 20), face.codes().subList(sent - 2, sent));
            // One more unbound connection each round shows that the service unbinds after every
            // reply instead of reusing the binding.
            assertEquals(i + 1, shadowApp.getUnboundServiceConnections().size());
        }
    }

    @Test
    public void resourceEditReplySendsZipFromWatchfaceAssets() throws Exception {
        // Here the zip is named by the reply's resourceZip value, not by a class name.
        installWatchface(FACE_PKG, "DigitalFace", Map.of("edit.zip", "editzip".getBytes()));
        RemoteService face = face(msg -> bundle("msgId", "watchface_resource_edit_response",
                "packageName", FACE_PKG, "resourceZip", "edit.zip"));
        phoneSends(map("msgId", "watchface_resource_edit_request", "packageName", FACE_PKG));
        awaitPublished("watchface_resource_edit_response");
        assertEquals("edit.zip", published().getString("fileName"));
        runUntil(() -> !phoneChannels.isEmpty());
        // Edit replies use the bare device_channel path with no suffix.
        assertEquals("/w_module_watchface/device_channel", phoneChannels.get(0).getPath());
        assertEquals("editzip", new String(phoneReceives(phoneChannels.get(0))));
        runUntil(() -> face.received.size() == 2);
        assertEquals(Arrays.asList(10, 20), face.codes());
        File upload = new File(app.getFilesDir(), "upload/edit.zip");
        // The zip is staged under files/upload, and the test waits until it is removed after
        // sending.
        runUntil(() -> !upload.exists());
    }

    @Test
    public void galleryImageAddReplyPublishesImageBytes() throws Exception {
        File image = imageFile("pick.png", "pixels");
        // The face reply carries the image's file Uri and name. The fake is not kept, since only
        // published output is checked.
        face(msg -> bundle("msgId", "watchface_gallery_image_add_request", "fileName", "pick.png",
                "uri", Uri.fromFile(image).toString()));
        phoneSends(map("msgId", "watchface_gallery_image_add_request", "packageName", FACE_PKG));
        // The image bytes come back inline in the published bundle under data, not over a channel,
        // and the reply keeps the request's id.
        runUntil(() -> published().getByteArray("data") != null);
        assertEquals("watchface_gallery_image_add_request", published().getString("msgId"));
        assertEquals("pixels", new String(published().getByteArray("data")));
        // No staged copy of the image is left in the upload directory.
        assertFalse(new File(app.getFilesDir(), "upload/pick.png").exists());
    }

    @Test
    public void galleryChannelReplyFromStartIntentSendsImage() throws Exception {
        File image = imageFile("photo.jpg", "jpegbytes");
        // The request arrives in start-intent extras with the file name and Uri already set, so no
        // face is bound.
        app.startForegroundService(new Intent(app, WatchfaceConfigMessageService.class).putExtras(bundle(
                "msgId", "watchface_gallery_image_add_channel_request", "packageName", FACE_PKG,
                "fileName", "photo.jpg", "uri", Uri.fromFile(image).toString())));
        awaitPublished("watchface_gallery_image_add_channel_request");
        // The channel path ends with the file name minus its extension: "photo.jpg" gives
        // "/photo".
        assertEquals("/w_module_watchface/device_channel/photo", published().getString("channel"));
        runUntil(() -> !phoneChannels.isEmpty());
        assertEquals("/w_module_watchface/device_channel/photo", phoneChannels.get(0).getPath());
        assertEquals("jpegbytes", new String(phoneReceives(phoneChannels.get(0))));
    }

    @Test
    public void conditionalComplicationRequestPublishesProviderListAsJson() throws Exception {
        phoneSends(map("msgId", "watchface_conditional_complication_req"));
        // With no list stored yet, the test expects msgId "none", the same value it checks in
        // other cases where no reply should go out.
        assertEquals("none", published().getString("msgId"));

        ContentValues values = new ContentValues();
        values.put("conditionalComplication", "steps,weather");
        // The comma list is written through the app's own provider, which reports one updated row.
        assertEquals(1, app.getContentResolver().update(Constant.CONDITIONAL_COMPLICATION_URI, values, null, null));
        phoneSends(map("msgId", "watchface_conditional_complication_req"));
        assertEquals("watchface_conditional_complication_res", published().getString("msgId"));
        assertEquals(1, published().getInt("result"));
        // "steps,weather" splits into two names, so itemCount is 2 and items maps each name to
        // true.
        JSONObject json = new JSONObject(published().getString("data"));
        assertEquals(2, json.getInt("itemCount"));
        assertTrue(json.getJSONObject("items").getBoolean("steps"));
        assertTrue(json.getJSONObject("items").getBoolean("weather"));
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowApp.getBroadcastIntents();
        // Most recent broadcast, or null when none was sent.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void homeTimeZoneRequestBroadcastsToDualWatch() {
        // The zone is handed on in an explicit broadcast to the dual watch receiver component,
        // with the homeTimeZone extra copied.
        phoneSends(map("msgId", "watchface_home_time_zone_request", "homeTimeZone", "Asia/Seoul"));
        Intent intent = lastBroadcast();
        assertEquals("com.samsung.android.watch.watchface.action.UPDATE_HOME_TIMEZONE", intent.getAction());
        assertEquals("com.samsung.android.watch.watchface.dualwatch.DualWatchStateReceiver",
                intent.getComponent().getClassName());
        assertEquals("Asia/Seoul", intent.getStringExtra("homeTimeZone"));
    }

    @Test
    public void messagesWithoutMsgIdAreIgnored() {
        RemoteService face = face(msg -> bundle("feature", "x"));
        // With no msgId the message is dropped before any face is bound.
        phoneSends(map("packageName", FACE_PKG));
        ShadowLooper.idleMainLooper();
        assertTrue(face.received.isEmpty());
        assertTrue(shadowApp.getBoundServiceConnections().isEmpty());

        // The face's reply has no msgId, so only the code-10 request is sent: nothing is
        // published, no 20 follows and the connection is never unbound.
        phoneSends(map("msgId", "watchface_editable_request", "packageName", FACE_PKG));
        runUntil(() -> !face.received.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(10), face.codes());
        assertEquals("none", published().getString("msgId"));
        assertTrue(shadowApp.getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void dataChangedHandledOnlyOnWatchfacePath() {
        byte[] bytes = map("msgId", "watchface_home_time_zone_request", "homeTimeZone", "Europe/Paris").toByteArray();
        // Only changed events on the /w_module_watchface/msg path count: a changed item elsewhere
        // and a deleted item on the path are both skipped.
        DataItem other = new DataItem(Uri.parse("wear://" + PHONE_NODE + "/other/msg"), bytes);
        DataItem item = new DataItem(Uri.parse("wear://" + PHONE_NODE + "/w_module_watchface/msg"), bytes);
        messageService().onDataChanged(new DataEventBuffer(Arrays.asList(
                new DataEvent(DataEvent.TYPE_CHANGED, other), new DataEvent(DataEvent.TYPE_DELETED, item))));
        assertNull(lastBroadcast());

        messageService().onDataChanged(new DataEventBuffer(Arrays.asList(new DataEvent(DataEvent.TYPE_CHANGED, item))));
        assertEquals("Europe/Paris", lastBroadcast().getStringExtra("homeTimeZone"));
    }

    @Test
    public void uploadNameLeavingUploadDirIsRejected() throws Exception {
        File image = imageFile("evil.jpg", "evil");
        // Removes any earlier copy so the check below sees only a file written in this run.
        new File(app.getFilesDir(), "evil.jpg").delete();
        // A name starting with "../" would resolve outside the upload directory, and the service
        // must refuse it.
        Intent intent = new Intent(app, WatchfaceConfigMessageService.class).putExtras(bundle(
                "msgId", "watchface_gallery_image_add_channel_request", "fileName", "../evil.jpg",
                "uri", Uri.fromFile(image).toString()));
        // Driving the service through its controller runs startCommand directly; idling the main
        // looper then runs any work it posted.
        Robolectric.buildService(WatchfaceConfigMessageService.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertFalse(new File(app.getFilesDir(), "evil.jpg").exists());
        // Refusing the name also means that no further service was started and nothing was
        // published.
        assertNull(shadowApp.getNextStartedService());
        assertEquals("none", published().getString("msgId"));
    }
}
