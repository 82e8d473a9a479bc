package org.bralavio.IpTrack;

/**
 * Holds three display strings for one IpInfo entry, all empty at first.
 */
public final class TrackLabels {
    final IpInfo owner;

    public String label;
    public String summary;
    public String detail;

    public TrackLabels(IpInfo ipInfo) {
        owner = ipInfo;

        label = "";
        summary = "";
        detail = "";
    }
}
