/*
 * Drives the watch side of phone-to-watch transfers in Robolectric: the test plays the phone by
 * sending data-layer messages and channels, plays a watch face through RemoteService, and plays
 * Wi-Fi P2P through system broadcasts and loopback sockets. Each test sends a request with
 * phoneSends, waits for the watch's reply with awaitPublished, then checks files, the wifiP2pUsage
 * global setting and the messages the face received. Over sockets, a file travels as a UTF file
 * name, a long length and that many bytes. A received file is shared with the face by URI in a
 * code 10 message, and the face's reply is republished to the phone.
 */
package com.samsung.android.watch.watchface.companionhelper;

import static android.net.wifi.p2p.WifiP2pManager.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TransferTest extends HostTestBase {
    private static final String FACE2_PKG = "com.samsung.android.watch.watchface.analog";
    private static final String ZIP = "com.samsung.android.watch.watchface.resources.zip";
    private static final String CONFIG_SERVICE = FACE_PKG + ".CompanionConfigListenerService";

    @Test
    public void oobeRequestSendsUnifiedZipWithVersionsAndDeletesIt() throws Exception {
        // FACE_PKG ships a zip and version 3. FACE2_PKG has only a version, written with a
        // trailing newline.
        installWatchface(FACE_PKG, "DigitalFace", Map.of(FACE_CLASS + ".zip", "one".getBytes(), "resource_version.txt", "3".getBytes()));
        installWatchface(FACE2_PKG, "AnalogFace", Map.of("resource_version.txt", "7\n".getBytes()));
        phoneSends(map("msgId", "watchface_oobe_resource_request"));
        awaitPublished("watchface_oobe_resource_response");
        assertEquals(ZIP, published().getString("fileName"));
        assertEquals(3, published().getInt(FACE_CLASS));
        // "7\n" is read as 7, so the trailing newline is tolerated.
        assertEquals(7, published().getInt(FACE2_PKG + ".AnalogFace"));
        // The zip goes to the phone on a channel that the watch opens, so the test waits for that
        // channel first.
        runUntil(() -> !phoneChannels.isEmpty());
        assertEquals("/w_module_watchface/device_channel_oobe", phoneChannels.get(0).getPath());
        assertEquals(Map.of(FACE_CLASS + ".zip", "one"), unzip(phoneReceives(phoneChannels.get(0))));
        File zip = new File(app.getFilesDir(), "upload/" + ZIP);
        // After sending, the watch deletes the upload copy, which this waits for.
        runUntil(() -> !zip.exists());
    }

    @Test
    public void wifiFlagRequestSetsAndClearsUsageBit() {
        // The setting starts at 4, so the other bits can be seen to survive.
        Settings.Global.putInt(app.getContentResolver(), "wifiP2pUsage", 4);
        for (boolean flag : new boolean[]{true, false}) {
            DataMap request = map("msgId", "watchface_wifi_flag_request");
            request.putBoolean("flag", flag);
            phoneSends(request);
            // flag=true sets bit 1 (4 becomes 5), and flag=false clears it again (back to 4).
            runUntil(() -> usage() == (flag ? 5 : 4));
        }
    }

    @Test
    public void wifiServerRoleSendsZipToPhoneSocketOnStateOrConnection() throws Exception {
        installWatchface(FACE_PKG, "DigitalFace", Map.of(FACE_CLASS + ".zip", "one".getBytes()));
        // The zip must go out whether the P2P state change or the connection change arrives first,
        // or both arrive.
        Intent[][] cases = {{stateEnabled()}, {connectionChanged()}, {stateEnabled(), connectionChanged()}};
        for (Intent[] events : cases) {
            // A backlog of 1 on an ephemeral loopback port stands in for the phone's listening
            // socket.
            try (ServerSocket phone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                phone.setSoTimeout(20000);
                wifiInfo("server", phone.getLocalPort());
                for (Intent event : events) p2pBroadcast(event);
                try (Socket socket = phone.accept(); DataInputStream in = new DataInputStream(socket.getInputStream())) {
                    assertEquals(ZIP, in.readUTF());
                    byte[] bytes = new byte[(int) in.readLong()];
                    in.readFully(bytes);
                    // Nothing may follow the declared length. End of stream shows that the watch
                    // closed the socket after one file.
                    assertEquals(-1, in.read());
                    assertEquals(Map.of(FACE_CLASS + ".zip", "one"), unzip(bytes));
                }
                // Whichever broadcast comes first, the zip goes once.
                phone.setSoTimeout(2000);
                // A second accept timing out shows that a second broadcast does not send the file
                // again.
                assertThrows(SocketTimeoutException.class, phone::accept);
            }
            // After each case the usage setting returns to 0 and the receiver for the first event
            // is unregistered, so the next case starts clean.
            runUntil(() -> usage() == 0 && !shadowApp.hasReceiverForIntent(events[0]));
        }
    }

    @Test
    public void wifiClientRoleReceivesFileSharesItWithFaceAndPublishesReply() throws Exception {
        String[] read = new String[1];
        RemoteService face = faceReplying("watchface_wifi_transfer_response", read);
        // The port is only probed for being free. In the client role the watch itself listens on
        // it.
        int port = freePort();
        wifiInfo("client", port);
        p2pBroadcast(stateEnabled());
        awaitPublished("watchface_wifi_server_ready");
        assertEquals(port, published().getInt("port_number"));
        assertEquals(1, published().getInt("result"));
        // In the client role, usage bit 0 is set while the watch waits for the phone.
        assertEquals(1, usage());
        // The client role sends nothing when the connection comes up.
        p2pBroadcast(connectionChanged());
        assertFalse(new File(app.getFilesDir(), "upload/" + ZIP).exists());
        // The first UTF names the watch face that gets the file.
        try (Socket socket = connect(port); DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
            out.writeUTF(FACE_PKG);
            out.writeUTF("../face.bin");
            out.writeLong(4);
            out.write("data".getBytes());
        }
        awaitPublished("watchface_wifi_transfer_response");
        assertEquals("face:data", published().getString("echo"));
        assertEquals("data", read[0]);
        assertEquals("data", new String(Files.readAllBytes(new File(app.getFilesDir(), "download/face.bin").toPath())));
        runUntil(() -> face.received.size() == 2);
        // Code 10 carries the shared file. The face then also gets a code 20 message after
        // replying.
        assertEquals(Arrays.asList(10, 20), face.codes());
        runUntil(() -> usage() == 0);
    }

    @Test
    public void wifiClientRoleBrokenTransferPublishesConnectFailed() throws Exception {
        int port = freePort();
        wifiInfo("client", port);
        p2pBroadcast(stateEnabled());
        awaitPublished("watchface_wifi_server_ready");
        // Closing before sending anything publishes result 0 with reason 1, and usage is reset all
        // the same.
        connect(port).close();
        awaitPublished("watchface_socket_connect_failed");
        assertEquals(0, published().getInt("result"));
        assertEquals(1, published().getInt("reason"));
        runUntil(() -> usage() == 0);
    }

    @Test
    public void btTransferReceivesFileSharesItWithFaceAndPublishesReply() throws Exception {
        String[] read = new String[1];
        RemoteService face = faceReplying("watchface_bt_transfer_response", read);
        phoneSends(request("watchface_bt_transfer_request", "face.bin"));
        phoneSendsOver(phoneOpens("/w_module_watchface/channel"), "data");
        awaitPublished("watchface_bt_transfer_response");
        assertEquals("face:data", published().getString("echo"));
        assertEquals("data", read[0]);
        // The first message to the face repeats the request's msgId and fileName along with the
        // URI.
        Bundle sent = face.received.get(0).getData();
        assertEquals("watchface_bt_transfer_request", sent.getString("msgId"));
        assertEquals("face.bin", sent.getString("fileName"));
        runUntil(() -> face.received.size() == 2);
        assertEquals(Arrays.asList(10, 20), face.codes());
    }

    @Test
    public void btTransferNameOutsideDownloadPublishesResult0() throws Exception {
        // A name that resolves outside download/ is refused with result 0. The reply still names
        // the package, and no file is written above filesDir.
        phoneSends(request("watchface_bt_transfer_request", "../x"));
        phoneSendsOver(phoneOpens("/w_module_watchface/channel"), "data");
        awaitPublished("watchface_bt_transfer_response");
        assertEquals(0, published().getInt("result"));
        assertEquals(FACE_PKG, published().getString("packageName"));
        assertFalse(new File(app.getFilesDir(), "x").exists());
    }

    @Test
    public void galleryChannelRequestReceivesOverNamedChannelInEitherOrder() throws Exception {
        String[] read = new String[1];
        faceReplying("watchface_gallery_image_add_channel_response", read);
        phoneSends(request("watchface_gallery_image_add_channel_request", "photo.png"));
        phoneSendsOver(phoneOpens("/w_module_watchface/channel/photo"), "png");
        awaitPublished("watchface_gallery_image_add_channel_response");
        assertEquals("face:png", published().getString("echo"));

        clearPublished();
        // The channel opens before the request arrives, so the watch must match a channel that is
        // already waiting as well as one that comes later.
        ChannelClient.Channel early = phoneOpens("/w_module_watchface/channel/bg");
        phoneSends(request("watchface_gallery_image_add_channel_request", "bg.jpg"));
        phoneSendsOver(early, "jpg");
        awaitPublished("watchface_gallery_image_add_channel_response");
        assertEquals("face:jpg", published().getString("echo"));
    }

    @Test
    public void defaultPreviewFollowsProductCode() throws Exception {
        String basic = "com.samsung.android.watch.watchface.basicclock";
        String classic = "com.samsung.android.watch.watchface.simpleclassic";
        // Product code SM-R800NZKAXAR maps to basicclock and SM-R900NKRAXAR to simpleclassic,
        // while SM-R900NZKAXAR, which differs only in the colour letters, maps back to basicclock.
        DataMap answer = preview("SM-R800NZKAXAR");
        assertEquals(1, answer.getInt("result"));
        assertEquals(basic, answer.getString("packageName"));
        assertEquals(basic + ".BasicClockWatchface", answer.getString("className"));
        answer = preview("SM-R900NKRAXAR");
        assertEquals(classic + ".SimpleClassicWatchface", answer.getString("className"));
        assertEquals(basic, preview("SM-R900NZKAXAR").getString("packageName"));
        // An empty code, a truncated code or another model gives result 0 and no package name.
        for (String code : new String[]{"", "SM-R80", "SM-X800NZKAXAR"}) {
            answer = preview(code);
            assertEquals(code, 0, answer.getInt("result"));
            assertFalse(code, answer.containsKey("packageName"));
        }
    }

    private DataMap preview(String productCode) throws Exception {
        ShadowSystemProperties.override("ril.product_code", productCode);
        // Clearing the stored default before each request keeps an earlier answer from being
        // reused.
        forgetDefaultWatchface();
        clearPublished();
        phoneSends(map("msgId", "watchface_default_watchface_preview_request"));
        awaitPublished("watchface_default_watchface_preview_response");
        return published();
    }

    private static DataMap request(String msgId, String fileName) {
        // Each transfer request names the test face and its class, so replies can be checked
        // against FACE_PKG.
        return map("msgId", msgId, "packageName", FACE_PKG, "className", FACE_CLASS, "fileName", fileName);
    }

    /** The phone opens a channel to the watch, and Play services tells the listener service. */
    private ChannelClient.Channel phoneOpens(String path) {
        ChannelClient.Channel channel = Wearable.getChannelClient(app).openChannel(PHONE_NODE, path).getResult();
        messageService().onChannelOpened(channel);
        return channel;
    }

    private void phoneSendsOver(ChannelClient.Channel channel, String content) throws IOException {
        // The stub client reads the whole file when sendFile is called and writes it out once the
        // watch calls receiveFile on the same channel, which is why either order works.
        File file = File.createTempFile("phone", ".bin", app.getCacheDir());
        Files.write(file.toPath(), content.getBytes());
        Wearable.getChannelClient(app).sendFile(channel, Uri.fromFile(file));
    }

    /** The watch face reads the shared URI and answers code 10 with the given msgId. */
    private RemoteService faceReplying(String msgId, String[] read) {
        return new RemoteService(this, FACE_PKG, CONFIG_SERVICE, msg -> {
            // Only code 10, which carries the shared URI, gets a reply. Other codes, such as 20,
            // get null.
            if (msg.what != 10) return null;
            // Left open: Robolectric's close needs java.io opened to it.
            try {
                read[0] = new String(app.getContentResolver().openInputStream(Uri.parse(msg.getData().getString("uri"))).readAllBytes());
            } catch (IOException e) {
                // A read failure fails the test rather than leaving read[0] null.
                throw new AssertionError(e);
            }
            Bundle reply = new Bundle();
            reply.putString("msgId", msgId);
            reply.putString("echo", "face:" + read[0]);
            return reply;
        });
    }

    private void wifiInfo(String role, int port) {
        // The IP address is always loopback, so the sockets stay inside the test machine.
        DataMap request = map("msgId", "watchface_wifi_server_info", "role", role, "ip_address", "127.0.0.1");
        request.putInt("port_number", port);
        phoneSends(request);
    }

    private static Intent connectionChanged() {
        // A connected Wi-Fi NetworkInfo is what the watch checks in
        // WIFI_P2P_CONNECTION_CHANGED_ACTION.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        return new Intent(WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(EXTRA_NETWORK_INFO, connected);
    }

    private static Intent stateEnabled() {
        return new Intent(WIFI_P2P_STATE_CHANGED_ACTION).putExtra(EXTRA_WIFI_STATE, WIFI_P2P_STATE_ENABLED);
    }

    /** The system's Wi-Fi P2P broadcast, once the work listens for it. */
    private void p2pBroadcast(Intent event) {
        // A broadcast sent before the watch registers its receiver would be lost, so this waits
        // for the registration.
        runUntil(() -> shadowApp.hasReceiverForIntent(event));
        app.sendBroadcast(event);
        // Idling delivers the broadcast to the receiver before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    private int usage() {
        // An unset setting reads as 0.
        return Settings.Global.getInt(app.getContentResolver(), "wifiP2pUsage", 0);
    }

    private static int freePort() throws IOException {
        // The socket closes on return, leaving the port free for the watch to bind.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private Socket connect(int port) {
        Socket[] socket = new Socket[1];
        // The watch's server socket opens asynchronously, so connection attempts repeat until one
        // succeeds.
        runUntil(() -> {
            try {
                socket[0] = new Socket(InetAddress.getLoopbackAddress(), port);
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return socket[0];
    }

    private static Map<String, String> unzip(byte[] bytes) throws IOException {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            // The result maps each entry name to its content as text. A repeated name would keep
            // only the last entry.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) entries.put(entry.getName(), new String(zip.readAllBytes()));
        }
        return entries;
    }
}
