/*
 * Moves watch face resources over a Wi-Fi Direct socket, in the role named by the start intent's
 * extras. start parses the extras, registers a receiver for Wi-Fi P2P broadcasts, then blocks on
 * mutex until a transfer listener sets transferDone. In the "server" role, the first P2P-enabled
 * or connected broadcast zips the watch faces' resources and sends them to the given host and
 * port. In the "client" role, a P2P-enabled broadcast starts a local socket server, announces its
 * address in a data item, and hands a received zip to the sending package's service by IPC. create
 * must run before start, since every listener reports through dataItemTransaction.
 */
package com.samsung.android.watch.watchface.companionhelper.work;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.google.android.gms.wearable.DataMap;
import com.samsung.android.watch.watchface.companionhelper.IPCMessenger;
import com.samsung.android.watch.watchface.companionhelper.WFLog;
import com.samsung.android.watch.watchface.companionhelper.WatchfacePackageUtil;
import com.samsung.android.watch.watchface.companionhelper.WiFiP2pBroadcastReceiver;
import com.samsung.android.watch.watchface.companionhelper.dataitem.DataItemTransaction;
import com.samsung.android.watch.watchface.companionhelper.wifip2p.FileTransferClient;
import com.samsung.android.watch.watchface.companionhelper.wifip2p.FileTransferServer;
import com.samsung.android.watch.watchface.companionhelper.wifip2p.IFileTransferCompleteListener;
import com.samsung.android.watch.watchface.companionhelper.wifip2p.WiFiP2pUtils;

import java.io.File;
import java.util.ArrayList;

public class WiFiServerInfoRequestWork implements Work, WiFiP2pBroadcastReceiver.WiFiDirectBroadcastListener {
    private static final String TAG = "WiFiServerInfoRequestWork";
    private final Context context;
    private final Intent intent;

    /**
     * parseBundle fills these three: the role picks the callback path, host and port name the peer
     * to send to in the server role, and port is also the listen port in the client role.
     */
    private String remoteRole = "";
    private String host = "";
    private int port = 0;
    /**
     * Holds the intent extras; in the client role the received file's uri is added to it, and it
     * becomes the IPC payload.
     */
    private Bundle bundle;
    /**
     * Monitor shared by the thread waiting in start and the transfer threads' listeners.
     */
    private final Object mutex = new Object();
    // Set under mutex when the transfer ends, so an end before the wait is not missed.
    private boolean transferDone = false;
    // Set on the main thread once the zip goes to the phone, so a later broadcast sends no copy.
    private boolean zipSent = false;

    private DataItemTransaction dataItemTransaction;
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private BroadcastReceiver receiver;
    private IntentFilter intentFilter;

    public WiFiServerInfoRequestWork(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;

        manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // The main looper is passed, so channel callbacks run on the main thread.
        channel = manager.initialize(context, Looper.getMainLooper(), null);
        // The receiver forwards P2P broadcasts to the on... callbacks of this object.
        receiver = new WiFiP2pBroadcastReceiver(manager, channel, this);
        intentFilter = new IntentFilter();
        // Indicates a change in the Wi-Fi P2P status.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        // Indicates a change in the list of available peers.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        // Indicates the state of Wi-Fi P2P connectivity has changed.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // Indicates this device's details have changed.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
    }

    @Override
    public void create() {
        WFLog.e(TAG, "create()");

        // Every result message (ready and failure) is put as a data item under this path.
        dataItemTransaction = new DataItemTransaction(
            context.getApplicationContext(), "/w_module_watchface/device_msg");
    }

    @Override
    public void destroy() {
        WFLog.e(TAG, "destroy()");

        // start unregisters the receiver itself after its wait, so destroy only drops the
        // references.
        channel = null;
        receiver = null;
    }

    @Override
    public void start() {
        WFLog.e(TAG, "start()");

        // Missing extras or a rejected role or port end start before the receiver is registered,
        // so no transfer runs.
        bundle = intent.getExtras();
        if(bundle == null) {
            WFLog.e(TAG, "bundle data empty!!");
            return;
        }

        if(!parseBundle(bundle)) {
            WFLog.e(TAG, "parseBundle error!!");
            return;
        }

        if(remoteRole.equals("server") || remoteRole.equals("client")) {
            // broadcast receiver
            context.registerReceiver(receiver, intentFilter);
            // The loop re-checks transferDone, so a spurious wakeup does not end the wait; an
            // interrupt ends it early and falls through to unregistering.
            synchronized (mutex) {
                try {
                    while (!transferDone) {
                        mutex.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Unregistering here stops further broadcasts from starting another transfer.
            context.unregisterReceiver(receiver);
        } else {
            WFLog.e(TAG, "wrong mode["+remoteRole+"]");
        }
    }

    /**
     * Returns false when role is empty or port is 0; a missing port_number reads as 0, so extras
     * with role "server" and no port fail. host is not checked.
     */
    private boolean parseBundle(Bundle bundle) {
        remoteRole = bundle.getString("role");
        host = bundle.getString("ip_address");
        port = bundle.getInt("port_number");
        WFLog.d(TAG, "remoteRole = "+remoteRole+", port = "+port);
        if(remoteRole.isEmpty() || port == 0) {
            return false;
        }
        return true;
    }

    @Override
    public void onWiFiDirectStateChanged(Intent intent) {
        // The -1 default means a missing extra counts as not enabled.
        int wifiState = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
        if(wifiState == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
            WFLog.d(TAG, "wifiP2p state : enabled");

            if(remoteRole.equals("server") && !zipSent) {
                zipSent = true;
                // make resource file and send to server
                String zipFilePath = "/upload" +
                        File.separator + "com.samsung.android.watch.watchface.resources.zip";
                ArrayList<String> classNameList = WatchfacePackageUtil.getWatchFaceClassNameList(context.getApplicationContext());
                WatchfacePackageUtil.makeResourceZip(context.getApplicationContext(), classNameList, zipFilePath);
                FileTransferClient transferClient = new FileTransferClient(
                        context.getApplicationContext(), host, port, zipFilePath);
                // On failure this puts a failure item (result 0, reason 1) and deletes the zip; on
                // success the zip stays. Both cases set transferDone, which releases start.
                transferClient.setFileTransferCompleteListener((result, values) -> {
                    WFLog.d(TAG, "transferClient.onFileTransferComplete = "+result.toString());
                    if(result != IFileTransferCompleteListener.Result.ERROR_NONE) {
                        DataMap configDataMap = new DataMap();
                        configDataMap.putString("msgId", "watchface_socket_connect_failed");
                        configDataMap.putInt("result", 0);
                        configDataMap.putInt("reason", 1);
                        dataItemTransaction.putConfigDataItem(configDataMap);
                        transferClient.delete(zipFilePath);
                    }
                    synchronized (mutex) {
                        transferDone = true;
                        mutex.notifyAll();
                    }
                });
                // The send runs on its own thread, so the broadcast callback returns without
                // waiting on the socket.
                new Thread(transferClient).start();
            } else if(remoteRole.equals("client")){
                // if client, run the socket server
                String ipAddress = WiFiP2pUtils.getIpAddress();
                WFLog.d(TAG, "watch ip = "+ipAddress+", port = "+port);
                FileTransferServer transferServer = new FileTransferServer(
                        context.getApplicationContext(), ipAddress, port);
                transferServer.setFileTransferCompleteListener((result, values) -> {
                    WFLog.d(TAG, "transferServer.onFileTransferComplete = "+result.toString());
                    if(result != IFileTransferCompleteListener.Result.ERROR_NONE) {
                        DataMap configDataMap = new DataMap();
                        configDataMap.putString("msgId", "watchface_socket_connect_failed");
                        configDataMap.putInt("result", 0);
                        configDataMap.putInt("reason", 1);
                        dataItemTransaction.putConfigDataItem(configDataMap);
                    } else {
                        // The server reports the received zip path in values[0] and the target
                        // package in values[1].
                        String zipFilePath = values[0];
                        String packageName = values[1];
                        File file = new File(zipFilePath);
                        // The uri goes into bundle so the IPC message carries it, and the read
                        // grant lets the target package open the file.
                        Uri uri = FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName()+".fileprovider", file);
                        bundle.putString("uri", uri.toString());
                        context.getApplicationContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // The bind is posted to the main looper rather than run on the thread that
                        // calls this listener.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> {
                            IPCMessenger ipcMessenger = new IPCMessenger(context.getApplicationContext());
                            // The service name is built by convention: for package
                            // com.example.face the bind target is
                            // com.example.face.CompanionConfigListenerService.
                            String serviceName = packageName + ".CompanionConfigListenerService";
                            if(ipcMessenger.doBindService(packageName, serviceName)) {
                                // Message 10 carries the extras plus uri. A reply with a msgId
                                // gets message 20, then the service is unbound and the reply is
                                // forwarded; replies without msgId are ignored and the binding is
                                // kept.
                                ipcMessenger.sendMessage(10, bundle);
                                ipcMessenger.setMessageListener(reply -> {
                                    String msgId = reply.getString("msgId");
                                    if(msgId != null) {
                                        ipcMessenger.sendMessage(20, null);
                                        ipcMessenger.doUnbindService();

                                        // After receive just the msg from watchface package
                                        // notify to companion device
                                        Intent serviceIntent = new Intent();
                                        // The reply goes by explicit component to this helper's
                                        // own config message service, started as a foreground
                                        // service.
                                        serviceIntent.setComponent(new ComponentName("com.samsung.android.watch.watchface.companionhelper",
                                                "com.samsung.android.watch.watchface.companionhelper.WatchfaceConfigMessageService"));
                                        serviceIntent.putExtras(reply);
                                        context.startForegroundService(serviceIntent);
                                    }
                                });
                            }
                        });
                    }
                    // transferDone is set before the posted hand-off runs, so start may unregister
                    // the receiver first; the hand-off does not use the receiver.
                    synchronized (mutex) {
                        transferDone = true;
                        mutex.notifyAll();
                    }
                });
                // The server thread is started before the ready message is put.
                new Thread(transferServer).start();

                // result 1 marks success, against 0 in the failure items, and the item tells the
                // phone which address and port to connect to.
                DataMap configDataMap = new DataMap();
                configDataMap.putString("msgId", "watchface_wifi_server_ready");
                configDataMap.putString("ip_address", ipAddress);
                configDataMap.putInt("port_number", port);
                configDataMap.putInt("result", 1);
                dataItemTransaction.putConfigDataItem(configDataMap);
            }
        }
    }

    /**
     * Peer list changes play no part in the transfer.
     */
    @Override
    public void onWiFiDirectPeersChanged(Intent intent) {

    }

    @Override
    public void onWiFiDirectConnectionChanged(Intent intent) {
        // Only the server role acts on connection changes; the client role starts its server from
        // the enabled broadcast.
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
        WFLog.d(TAG, "networkInfo.isConnected() = "+networkInfo.isConnected());
        // Only the server role sends, and only once, whichever broadcast comes first.
        if(networkInfo.isConnected() && remoteRole.equals("server") && !zipSent) {
            zipSent = true;
            // make resource file and send to server
            String zipFilePath = "/upload" +
                    File.separator + "com.samsung.android.watch.watchface.resources.zip";
            ArrayList<String> classNameList =
                    WatchfacePackageUtil.getWatchFaceClassNameList(context.getApplicationContext());
            WatchfacePackageUtil.makeResourceZip(context.getApplicationContext(), classNameList, zipFilePath);
            // Same send as in the state-changed path, with the same completion handling; zipSent
            // keeps the two paths from both sending.
            FileTransferClient transferClient = new FileTransferClient(context.getApplicationContext(), host, port, zipFilePath);
            transferClient.setFileTransferCompleteListener((result, values) -> {
                WFLog.d(TAG, "transferClient.onFileTransferComplete = "+result.toString());
                if(result != IFileTransferCompleteListener.Result.ERROR_NONE) {
                    DataMap configDataMap = new DataMap();
                    configDataMap.putString("msgId", "watchface_socket_connect_failed");
                    configDataMap.putInt("result", 0);
                    configDataMap.putInt("reason", 1);
                    dataItemTransaction.putConfigDataItem(configDataMap);

                    transferClient.delete(zipFilePath);
                }
                synchronized (mutex) {
                    transferDone = true;
                    mutex.notifyAll();
                }
            });
            new Thread(transferClient).start();
        }
    }

    /**
     * Changes to this device's details are ignored.
     */
    @Override
    public void onWiFiDirectDeviceChanged(Intent intent) {

    }
}
