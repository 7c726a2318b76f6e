/*
 * An Activity whose onCreate only calls the superclass, so it shows no layout and does no other
 * work.
 */
package com.samsung.android.watch.watchface.companionhelper;

import android.app.Activity;
import android.os.Bundle;

public class TestServiceLaunchActivity extends Activity {
    private static String TAG = TestServiceLaunchActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
