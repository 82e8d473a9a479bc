package org.bralavio.IpTrack;

/**
 * Holds the Wi-Fi display strings (ESSID, BSSID, MAC) for one IpInfo entry, all empty at first.
 */
public final class TrackLabels {
    final IpInfo owner;

    public String essid;
    public String bssid;
    public String macAddress;

    public TrackLabels(IpInfo ipInfo) {
        owner = ipInfo;

        essid = "";
        bssid = "";
        macAddress = "";
    }
}
