/*
 * Holds one tracked address period: local and public address, network type, the reason it ended,
 * and start and stop times in milliseconds.
 */
package org.bralavio.IpTrack;

public final class IpTrackRecord {
    String ipAddress;
    String publicIp;
    String networkType;        

    long startTime;
    long stopTime;
    
    String reason;
    
    /**
     * stopTime stays 0 here until insertIpInfo sets it when the record is closed.
     */
    public IpTrackRecord(String ip, String pubIp, String type, String reason, long time) {
        ipAddress = ip;
        publicIp = pubIp;
        networkType = type;
        startTime = time;
        this.reason = reason;
    }
    
    @Override
    public final String toString() {
        String formattedStart = IpTrackUtils.formatTime(startTime);
        String formattedStop = IpTrackUtils.formatTime(stopTime);
        
        return "Ip Address:" + ipAddress + ", Public Ip:" + publicIp + ", Network Type:" + networkType
                + ", Reason:" + reason + ", Start Time:" + formattedStart + ", Stop Time:" + formattedStop;
    }
}
