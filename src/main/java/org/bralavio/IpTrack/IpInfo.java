package org.bralavio.IpTrack;

/**
 * The details of the current session shown by IpTrackDetails, all empty at first.
 */
public final class IpInfo {
    String interfaceName = "";
    String ipAddress = "";
    String ipCount = "";
    String publicIp = "";
    String publicIpCount = "";
    String publicHostname = "";
    String proxy = "";
    String dns1 = "";
    String dns2 = "";
    String gateway = "";

    final TrackLabels wifiInfo = new TrackLabels(this);
}
