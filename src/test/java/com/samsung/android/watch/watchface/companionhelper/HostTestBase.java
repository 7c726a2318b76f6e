/*
 * Base for the Robolectric tests. Before each test it resets state that outlives a test, then
 * offers ways to play the phone and other programs and to drive the app until a condition holds.
 * Phone messages go straight into the app's message service, answers are read back from the data
 * item the app published, and channel bytes are received into files. Packages, providers and
 * Messenger services are set up on the shadows so the app finds them as on a device. runUntil
 * alternates started services, the main looper and short sleeps while worker threads run.
 */
package com.samsung.android.watch.watchface.companionhelper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.core.content.FileProvider;

import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.samsung.android.watch.watchface.companionhelper.dataitem.DataItemTransaction;
import com.samsung.android.watch.watchface.companionhelper.util.DefaultWatchface;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Plays the host (Android, Play services) and the other programs: the phone's side of the data
 * layer, installed watch faces and their bound Messenger services.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    /**
     * Node id the phone's messages come from; published() reads the data item under this node.
     */
    static final String PHONE_NODE = "phone-node";
    static final String FACE_PKG = "com.samsung.android.watch.watchface.digital";
    static final String FACE_CLASS = FACE_PKG + ".DigitalFace";

    Application app;
    ShadowApplication shadowApp;
    /** The channels that the watch opened, as the phone's end hears of them. */
    final List<ChannelClient.Channel> phoneChannels = new ArrayList<>();
    /**
     * Registered in setUpHost and removed in tearDownHost, so only channels opened during a test
     * land in phoneChannels.
     */
    private final ChannelClient.ChannelCallback phoneCallback = new ChannelClient.ChannelCallback() {
        @Override
        public void onChannelOpened(ChannelClient.Channel channel) {
            phoneChannels.add(channel);
        }
    };
    /**
     * Built on first use by messageService() and kept for the rest of the test.
     */
    private WatchfaceConfigMessageService messageService;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // Runs first, so that awaitPublished cannot match an answer left by an earlier test.
        clearPublished();
        forgetDefaultWatchface();
        // FileProvider keeps its roots statically; each test has a new files directory.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ShadowLooper.idleMainLooper();
        Wearable.getChannelClient(app).registerChannelCallback(phoneCallback);
    }

    @After
    public void tearDownHost() {
        Wearable.getChannelClient(app).unregisterChannelCallback(phoneCallback);
    }

    /** DefaultWatchface reads the product code once per process: make it read again. */
    static void forgetDefaultWatchface() throws ReflectiveOperationException {
        // initialized goes back to false and the three cached values to null, so the next lookup
        // reads the product code afresh.
        for (String name : new String[]{"initialized", "model", "sku", "componentName"}) {
            java.lang.reflect.Field field = DefaultWatchface.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("initialized") ? false : null);
        }
    }

    /**
     * Takes string pairs, key then value. An odd count throws ArrayIndexOutOfBoundsException on
     * the last key. map("msgId", "x") holds one entry.
     */
    static DataMap map(String... keyValues) {
        DataMap dataMap = new DataMap();
        for (int i = 0; i < keyValues.length; i += 2) dataMap.putString(keyValues[i], keyValues[i + 1]);
        return dataMap;
    }

    WatchfaceConfigMessageService messageService() {
        if (messageService == null) {
            // create() runs onCreate once; later calls reuse the same instance, so phone messages
            // share its state.
            messageService = Robolectric.buildService(WatchfaceConfigMessageService.class).create().get();
        }
        return messageService;
    }

    /** The phone sends a message on the watch face path, as Play services hands it over. */
    void phoneSends(DataMap message) {
        // Calls onMessageReceived directly on the test thread, with the map serialized to bytes
        // and the phone's node as source.
        messageService().onMessageReceived(
                new MessageEvent(PHONE_NODE, WatchfaceConfigMessageService.PATH_WITH_FEATURE_WATCH, message.toByteArray()));
    }

    /** The data item the app published last, as the phone reads it. */
    DataMap published() {
        // getResult() reads the task without waiting, so it throws if the get has not completed.
        DataItem item = Wearable.getDataClient(app)
                .getDataItem(Uri.parse("wear://" + PHONE_NODE + WatchfaceConfigMessageService.PATH_WITH_FEATURE)).getResult();
        return DataMapItem.fromDataItem(item).getDataMap();
    }

    /** The stand-in's clients live for the whole process: forget the last answer. */
    void clearPublished() {
        // msgId "none" matches no real reply, so awaitPublished waits for a fresh one.
        new DataItemTransaction(app, WatchfaceConfigMessageService.PATH_WITH_FEATURE).putConfigDataItem(map("msgId", "none"));
    }

    void awaitPublished(String msgId) {
        // Polls published() until its msgId equals the given one, within runUntil's 30 s limit.
        runUntil(() -> msgId.equals(published().getString("msgId")));
    }

    /** Runs the services that the app started, as Android would. */
    @SuppressWarnings("unchecked")
    void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            // Robolectric records bound services here too: the other programs' are played by tests.
            if (!app.getPackageName().equals(intent.getComponent().getPackageName())) continue;
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Builds the service with the started intent and delivers it with flags 0 and start id
            // 1, running onCreate and then onStartCommand on this thread.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
    }

    /**
     * Plays the host until the condition holds: runs started services and the main looper. The
     * looper runs only while no worker thread is busy, so a worker that posts and then waits is
     * already waiting when the post runs.
     */
    void runUntil(BooleanSupplier condition) {
        // The test fails after 30 s. busySince marks the last time the looper ran.
        long end = System.currentTimeMillis() + 30000;
        long busySince = System.currentTimeMillis();
        try {
            while (!condition.getAsBoolean()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                runStartedServices();
                // If workers stay busy for over 500 ms the looper runs anyway, so a worker that
                // spins, or blocks on work posted to the main thread, cannot stall the loop until
                // the timeout.
                if (!workersBusy() || System.currentTimeMillis() - busySince > 500) {
                    ShadowLooper.idleMainLooper();
                    busySince = System.currentTimeMillis();
                }
                // The 5 ms sleep gives worker threads time to reach a wait before the next check.
                Thread.sleep(5);
            }
        } catch (ClassNotFoundException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean workersBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = entry.getKey().getState();
            // Threads whose names start with Thread-, the default for unnamed new Thread objects,
            // count as workers. RUNNABLE or BLOCKED means busy, while WAITING and TIMED_WAITING
            // count as idle.
            if (entry.getKey().getName().startsWith("Thread-")
                    && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return false;
    }

    /** Installs a watch face package whose apk holds the given assets. */
    void installWatchface(String pkg, String faceClass, Map<String, byte[]> assets) throws IOException {
        // The apk is a real zip in the cache directory with each asset under assets/, so code that
        // opens sourceDir finds them.
        File apk = new File(app.getCacheDir(), pkg + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (Map.Entry<String, byte[]> asset : assets.entrySet()) {
                zip.putNextEntry(new ZipEntry("assets/" + asset.getKey()));
                zip.write(asset.getValue());
                zip.closeEntry();
            }
        }
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = pkg;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = pkg;
        packageInfo.applicationInfo.sourceDir = apk.getPath();
        packageInfo.applicationInfo.publicSourceDir = apk.getPath();
        // With a null faceClass the package gets no meta-data bundle at all; installMessaging
        // installs its app this way.
        if (faceClass != null) {
            packageInfo.applicationInfo.metaData = new Bundle();
            packageInfo.applicationInfo.metaData.putString("com.samsung.android.watch.watchface", faceClass);
        }
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
    }

    /** The weather app's provider: data synced at some time, from the given provider kind. */
    public static class WeatherProvider extends ContentProvider {
        /**
         * Set by installWeather and read in query(), which may run on another thread; volatile
         * makes the latest write visible there.
         */
        static volatile String cpType;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // The /weatherinfo path answers one row with a fixed COL_WEATHER_UPDATE_TIME. Any
            // other path answers one row with COL_SETTING_INITIAL_CP_TYPE holding cpType.
            boolean info = uri.getPath().equals("/weatherinfo");
            MatrixCursor cursor = new MatrixCursor(new String[]{info ? "COL_WEATHER_UPDATE_TIME" : "COL_SETTING_INITIAL_CP_TYPE"});
            cursor.addRow(new Object[]{info ? (Object) 1700000000000L : cpType});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    void installWeather(String cpType) {
        WeatherProvider.cpType = cpType;
        // cpType is set before the provider is registered under the weather authority, so the
        // first query already sees it.
        Robolectric.buildContentProvider(WeatherProvider.class).create("com.samsung.android.watch.weather.provider");
    }

    /** The messaging app, with an enabled launcher activity, or disabled. */
    void installMessaging(boolean enabled) throws Exception {
        String pkg = "com.samsung.android.messaging";
        installWatchface(pkg, null, Map.of());
        // The resolve info is tied to a launcher intent limited to the messaging package, so
        // launcher queries for that package find MainActivity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".ui.MainActivity";
        info.activityInfo.applicationInfo = app.getPackageManager().getApplicationInfo(pkg, 0);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(main, info);
        // When disabled, the package stays installed with its launcher entry; only its enabled
        // setting changes.
        if (!enabled) app.getPackageManager().setApplicationEnabledSetting(pkg, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    }

    /** A bound Messenger service of another program: it records each message and may answer it. */
    static class RemoteService {
        final List<Message> received = new ArrayList<>();

        RemoteService(HostTestBase host, String pkg, String cls, Function<Message, Bundle> reply) {
            // The handler runs on the main looper, so messages are handled only when runUntil
            // idles it.
            Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Message.obtain(msg) keeps a copy, since the looper recycles the original
                    // after handleMessage returns.
                    received.add(Message.obtain(msg));
                    Bundle data = reply.apply(msg);
                    if (data == null) return;
                    // The answer reuses the request's what code and goes to msg.replyTo, so the
                    // caller must set a reply messenger.
                    Message answer = Message.obtain(null, msg.what);
                    answer.setData(data);
                    try {
                        msg.replyTo.send(answer);
                    } catch (RemoteException e) {
                        throw new AssertionError(e);
                    }
                }
            });
            ComponentName name = new ComponentName(pkg, cls);
            // Any bind to an intent naming this component is answered with the messenger's binder.
            host.shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                    new Intent().setComponent(name), name, messenger.getBinder());
        }

        /**
         * Returns the what codes in arrival order, for example [100, 100, 100] after three timer
         * requests.
         */
        List<Integer> codes() {
            List<Integer> codes = new ArrayList<>();
            for (Message message : received) codes.add(message.what);
            return codes;
        }
    }

    /** The phone's end of the channels that the watch opens: their bytes, read into a file. */
    byte[] phoneReceives(ChannelClient.Channel channel) throws IOException {
        // The bytes land in a temp file in the cache directory; done flips only when this
        // channel's input closes.
        File file = File.createTempFile("phone", ".bin", app.getCacheDir());
        boolean[] done = {false};
        ChannelClient client = Wearable.getChannelClient(app);
        ChannelClient.ChannelCallback callback = new ChannelClient.ChannelCallback() {
            @Override
            public void onInputClosed(ChannelClient.Channel closed, int closeReason, int appSpecificErrorCode) {
                if (closed.equals(channel)) done[0] = true;
            }
        };
        client.registerChannelCallback(callback);
        // With append false the channel's stream is written over the new file. The callback is
        // registered before this, so the close cannot be missed.
        client.receiveFile(channel, Uri.fromFile(file), false);
        runUntil(() -> done[0]);
        client.unregisterChannelCallback(callback);
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

}
