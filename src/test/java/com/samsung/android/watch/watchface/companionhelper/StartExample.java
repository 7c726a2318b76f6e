package com.samsung.android.watch.watchface.companionhelper;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/**
 * The README's start: Robolectric plays Android, which opens the launcher activity, and this class
 * plays Play services, handing the app one phone message. It prints what the app did.
 */
public class StartExample extends HostTestBase {
    @Test
    public void start() {
        Activity activity = Robolectric.buildActivity(TestServiceLaunchActivity.class).setup().get();
        System.out.println("Opened " + activity.getComponentName().flattenToShortString());

        phoneSends(map("msgId", "watchface_home_time_zone_request", "homeTimeZone", "Asia/Seoul"));
        List<Intent> broadcasts = shadowApp.getBroadcastIntents();
        Intent sent = broadcasts.get(broadcasts.size() - 1);
        System.out.println("The app broadcast " + sent.getAction() + " to " + sent.getComponent().flattenToShortString()
                + " with homeTimeZone=" + sent.getStringExtra("homeTimeZone"));
    }
}
