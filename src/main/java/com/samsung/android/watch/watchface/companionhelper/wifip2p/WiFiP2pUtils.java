/*
 * Static helpers for Wi-Fi P2P transfers: a bit flag in a global setting marks P2P as in use, and
 * interface scans find the local P2P IP address and MAC strings. The transfer classes set and
 * clear the flag around each transfer.
 */
package com.samsung.android.watch.watchface.companionhelper.wifip2p;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.provider.Settings;

import com.samsung.android.watch.watchface.companionhelper.WFLog;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class WiFiP2pUtils {
  private static String TAG = WiFiP2pUtils.class.getSimpleName();

  /**
   * Reads the setting with a default of 0 and changes only the lowest bit, leaving the other bits
   * as they are. For example, 6 becomes 7 when set, and 7 becomes 6 when cleared.
   */
  public static void wifiP2pUsage(Context context, boolean set) {
    int flag = Settings.Global.getInt(context.getContentResolver(), "wifiP2pUsage", 0);
    if (set) {
      Settings.Global.putInt(context.getContentResolver(), "wifiP2pUsage", flag | 0x1);
    } else {
      Settings.Global.putInt(context.getContentResolver(), "wifiP2pUsage", flag & (~0x1));
    }
    WFLog.e(TAG, "wifiP2pUsage set[" + set + "]");
  }

  /**
   * Returns the first non-loopback address on an interface whose name contains "p2p" and whose
   * text contains the fixed prefix below. Any exception, or no such address, gives an empty
   * string.
   */
  public static String getIpAddress() {
    try {
      List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
      WifiP2pDevice device = new WifiP2pDevice();
      WFLog.e(TAG, "device address = " + device.deviceAddress);
      for (NetworkInterface intf : interfaces) {

        boolean isValidInterface = getMACAddress(intf.getName())
                .equalsIgnoreCase(device.deviceAddress);
        if (!intf.getName().contains("p2p"))
          continue;

        WFLog.v(TAG, intf.getName() + "   " + getMACAddress(intf.getName()));
        List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
        for (InetAddress addr : addrs) {
          if (!addr.isLoopbackAddress()) {
            // IPv4 text is unaffected by uppercasing; only hex letters in IPv6 text change.
            String sAddr = addr.getHostAddress().toUpperCase();
            WFLog.v(TAG, "ip=" + sAddr);
            if (sAddr.contains("192.168.49.")) {
              WFLog.v(TAG, "ip=" + sAddr);
              return sAddr;
            }
          }
        }
      }
    } catch (Exception ex) {
      WFLog.v(TAG, "error in parsing");
      ex.printStackTrace();
    } // for now eat exceptions
    WFLog.v(TAG, "returning empty ip address");
    return "";
  }

  /**
   * With a null name the first interface is used. Otherwise the first interface whose name
   * matches, ignoring case, is used.
   */
  public static String getMACAddress(String interfaceName) {
    try {
      List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface intf : interfaces) {
        if (interfaceName != null) {
          if (!intf.getName().equalsIgnoreCase(interfaceName))
            continue;
        }
        byte[] mac = intf.getHardwareAddress();
        // A null hardware address, such as on loopback, ends the search right away with an empty
        // string.
        if (mac == null)
          return "";
        StringBuilder buf = new StringBuilder();
        for (int idx = 0; idx < mac.length; idx++)
          buf.append(String.format("%02X:", mac[idx]));
        if (buf.length() > 0)
          buf.deleteCharAt(buf.length() - 1);
        return buf.toString();
      }
    } catch (Exception ex) {
    } // for now eat exceptions
    // Reached when no interface matches or an exception occurs, so callers get an empty string,
    // not null.
    return "";
  }

}
