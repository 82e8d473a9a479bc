package org.bralavio.IpTrack.network;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Holds the Wi-Fi service and reads the connection's MAC address and DHCP lease from it.
 */
public final class WifiHelper {
    public static WifiManager wifiManager;

    public static void initWifiManager(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static String getMacAddress(WifiInfo info) {
        return info.getMacAddress();
    }

    public static DhcpInfo getDhcpInfo(Context context) {
        initWifiManager(context);
        return wifiManager.getDhcpInfo();
    }
}
