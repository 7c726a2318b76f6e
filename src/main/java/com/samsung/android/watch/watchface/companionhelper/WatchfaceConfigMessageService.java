/*
 * Bridges the wearable data layer and the watch-face packages installed on this device. Messages
 * and changed data items on the watch path are decoded into DataMaps and routed by msgId in
 * onDataLayerReceived. From there a request either starts WatchfaceConfigWorkService with an
 * action, is answered locally, or is passed to a watch face's config service through IPCMessenger.
 * Replies from those services, and intent extras given to onStartCommand, go through
 * onBundleReceived, which posts them as data items or stages files in the upload directory before
 * handing them off. A channel transfer needs a pending request bundle and an opened channel on the
 * same path, and whichever of the two arrives second starts runChannelReceiver.
 */
package com.samsung.android.watch.watchface.companionhelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.samsung.android.watch.watchface.companionhelper.dataitem.DataItemTransaction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchfaceConfigMessageService extends WearableListenerService {
    private static String TAG = WatchfaceConfigMessageService.class.getSimpleName();
    /**
     * Pending transfer requests keyed by channel path. An entry is added when a transfer request
     * arrives and removed once runChannelReceiver hands it off. While an entry exists, a second
     * request for the same path is logged and dropped.
     */
    private final HashMap<String, Bundle> channelReceiverHashMap = new HashMap<>();

    /**
     * Path handed to DataItemTransaction in onCreate; incoming messages and data items are matched
     * against PATH_WITH_FEATURE_WATCH instead.
     */
    public static final String PATH_WITH_FEATURE = "/w_module_watchface/device_msg";
    public static final String PATH_WITH_FEATURE_WATCH = "/w_module_watchface/msg";
    /**
     * Base channel path written into configs handed to the work service; the gallery and resource
     * cases append a slash and a per-file or per-package suffix.
     */
    public static final String CHANNEL_MSG = "/w_module_watchface/device_channel";
    /**
     * Base path for channels opened by the other side; transfer requests register their bundles
     * under this path or under it plus a file-name suffix.
     */
    public static final String CHANNEL_MSG_WATCH = "/w_module_watchface/channel";
    public static final String CHANNEL_MSG_OOBE = CHANNEL_MSG + "_oobe";

    public static final String COMPANION_HELPER_PACAKGE_NAME ="com.samsung.android.watch.watchface.companionhelper";
    public static final String COMPANION_HELPER_CONFIG_SERVICE_CLASS_NAME = COMPANION_HELPER_PACAKGE_NAME + ".WatchfaceConfigMessageService";
    /**
     * Appended to a watch-face package name to form the config service class that IPCMessenger
     * binds, e.g. package a.b gives a.b.CompanionConfigListenerService.
     */
    public static final String WATCHFACE_CONFIG_SERVICE_CLASS = "CompanionConfigListenerService";

    /**
     * Both directories are created under the app's files directory in onCreate; getUploadFile
     * resolves every staged file inside UPLOAD_DIRECTORY.
     */
    public static final String DOWNLOAD_DIRECTORY = "/download";
    public static final String UPLOAD_DIRECTORY = "/upload";

    /**
     * Built in onCreate, so every handler that posts data items relies on onCreate having run
     * first.
     */
    private DataItemTransaction dataItemTransaction;

    public static final String WATCHFACE_CAPABILITY_NODE_ID = "w_module_watchface";
    public static final String WATCHFACE_UNIFIED_RESOSURCE_FILENAME = "com.samsung.android.watch.watchface.resources.zip";
    /**
     * onMessageReceived stores the source node id of the last accepted message under this key in
     * the preference file below.
     */
    public static final String PREF_KEY_COMPANION_CONFIG_NODE_ID = "companion_config_node_id_key";
    public static final String PREF_COMPANION_CONFIG_PREFERENCE = "companion_config_preference";

    /**
     * Channels currently open, keyed by path. Every read and write of this map in this class
     * happens while holding channelOpenedListLock.
     */
    private HashMap<String, ChannelClient.Channel> channelOpenedMap = new HashMap<>();
    private Lock channelOpenedListLock = new ReentrantLock();

    /**
     * Creates a notification channel named after the package, then promotes the service to the
     * foreground with notification id 1. onStartCommand calls this before it processes anything
     * and drops foreground state right afterwards.
     */
    private void startForegroundService() {
        WFLog.e(TAG,"startForegroundService");

        NotificationChannel notificationChannel = new NotificationChannel(getPackageName(), getPackageName(),
                NotificationManager.IMPORTANCE_DEFAULT);

        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(notificationChannel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getPackageName());
        builder.setSmallIcon(0);
        builder.setContent(null);
        builder.setContentIntent(null);
        Notification notification = builder.build();
        startForeground(1, notification);
    }

    @Override
    public void onCreate() {
        WFLog.e(TAG,"onCreate()");
        super.onCreate();
        dataItemTransaction = new DataItemTransaction(getApplicationContext(), PATH_WITH_FEATURE);

        WatchfacePackageUtil.createDirectory(this, UPLOAD_DIRECTORY);
        WatchfacePackageUtil.createDirectory(this, DOWNLOAD_DIRECTORY);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        WFLog.e(TAG,"onStartCommand()");
        startForegroundService();

        // The extras are converted to a DataMap so that requests delivered by intent use the same
        // msgId dispatch as IPC replies. When there are no extras, nothing is processed.
        if (intent.getExtras() != null) {
            onBundleReceived(DataMap.fromBundle(intent.getExtras()));
        }

        // Foreground state and its notification are removed once the synchronous handling above
        // returns. START_NOT_STICKY keeps the system from recreating the service with a null
        // intent after it is killed.
        stopForeground(true);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        WFLog.e(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onChannelOpened(ChannelClient.Channel channel) {
        WFLog.d(TAG, "onChannelOpened: " + channel);
        addOpenedChannel(channel);

        Bundle bundle = this.channelReceiverHashMap.get(channel.getPath());
        if(bundle == null) {
            WFLog.e(TAG, "bundle not found!! ignored!!");
            return;
        }

        runChannelReceiver(channel, bundle);
    }

    /**
     * Adds the channel to the pending request bundle and starts the work service with the BT
     * transfer action. The pending entry is then removed so a new request for the path can be
     * registered, while the channel stays in channelOpenedMap until a close callback removes it.
     */
    private void runChannelReceiver(ChannelClient.Channel channel, Bundle bundle) {
        bundle.putParcelable("channel", channel);
        Intent intent = new Intent(this, WatchfaceConfigWorkService.class);
        intent.setAction("com.samsung.android.watch.watchface.companionhelper.BT_TRANSFER_REQUEST");
        intent.putExtras(bundle);
        startService(intent);
        this.channelReceiverHashMap.remove(channel.getPath());
    }

    @Override
    public void onChannelClosed(ChannelClient.Channel channel, int closeReason, int appErrorCode) {
        WFLog.d(TAG, "onChannelClosed: " + channel + ", " + closeReason + ", " + appErrorCode);
        removeOpenedChannel(channel.getPath());
    }

    /**
     * Keeps the first channel recorded for a path. A duplicate open while the path is still
     * present is logged, and the stored channel is not replaced.
     */
    private void addOpenedChannel(ChannelClient.Channel channel) {
        this.channelOpenedListLock.lock();
        if(this.channelOpenedMap.containsKey(channel.getPath())) {
            WFLog.i(TAG, "path:" + channel.getPath() + " already added!!");
        }
        else {
            this.channelOpenedMap.put(channel.getPath(), channel);
        }
        this.channelOpenedListLock.unlock();
    }

    private void removeOpenedChannel(String path) {
        this.channelOpenedListLock.lock();
        if(this.channelOpenedMap.containsKey(path)) {
            this.channelOpenedMap.remove(path);
        }
        else {
            WFLog.i(TAG, "path:" + path + " not found!!");
        }
        this.channelOpenedListLock.unlock();
    }

    /**
     * Returns null when no channel is open on the path. Callers treat null as the signal to defer
     * the transfer until onChannelOpened.
     */
    private ChannelClient.Channel getChannelOpened(String path) {
        ChannelClient.Channel channel = null;

        this.channelOpenedListLock.lock();
        if(this.channelOpenedMap.containsKey(path)) {
            channel = this.channelOpenedMap.get(path);
        }

        this.channelOpenedListLock.unlock();
        return channel;
    }

    @Override
    public void onInputClosed(ChannelClient.Channel channel, int closeReason, int appErrorCode) {
        WFLog.d(TAG, "onInputClosed: " + channel + ", " + closeReason + ", " + appErrorCode);
        removeOpenedChannel(channel.getPath());
    }

    @Override
    public void onOutputClosed(ChannelClient.Channel channel, int closeReason, int appErrorCode) {
        WFLog.d(TAG, "onOutputClosed: " + channel + ", " + closeReason + ", " + appErrorCode);
        removeOpenedChannel(channel.getPath());
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        WFLog.d(TAG, "onMessageReceived: " + messageEvent + ", nodeid:" + messageEvent.getSourceNodeId());
        if(!messageEvent.getPath().equals(PATH_WITH_FEATURE_WATCH)) return;
        savePrefString(
                this.getApplicationContext(),
                PREF_KEY_COMPANION_CONFIG_NODE_ID,
                messageEvent.getSourceNodeId());
        onDataLayerReceived(DataMap.fromByteArray(messageEvent.getData()));
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        WFLog.d(TAG, "onDataChanged: " + dataEventBuffer);
        DataItem dataItem;
        Iterator<DataEvent> iterator = dataEventBuffer.iterator();
        while(iterator.hasNext()) {
            DataEvent dataEvent = iterator.next();
            if(dataEvent.getType() != DataEvent.TYPE_CHANGED) continue;
            dataItem = dataEvent.getDataItem();
            if(!dataItem.getUri().getPath().equals(PATH_WITH_FEATURE_WATCH))
                continue;
            DataMap config = DataMapItem.fromDataItem(dataItem).getDataMap();
            onDataLayerReceived(config);
        }
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        WFLog.d(TAG, "onCapabilityChanged: " + capabilityInfo.toString());
    }

    /**
     * Handles replies from watch-face config services and extras from onStartCommand. Requests and
     * most responses are posted unchanged as data items, while the resource and gallery cases
     * first stage a file in the upload directory. A config with no msgId, or with an unknown
     * msgId, is ignored.
     */
    private void onBundleReceived(final DataMap config) {
        if (!config.containsKey("msgId")) return;
        final String msgId = config.getString("msgId");
        WFLog.e(TAG,"onBundleReceived msgId: "+ msgId);

        switch (msgId) {
            // This request group and the response group below are handled the same way: the whole
            // config is posted as a data item.
            case "watchface_feature_request":
            case "watchface_gallery_image_del_request":
            case "watchface_modify_saved_request":
            case "watchface_modify_canceled_request":
                dataItemTransaction.putConfigDataItem(config);
                break;
            case "watchface_editable_response":
            case "watchface_feature_response":
            case "watchface_modify_saved_response":
            case "watchface_modify_canceled_response":
            case "watchface_screenshot_response":
            case "watchface_gallery_image_add_response":
            case "watchface_gallery_image_add_channel_response":
            case "watchface_gallery_image_del_response":
            case "watchface_wifi_transfer_response":
            case "watchface_bt_transfer_response":
                dataItemTransaction.putConfigDataItem(config);
                break;
            case "watchface_resource_edit_response":
                // resourceZip names an asset inside the watch-face package. When it is absent,
                // nothing is copied, and only the channel and action are added before the
                // hand-off.
                String resourceZip = config.getString("resourceZip");
                String packagename = config.getString("packageName");
                // Copy the resource zip from the watchface package's assets into the upload directory
                InputStream is;
                OutputStream os;
                try {
                    if (resourceZip != null) {
                        // CONTEXT_IGNORE_SECURITY gives this process a context for the other
                        // package so it can read that package's assets. NameNotFoundException
                        // falls into the catch below, and the work service is not started.
                        Context pkgContext = this.createPackageContext(packagename, CONTEXT_IGNORE_SECURITY);
                        // getUploadFile throws IOException for a name that resolves outside the
                        // upload directory, which also skips the hand-off.
                        File target = getUploadFile(resourceZip);
                        is = pkgContext.getAssets().open(resourceZip);
                        os = new FileOutputStream(target);
                        WatchfacePackageUtil.copy(is, os);
                        os.flush();
                        os.close();
                        is.close();
                        // fileName is set to the asset name so that the config handed on names the
                        // staged file.
                        config.putString("fileName", config.getString("resourceZip"));
                    }

                    // Uses CHANNEL_MSG with no suffix, unlike the per-package channel path built
                    // for watchface_resource_request.
                    config.putString("channel", CHANNEL_MSG);
                    Intent intent = new Intent(this, WatchfaceConfigWorkService.class);
                    intent.setAction("com.samsung.android.watch.watchface.companionhelper.WATCHFACE_RESOURCE_REQUEST");
                    intent.putExtras(config.toBundle());
                    this.startService(intent);
                } catch (PackageManager.NameNotFoundException | IOException e) {
                    e.printStackTrace();
                }
                break;
            case "watchface_gallery_image_add_request":
                String fileName = config.getString("fileName");
                Uri uri = Uri.parse(config.getString("uri"));

                // Copy the image into the upload directory
                InputStream stream = null;
                OutputStream out = null;

                try {
                    // An invalid fileName throws here, before the content URI is opened.
                    File file = getUploadFile(fileName);
                    stream = getContentResolver().openInputStream(uri);
                    out = new FileOutputStream(file);
                    WatchfacePackageUtil.copy(stream, out);
                    out.flush();
                    out.close();
                    stream.close();

                    // read the copied file back
                    config.putByteArray("data", Files.readAllBytes(file.toPath()));

                    dataItemTransaction.putConfigDataItem(config);

                    if (file.delete()) {
                        WFLog.d(TAG, file.getName() + " is successfully deleted");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                break;
            // Stages the image the same way as the inline case, but keeps the file and sends it
            // over a channel. The channel path is CHANNEL_MSG plus a slash plus the name returned
            // by getFileNameWithoutExtension for fileName.
            case "watchface_gallery_image_add_channel_request":
                fileName = config.getString("fileName");
                uri = Uri.parse(config.getString("uri"));

                // Copy the image into the upload directory
                stream = null;
                out = null;

                try {
                    File channelFile = getUploadFile(fileName);
                    stream = getContentResolver().openInputStream(uri);
                    out = new FileOutputStream(channelFile);
                    WatchfacePackageUtil.copy(stream, out);
                    out.flush();
                    out.close();
                    stream.close();

                    config.putString("channel", CHANNEL_MSG + "/" + WatchfacePackageUtil.getFileNameWithoutExtension(fileName));
                    Intent intent = new Intent(this, WatchfaceConfigWorkService.class);
                    intent.setAction("com.samsung.android.watch.watchface.companionhelper.ACTION_GALLERY_IMAGE_ADD_CHANNEL_REQUEST");
                    intent.putExtras(config.toBundle());
                    this.startService(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                break;
            // Builds the response from the config's own conditionalComplication string, then stops
            // the service. The data-layer variant instead reads the list from the content
            // provider.
            case "watchface_conditional_complication_req":
                String supportedComplication = supportedComplicationToJsonFormat(config.getString("conditionalComplication"));
                DataMap dataMapForPhone = new DataMap();
                dataMapForPhone.putString("msgId", "watchface_conditional_complication_res");
                dataMapForPhone.putString("data", supportedComplication);
                dataMapForPhone.putInt("result", 1);
                dataItemTransaction.putConfigDataItem(dataMapForPhone);
                stopSelf();
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches remote requests by msgId. Some go straight to the work service with their own
     * action, some are answered locally, and the rest bind to the target watch face's config
     * service and route its reply back through onBundleReceived. A config with no msgId is
     * ignored, and an unknown msgId is logged.
     */
    private void onDataLayerReceived(final DataMap config) {
        if (!config.containsKey("msgId")) return;
        final String msgId = config.getString("msgId");
        WFLog.e(TAG, "onDataLayerReceived msgId: " + msgId);

        if (msgId.equals("watchface_oobe_resource_request")) {
            final Intent intent = new Intent(getApplicationContext(), WatchfaceConfigWorkService.class);
            intent.setAction("com.samsung.android.watch.watchface.companionhelper.OOBE_WATCHFACE_RESOURCE_REQUEST");
            intent.putExtras(config.toBundle());
            startService(intent);
        }
        // Copy the package's resource zip and hand it to the work service for transfer
        else if (msgId.equals("watchface_resource_request")) {
            // The asset name comes from the class name, e.g. className a.b.Face gives
            // a.b.Face.zip. The channel path replaces the dots in the package name, so package a.b
            // gives /w_module_watchface/device_channel/a_b.
            String packagename = config.getString("packageName");
            String className = config.getString("className");
            String resourceName = className + ".zip";
            InputStream is;
            OutputStream os;
            try {
                Context pkgContext = this.createPackageContext(packagename, CONTEXT_IGNORE_SECURITY);
                File target = getUploadFile(resourceName);
                is = pkgContext.getAssets().open(resourceName);
                os = new FileOutputStream(target);
                WatchfacePackageUtil.copy(is, os);
                os.flush();
                os.close();
                is.close();

                // msgId is rewritten so the config handed on is a response. Any lookup, path or
                // copy failure above skips the hand-off entirely.
                config.putString("msgId", "watchface_resource_response");
                config.putString("fileName", resourceName);
                config.putString("channel", CHANNEL_MSG + "/" + packagename.replaceAll("\\.", "_"));

                Intent intent = new Intent(this, WatchfaceConfigWorkService.class);
                intent.setAction("com.samsung.android.watch.watchface.companionhelper.WATCHFACE_RESOURCE_REQUEST");
                intent.putExtras(config.toBundle());
                this.startService(intent);
            } catch (PackageManager.NameNotFoundException | IOException e) {
                e.printStackTrace();
            }

        } else if (msgId.equals("watchface_wifi_flag_request")) {
            final Intent intent = new Intent(getApplicationContext(), WatchfaceConfigWorkService.class);
            intent.setAction("com.samsung.android.watch.watchface.companionhelper.WIFI_P2P_USAGE_REQUEST");
            intent.putExtras(config.toBundle());
            startService(intent);
        }
        else if(msgId.equals("watchface_wifi_server_info")) {
            final Intent intent = new Intent(getApplicationContext(), WatchfaceConfigWorkService.class);
            intent.setAction("com.samsung.android.watch.watchface.companionhelper.WIFI_SERVER_INFO_REQUEST");
            intent.putExtras(config.toBundle());
            startService(intent);
        }
        else if (msgId.equals("watchface_bt_transfer_request")) {
            // Only one BT transfer can be pending on CHANNEL_MSG_WATCH. The request is stored
            // until a channel on that path opens; a second request while one is pending is logged
            // and dropped.
            if(channelReceiverHashMap.get(CHANNEL_MSG_WATCH) == null) {
                channelReceiverHashMap.put(CHANNEL_MSG_WATCH, config.toBundle());

                // Covers a channel that opened before the request arrived, because onChannelOpened
                // only starts transfers that already have a bundle.
                ChannelClient.Channel channel = getChannelOpened(CHANNEL_MSG_WATCH);
                if(channel != null) {
                    WFLog.i(TAG, "channel:" + CHANNEL_MSG_WATCH + " is already opened!! process now!!");
                    runChannelReceiver(channel, channelReceiverHashMap.get(CHANNEL_MSG_WATCH));
                }
            }
            else {
                WFLog.e(TAG, CHANNEL_MSG_WATCH + " already opened!");
            }
        }
        else {
            // Binds to the package's config service. The listener is registered before the request
            // is sent with code 10. On the first reply carrying a msgId, the reply goes to
            // onBundleReceived, the original config is sent with code 20, and the service is
            // unbound. Replies without msgId leave the binding in place, and a failed bind drops
            // the request with no reply.
            if (msgId.equals("watchface_editable_request")) {
                String packageName = config.getString("packageName");
                IPCMessenger ipcMessenger = new IPCMessenger(this.getApplicationContext());
                if (ipcMessenger.doBindService(packageName, packageName + "." + WATCHFACE_CONFIG_SERVICE_CLASS)) {
                    ipcMessenger.setMessageListener(new IPCMessenger.MessageListener() {
                        @Override
                        public void onMessageReceived(Bundle bundle) {
                            if (bundle.getString("msgId") != null) {
                                DataMap reply = DataMap.fromBundle(bundle);
                                onBundleReceived(reply);

                                ipcMessenger.sendMessage(20, config.toBundle());
                                ipcMessenger.doUnbindService();
                            }
                        }

                    });

                    ipcMessenger.sendMessage(10, config.toBundle());
                }
            }
            else if (msgId.equals("watchface_feature_request")) {
                // Same bind, reply, code 20 and unbind exchange as the editable request.
                String packageName = config.getString("packageName");
                IPCMessenger ipcMessenger = new IPCMessenger(this.getApplicationContext());
                if (ipcMessenger.doBindService(packageName, packageName + "." + WATCHFACE_CONFIG_SERVICE_CLASS)) {
                    ipcMessenger.setMessageListener(new IPCMessenger.MessageListener() {
                        @Override
                        public void onMessageReceived(Bundle bundle) {
                            if (bundle.getString("msgId") != null) {
                                DataMap reply = DataMap.fromBundle(bundle);
                                onBundleReceived(reply);

                                ipcMessenger.sendMessage(20, config.toBundle());
                                ipcMessenger.doUnbindService();
                            }
                        }
                    });

                    ipcMessenger.sendMessage(10, config.toBundle());
                }
            }
            else if (msgId.equals("watchface_resource_edit_request")) {
                // Same exchange again; the lambda listener behaves like the anonymous classes
                // above.
                String packageName = config.getString("packageName");
                IPCMessenger ipcMessenger = new IPCMessenger(this.getApplicationContext());
                if (ipcMessenger.doBindService(packageName, packageName + "." + WATCHFACE_CONFIG_SERVICE_CLASS)) {
                    ipcMessenger.setMessageListener(
                            message -> {
                                if (message.getString("msgId") != null) {
                                    DataMap reply = DataMap.fromBundle(message);
                                    onBundleReceived(reply);

                                    ipcMessenger.sendMessage(20, config.toBundle());
                                    ipcMessenger.doUnbindService();
                                }
                            }
                    );

                    ipcMessenger.sendMessage(10, config.toBundle());
                }
            } else
                if (
                        msgId.equals("watchface_screenshot_request") ||
                                msgId.equals("watchface_modify_saved_request") ||
                                msgId.equals("watchface_modify_canceled_request") ||
                                msgId.equals("watchface_gallery_image_add_request") ||
                                msgId.equals("watchface_gallery_image_del_request")
                ) {
                    // These five requests share one exchange, and the reply routing in
                    // onBundleReceived decides what happens with each response.
                    String packageName = config.getString("packageName");
                    IPCMessenger ipcMessenger = new IPCMessenger(this.getApplicationContext());
                    if (ipcMessenger.doBindService(packageName, packageName + "." + WATCHFACE_CONFIG_SERVICE_CLASS)) {
                        ipcMessenger.setMessageListener(new IPCMessenger.MessageListener() {
                            @Override
                            public void onMessageReceived(Bundle bundle) {
                                if (bundle.getString("msgId") != null) {
                                    DataMap reply = DataMap.fromBundle(bundle);
                                    onBundleReceived(reply);

                                    ipcMessenger.sendMessage(20, config.toBundle());
                                    ipcMessenger.doUnbindService();
                                }
                            }
                        });

                        ipcMessenger.sendMessage(10, config.toBundle());
                    }
                } else if (msgId.equals("watchface_gallery_image_add_channel_request")) {
                    // The pending key is the watch channel base plus the file name without its
                    // extension. Duplicates are blocked, and an already opened channel is
                    // processed at once, as in the BT transfer case.
                    String channel = CHANNEL_MSG_WATCH + "/" + WatchfacePackageUtil.getFileNameWithoutExtension(config.getString("fileName"));

                    if(channelReceiverHashMap.get(channel) == null) {
                        channelReceiverHashMap.put(channel, config.toBundle());

                        ChannelClient.Channel channelRcv = getChannelOpened(channel);
                        if(channelRcv != null) {
                            WFLog.i(TAG, "channel:" + channel + " is already opened!! process now!!");
                            runChannelReceiver(channelRcv, channelReceiverHashMap.get(channel));
                        }
                    }
                    else {
                        WFLog.e(TAG, channel + " already opened!");
                    }

                } else if (msgId.equals("watchface_conditional_complication_req")) {
                    // An empty result covers no row, no settings column, or a caught query error.
                    // In any of these cases no response is posted.
                    String complication = this.getSupportedComplication();
                    if(complication.isEmpty()) {
                        WFLog.d(TAG, "supported complications are empty");
                    }
                    else {
                        String jsonComplication = supportedComplicationToJsonFormat(complication);

                        DataMap dataMap = new DataMap();
                        dataMap.putString("msgId", "watchface_conditional_complication_res");
                        dataMap.putString("data", jsonComplication);
                        dataMap.putInt("result", 1);
                        dataItemTransaction.putConfigDataItem(dataMap);
                    }
                } else if (msgId.equals("watchface_home_time_zone_request")) {
                    String homeTimezone = config.getString("homeTimeZone");
                    WFLog.d(TAG, "homeTimezone:" + homeTimezone);
                    // Explicit broadcast to a fixed receiver component. homeTimeZone is forwarded
                    // as is and is null when the key is missing from the config.
                    Intent intent = new Intent("com.samsung.android.watch.watchface.action.UPDATE_HOME_TIMEZONE");
                    intent.setClassName("com.samsung.android.watch.watchface.dualwatch", "com.samsung.android.watch.watchface.dualwatch.DualWatchStateReceiver");
                    intent.putExtra("homeTimeZone", homeTimezone);
                    this.sendBroadcast(intent);
                } else if (msgId.equals("watchface_default_watchface_preview_request")) {
                    Intent intent = new Intent(this.getApplicationContext(), WatchfaceConfigWorkService.class);
                    intent.setAction("com.samsung.android.watch.watchface.companionhelper.ACTION_DEFAULT_WATCHFACE_PREVIEW");
                    intent.putExtras(config.toBundle());
                    this.startService(intent);
                } else if (msgId.equals("watchface_feature_response")) {
                    // A response from the remote side is relayed to the named watch face through
                    // the same bind, reply and unbind exchange.
                    String pkgName = config.getString("packageName");
                    IPCMessenger ipcMessenger = new IPCMessenger(this.getApplicationContext());
                    if (ipcMessenger.doBindService(pkgName, pkgName + "." + WATCHFACE_CONFIG_SERVICE_CLASS)) {
                        ipcMessenger.setMessageListener(
                                message -> {
                                    if (message.getString("msgId") != null) {
                                        DataMap reply = DataMap.fromBundle(message);
                                        onBundleReceived(reply);

                                        ipcMessenger.sendMessage(20, config.toBundle());
                                        ipcMessenger.doUnbindService();
                                    }
                                }
                        );

                        ipcMessenger.sendMessage(10, config.toBundle());
                    }
                } else {
                    WFLog.e(TAG, "unhandled message: " + msgId);
                }
        }
    }

    /**
     * Resolves name inside files/upload and rejects any name whose canonical path leaves that
     * directory, such as ../x. The trailing separator in the prefix check also rejects the
     * directory itself (an empty name) and siblings such as ../upload2/x.
     */
    private File getUploadFile(String name) throws IOException {
        File dir = new File(this.getFilesDir() + File.separator + UPLOAD_DIRECTORY);
        File file = new File(this.getFilesDir() + File.separator + UPLOAD_DIRECTORY + File.separator + name);
        if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            throw new IOException("invalid file name: " + name);
        }
        return file;
    }

    /**
     * Returns the settings column of the first row from the conditional-complication provider. It
     * returns an empty string when the cursor is null or empty, when the column is missing, or
     * when one of the caught exceptions is thrown. The cursor is closed by try-with-resources.
     */
    private String getSupportedComplication() {
        String targetColumn = "settings";
        String supportedComplication = "";

        try (Cursor cursor = getContentResolver().query(Constant.CONDITIONAL_COMPLICATION_URI, null, null, null, null)) {

            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(targetColumn);
                if (columnIndex >= 0) {
                    supportedComplication = cursor.getString(columnIndex);
                    WFLog.e(TAG, "supportedComplication[" + supportedComplication + "]");
                }
            }

        } catch (SQLiteException | IllegalArgumentException | SecurityException e) {
            // database open error, database lock error, invalid url, no permission
            Log.e(TAG, e.getLocalizedMessage());
        }

        return supportedComplication;
    }

    /**
     * Turns a comma-separated list into {"items":{name:true,...},"itemCount":n}, e.g. "a,b" gives
     * items a and b with itemCount 2. Names are not trimmed. A duplicate overwrites its key but is
     * still counted, so "a,a" gives one item with itemCount 2. An empty string yields one item
     * with an empty key.
     */
    private String supportedComplicationToJsonFormat(String complication) {
        // comma separated list of complication names
        String[] names = complication.split(",");
        JSONObject supportedCompJson = new JSONObject();
        JSONObject jobSupportedComp = new JSONObject();
        int jobSupportedCompCnt = 0;
        for (String key : names) {
            try {
                jobSupportedComp.put(key, true);
                jobSupportedCompCnt++;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            supportedCompJson.put("items", jobSupportedComp);
            supportedCompJson.put("itemCount", jobSupportedCompCnt);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WFLog.e(TAG, "supportedComplication = " + supportedCompJson.toString());
        return supportedCompJson.toString();
    }


    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously, so an
     * immediate loadPrefString sees the new value.
     */
    public static void savePrefString(Context context, String key, String value) {
        SharedPreferences settingPref = context.getSharedPreferences(PREF_COMPANION_CONFIG_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settingPref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns an empty string when the key has never been saved.
     */
    public static String loadPrefString(Context context, String key) {
        SharedPreferences settingPref = context.getSharedPreferences(PREF_COMPANION_CONFIG_PREFERENCE, Context.MODE_PRIVATE);
        return settingPref.getString(key, "");
    }

}
