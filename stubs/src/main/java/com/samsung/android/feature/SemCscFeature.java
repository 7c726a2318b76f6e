/*
 * Stand-in for the watch platform's device feature flags, which no registry serves: each flag is
 * read from the system property of the same name, false when unset.
 */
package com.samsung.android.feature;

import android.os.SystemProperties;

public class SemCscFeature {
    private static final SemCscFeature instance = new SemCscFeature();

    public static SemCscFeature getInstance() {
        return instance;
    }

    public boolean getBoolean(String tag) {
        return SystemProperties.getBoolean(tag, false);
    }
}
