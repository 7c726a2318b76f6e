package com.samsung.android.watch.watchface.companionhelper;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.google.android.gms.wearable.DataMap;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

public class MessageServiceTest extends HostTestBase {
    @Test
    public void relaysFeatureRequestToWatchfaceAndPublishesReply() {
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
        runUntil(() -> face.received.size() == 2);
        assertEquals(Arrays.asList(10, 20), face.codes());
    }

    @Test
    public void resourceRequestSendsZipOverPackageChannel() throws Exception {
        installWatchface(FACE_PKG, "DigitalFace", Map.of(FACE_CLASS + ".zip", "zipbytes".getBytes()));
        phoneSends(map("msgId", "watchface_resource_request", "packageName", FACE_PKG, "className", FACE_CLASS));
        awaitPublished("watchface_resource_response");
        assertEquals(FACE_CLASS + ".zip", published().getString("fileName"));
        runUntil(() -> !phoneChannels.isEmpty());
        assertEquals("/w_module_watchface/device_channel/com_samsung_android_watch_watchface_digital", phoneChannels.get(0).getPath());
        assertEquals("zipbytes", new String(phoneReceives(phoneChannels.get(0))));
    }
}
