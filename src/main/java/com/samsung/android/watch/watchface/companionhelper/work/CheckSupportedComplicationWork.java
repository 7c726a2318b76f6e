/*
 * Works out which conditional complications this device supports and writes them as one
 * comma-terminated string to a content provider row. start() first reads the weather update time.
 * If it is 0, start() writes a list without weather entries, registers for the weather data sync
 * broadcast and blocks until the receiver has written the full list and set weatherSynced under
 * the shared mutex. Otherwise it writes the full list at once. The list combines messaging
 * availability, health items filtered by the CSC country code, Health Monitor BP and ECG
 * components, entries chosen by the weather content provider type, sunrise/sunset, and Bixby
 * unless a CSC feature disables it.
 */
package com.samsung.android.watch.watchface.companionhelper.work;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.SemSystemProperties;

import com.samsung.android.feature.SemCscFeature;
import com.samsung.android.watch.watchface.companionhelper.Constant;
import com.samsung.android.watch.watchface.companionhelper.WFLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CheckSupportedComplicationWork implements Work {
    private static final String TAG = "CheckSupportedComplicationWork";
    private Context context;
    private Intent intent;

    // weather content provider types
    private static final String ACCU_WEATHER = "ACC";
    private static final String THE_WEATHER_CHANNEL = "TWC";
    private static final String CHINESE = "HUA";

    private static final String WEATHER_NEWS_KOR = "KOR";
    private static final String WEATHER_NEWS_JAPAN = "JPN";
    private static final String WEATHER_NEWS_CHINESE = "WCN";

    /**
     * The codes are matched against the upper-cased CSC country code. SpO2 is hidden in six
     * countries, stress in three and BIA in one.
     */
    private static final List<String> spO2HideCountries = Arrays.asList("AO", "ZA", "DZ", "IR", "LY", "CA");
    private static final List<String> stressHideCountries = Arrays.asList("AO", "DZ", "CA");
    private static final List<String> biaHideCountries = Arrays.asList("TW");

    public CheckSupportedComplicationWork(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void create() {}

    @Override
    public void start() {
        // A 0 also comes from a missing resolver, row or column, or a caught query error, so all
        // of those cases take the waiting path.
        long updateTimestamp = checkWeatherUpdatetime();
        WFLog.e(TAG, "updateTimestamp = " + updateTimestamp);
        if (updateTimestamp == 0) {
            // The list is written without weather entries first, so the other complications are
            // available while the sync is pending.
            updateConfirmedFeatures(false);
            // The receiver is registered with no handler, so onReceive runs on the main thread.
            // start() must therefore run on another thread for the wait below to end.
            registerReceiver();
            // wait until the weather data sync broadcast has been handled
            synchronized (mutex) {
                try {
                    WFLog.e(TAG, "mutex.wait();");
                    // The loop rechecks the flag after each wake-up. An interrupt ends the wait
                    // early and leaves only the list without weather entries.
                    while (!weatherSynced) {
                        mutex.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            updateConfirmedFeatures();
        }
    }

    @Override
    public void destroy() {}

    private void registerReceiver() {
        WFLog.i(TAG, "registerReceiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.samsung.android.watch.weather.action.WEATHER_DATA_SYNC");
        context.registerReceiver(receiver, intentFilter);
    }

    private void unregisterReceiver() {
        try {
            WFLog.i(TAG, "unregisterReceiver");
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final Object mutex = new Object();
    // Set under mutex by the receiver, so a sync handled before the wait is not missed.
    private boolean weatherSynced = false;
    private BroadcastReceiver receiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals("com.samsung.android.watch.weather.action.WEATHER_DATA_SYNC")) {
                        WFLog.e(TAG, "onReceive()");
                        // The receiver unregisters before updating, so a later sync broadcast does
                        // not rewrite the list again. The flag is set only after the full list has
                        // been written.
                        unregisterReceiver();
                        updateConfirmedFeatures();
                        synchronized (mutex) {
                            WFLog.e(TAG, "mutex.notifyAll();");
                            weatherSynced = true;
                            mutex.notifyAll();
                        }
                    }
                }
            };

    private void updateConfirmedFeatures() {
        updateConfirmedFeatures(true);
    }

    /**
     * With hasWeather false, the weather settings provider is not queried at all.
     */
    private void updateConfirmedFeatures(boolean hasWeather) {
        ArrayList<Complication> complications = new ArrayList<>();
        // Models whose number ends in 5 always get MESSAGES. Other models get it only if Samsung
        // Messages has an enabled launcher activity.
        if (isLteModel()) {
            complications.add(Complication.MESSAGES);
        } else {
            if (isSamsungMessageAvailable()) complications.add(Complication.MESSAGES);
        }
        checkHealthComplications(complications);
        if (isBPEnabled()) {
            complications.add(Complication.BP);
        }

        if (isECGEnabled()) {
            complications.add(Complication.ECG);
        }

        // ACC, TWC and JPN add feeling temperature. KOR and WCN add feeling temperature, fine dust
        // and ultra fine dust. HUA adds feeling temperature and ultra fine dust. An empty or
        // unknown type adds nothing.
        if (hasWeather) {
            String cp_name = checkWeatherContentProvider();
            if (cp_name.equals(ACCU_WEATHER)) {
                complications.add(Complication.FEELING_TEMPERATURE);
            } else if (cp_name.equals(THE_WEATHER_CHANNEL)) {
                complications.add(Complication.FEELING_TEMPERATURE);
            } else if (cp_name.equals(WEATHER_NEWS_KOR)) {
                complications.add(Complication.FEELING_TEMPERATURE);
                complications.add(Complication.FINEDUST);
                complications.add(Complication.ULTRA_FINEDUST);
            } else if (cp_name.equals(WEATHER_NEWS_JAPAN)) {
                complications.add(Complication.FEELING_TEMPERATURE);
            } else if (cp_name.equals(WEATHER_NEWS_CHINESE)) {
                complications.add(Complication.FEELING_TEMPERATURE);
                complications.add(Complication.FINEDUST);
                complications.add(Complication.ULTRA_FINEDUST);
            } else if (cp_name.equals(CHINESE)) {
                complications.add(Complication.FEELING_TEMPERATURE);
                complications.add(Complication.ULTRA_FINEDUST);
            }
        }

        complications.add(Complication.SUNRISE_SUNSET);

        if (!SemCscFeature.getInstance().getBoolean("CscFeature_Common_DisableBixby")) {
            complications.add(Complication.BIXBY);
        }

        ContentValues values = new ContentValues();
        // For example, a model whose number does not end in 5, without Samsung Messages, with
        // country CA, without the BP and ECG components, with no weather and with Bixby enabled
        // yields "bia,sunrise_sunset,bixby,".
        values.put("conditionalComplication", getSupportedComplication(complications));

        // The update uses no selection, and the returned row count is only logged.
        int result =
                context.getContentResolver()
                        .update(Constant.CONDITIONAL_COMPLICATION_URI, values, null, null);

        WFLog.d(
                TAG,
                "conditional complication value updated to : "
                        + getSupportedComplication(complications)
                        + " result = "
                        + result);
    }

    /**
     * Each value is followed by a comma, including the last one. An empty list gives "".
     */
    public String getSupportedComplication(ArrayList<Complication> complications) {
        StringBuilder result = new StringBuilder();
        for (Complication complication : complications) {
            result.append(complication.getValue());
            result.append(",");
        }
        return result.toString();
    }

    /**
     * Returns "" when there is no resolver, no row, no column, a null value, or a caught query
     * error.
     */
    private String checkWeatherContentProvider() {
        ContentResolver contentResolver = context.getContentResolver();

        String cp_name = "";

        if (contentResolver == null) {
            return cp_name;
        }

        try (Cursor cursor =
                contentResolver.query(
                        Constant.WEATHER_SETTING_INFO_URI, null, null, null, null)) {

            // An empty cursor returns "", which matches no provider type above.
            if (cursor == null || !cursor.moveToFirst()) return "";

            int idxInitialCpType =
                    cursor.getColumnIndex("COL_SETTING_INITIAL_CP_TYPE");

            // A missing column (index -1) or a null value leaves cp_name as "".
            if (idxInitialCpType >= 0 && !cursor.isNull(idxInitialCpType)) {
                cp_name = cursor.getString(idxInitialCpType);
            }
            return cp_name;
        } catch (SQLiteException | IllegalArgumentException | SecurityException e) {
            WFLog.e(TAG, e.getLocalizedMessage());
            return cp_name;
        }
    }

    private long checkWeatherUpdatetime() {
        ContentResolver contentResolver = context.getContentResolver();
        long updateTimestamp = 0;
        if (contentResolver == null) {
            return updateTimestamp;
        }
        try (Cursor cursor =
                contentResolver.query(Constant.WEATHER_INFO_URI, null, null, null, null)) {
            // A cursor with no rows reads as no weather data, which sends start() into the waiting
            // path.
            if (cursor == null || !cursor.moveToFirst()) return 0;

            int idxUpdateTime =
                    cursor.getColumnIndex("COL_WEATHER_UPDATE_TIME");

            if (idxUpdateTime >= 0) {
                updateTimestamp = cursor.getLong(idxUpdateTime);
            }
            return updateTimestamp;
        } catch (SQLiteException | IllegalArgumentException | SecurityException e) {
            WFLog.e(TAG, e.getLocalizedMessage());
            return updateTimestamp;
        }
    }

    /**
     * getValue() supplies the strings written to the provider, and getKey() returns the enum
     * constant name.
     */
    public enum Complication {
        FINEDUST("finedust"),
        ULTRA_FINEDUST("ultra_finedust"),
        FEELING_TEMPERATURE("feeling_temperature"),
        SUNRISE_SUNSET("sunrise_sunset"),
        MESSAGES("messages"),
        BP("bp"),
        ECG("ecg"),
        STRESS("stress"),
        SPO2("spo2"),
        BIA("bia"),
        BIXBY("bixby");

        private String value;

        Complication(String value) {
            this.value = value;
        }

        public String getKey() {
            return name();
        }

        public String getValue() {
            return value;
        }
    }

    private String getModelName() {
        return Build.MODEL;
    }

    private String getBrandName() {
        return Build.BRAND;
    }

    private String getPlatformVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    /**
     * Returns the first run of digits in Build.MODEL as an int and stops at the first non-digit
     * after it. For example, "AB-C123D" gives 123. A model name with no digits gives 0.
     */
    private int getModelNumber() {
        String modelName = getModelName();
        int result = 0;
        boolean isInNumber = false;
        for (int i = 0; i < modelName.length(); ++i) {
            char c = modelName.charAt(i);
            if ('0' <= c && c <= '9') {
                isInNumber = true;
            } else if (isInNumber) {
                break;
            }
            if (isInNumber) {
                result *= 10;
                result += (c - '0');
            }
        }
        return result;
    }

    private boolean isLteModel() {
        // The model counts as LTE when the last digit of that number is 5. For example, 125 gives
        // true, while 0 (no digits) gives false.
        return ((getModelNumber() % 10) == 5);
    }

    private boolean isBPEnabled() {
        String pkgName = "com.samsung.android.shealthmonitor";
        String clsName = pkgName + ".bp.ui.widget.BpWidgetTile";
        // The class name does not start with ".", so createRelative uses it as a full class name.
        ComponentName componentName = ComponentName.createRelative(pkgName, clsName);
        if (isPackageExisted(pkgName)) {
            // The default component state counts as enabled here, so only an explicit DISABLED
            // setting hides BP.
            return (context.getPackageManager().getComponentEnabledSetting(componentName)
                    != PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        } else {
            return false;
        }
    }

    private boolean isECGEnabled() {
        String pkgName = "com.samsung.android.shealthmonitor";
        String clsName = pkgName + ".bp.ui.widget.EcgWidgetTile";
        ComponentName componentName = ComponentName.createRelative(pkgName, clsName);
        if (isPackageExisted(pkgName)) {
            return ((context.getPackageManager().getComponentEnabledSetting(componentName)
                    != PackageManager.COMPONENT_ENABLED_STATE_DISABLED));
        } else {
            return false;
        }
    }

    private boolean isPackageExisted(String targetPackage) {
        List<ApplicationInfo> packages;
        PackageManager pm;
        pm = context.getPackageManager();
        // Scans every installed application (flags 0) for an exact package name match.
        packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(targetPackage)) return true;
        }
        return false;
    }

    /**
     * Only an explicit DISABLED state counts. The default and enabled states both return false,
     * as does a package that is not installed, which has no launcher activity either.
     */
    private boolean isPackageDisabled(String targetPackage) {
        try {
            return (context.getPackageManager().getApplicationEnabledSetting(targetPackage)
                    == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void checkHealthComplications(ArrayList<Complication> complications) {
        String country_iso = SemSystemProperties.get("ro.csc.countryiso_code");
        // A null or empty country property hides nothing, so SpO2, stress and BIA are all added.
        if (country_iso != null && !country_iso.isEmpty()) {
            // Upper-casing with Locale.US lets lower-case property values match the upper-case
            // codes in the lists.
            country_iso = country_iso.toUpperCase(Locale.US);
        } else {
            country_iso = null;
        }
        boolean isSpO2Visible = true;
        boolean isStressVisible = true;
        boolean isBiaVisible = true;
        if (country_iso != null) {
            for (int i = 0; i < spO2HideCountries.size(); i++) {
                if (country_iso.equals(spO2HideCountries.get(i))) {
                    isSpO2Visible = false;
                    break;
                }
            }
            for (int i = 0; i < stressHideCountries.size(); i++) {
                if (country_iso.equals(stressHideCountries.get(i))) {
                    isStressVisible = false;
                    break;
                }
            }
            for (int i = 0; i < biaHideCountries.size(); i++) {
                if (country_iso.equals(biaHideCountries.get(i))) {
                    isBiaVisible = false;
                    break;
                }
            }
        }
        if (isSpO2Visible) {
            complications.add(Complication.SPO2);
        }
        if (isStressVisible) {
            complications.add(Complication.STRESS);
        }
        if (isBiaVisible) {
            complications.add(Complication.BIA);
        }
    }

    private boolean isSamsungMessageAvailable() {
        String SM_PACKAGE = "com.samsung.android.messaging";
        if (isPackageDisabled(SM_PACKAGE)) {
            WFLog.i(TAG, "SM is disabled!!");
            return false;
        }
        PackageManager pm = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setPackage(SM_PACKAGE);

        // Only launcher activities of the Samsung Messages package are considered.
        List<ResolveInfo> res = pm.queryIntentActivities(mainIntent, 0);
        boolean active = false;
        for (int i = 0; i < res.size(); i++) {
            ResolveInfo info = res.get(i);
            WFLog.d(TAG, "Activity:"+info.activityInfo.name + " enabled:" +info.activityInfo.enabled + " isEnabled:" +info.activityInfo.isEnabled());
            // The result is true if any matching activity is enabled. No matches gives false.
            active |= info.activityInfo.isEnabled();
        }
        WFLog.i(TAG, "SM enabled:"+active);
        return active;
    }
}
