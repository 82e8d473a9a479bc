/*
 * Tests the details screen. Each test opens it through ServiceHost, waits for loading to finish,
 * then compares the displayed fields with a scripted network. Wi-Fi values come from the shadow
 * WifiManager's connection and DHCP info, mobile and offline states from ServiceHost.network, and
 * the public-IP reply from publicIpReplies.
 */
package org.bralavio.IpTrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import java.net.InetAddress;

import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

public class IpTrackDetailsTest extends AppCase {
    IpTrackDetails details;

    void openDetails() throws InterruptedException {
        details = ServiceHost.launch(IpTrackDetails.class, null).get();
        // Waits on both the static cache and the instance's loading flag before any view is read.
        ServiceHost.waitFor(() -> IpTrackDetails.cachedInfo != null && !details.loading);
    }

    void onHomeWifi() {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The SSID, BSSID and MAC set here reappear in the essid, bssid and wifimac fields.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setMacAddress("02:00:00:00:00:02");
        shadowOf(wifiManager).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.dns1 = 53 << 24 | 2 << 16 | 192;
        dhcp.dns2 = 54 << 24 | 2 << 16 | 192;
        // Same layout, which gives 192.0.2.1.
        dhcp.gateway = 1 << 24 | 2 << 16 | 192;
        shadowOf(wifiManager).setDhcpInfo(dhcp);
    }

    @Test
    public void detailsOfTheWifiSession() throws Exception {
        onHomeWifi();
        openDetails();
        assertFalse(details.progressDialog.isShowing());
        assertEquals("WIFI", text(details, R.id.current_type));
        // Expected values come from the service's own local IP, so the test does not depend on any
        // fixed local address.
        assertEquals(IpTrackDetails.getInterfaceName(service().getLocalIp()), text(details, R.id.current_interface));
        assertEquals(service().getLocalIp(), text(details, R.id.current_ip));
        // Nothing has been stored yet, so both counts read 0/0.
        assertEquals("[ 0/0 tracks ]", text(details, R.id.current_ip_count));
        assertEquals("127.0.0.1", text(details, R.id.current_public_ip));
        assertEquals("[ 0/0 tracks ]", text(details, R.id.current_public_ip_count));
        // The hostname is compared with Java's reverse lookup of the same address, so it matches
        // whatever the resolver returns.
        assertEquals(InetAddress.getByName("127.0.0.1").getCanonicalHostName(),
                text(details, R.id.current_public_ip_hostname));
        assertEquals("127.0.0.1", text(details, R.id.current_proxy));
        assertEquals("192.0.2.53", text(details, R.id.current_dns_1));
        assertEquals("192.0.2.54", text(details, R.id.current_dns_2));
        assertEquals("192.0.2.1", text(details, R.id.current_gateway));
        assertEquals("home", text(details, R.id.ipdetails_essid));
        assertEquals("02:00:00:00:00:01", text(details, R.id.ipdetails_bssid));
        assertEquals("02:00:00:00:00:02", text(details, R.id.ipdetails_wifimac));
        assertEquals(View.VISIBLE, details.findViewById(R.id.ipdetails_wifimac_row).getVisibility());

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        details.findViewById(R.id.current_public_ip_hostname).performClick();
        // Clicking the hostname copies it to the clipboard; the wifimac click afterwards replaces
        // that clip.
        assertEquals(text(details, R.id.current_public_ip_hostname), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        details.findViewById(R.id.ipdetails_wifimac).performClick();
        assertEquals("02:00:00:00:00:02", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void mobileShowsItsSubtypeAndOfflineShowsNone() throws Exception {
        mobile(CONNECTED);
        openDetails();
        assertEquals("MOBILE [LTE]", text(details, R.id.current_type));
        // The ESSID row is hidden on a mobile network.
        assertEquals(View.GONE, details.findViewById(R.id.ipdetails_essid_row).getVisibility());

        // Type -1 with DISCONNECTED scripts having no network. refreshInfo is called directly, so
        // the reload happens on the same screen.
        ServiceHost.network(-1, "NONE", "", DISCONNECTED);
        details.refreshInfo();
        assertEquals("NONE", text(details, R.id.current_type));
        assertEquals("NONE", text(details, R.id.current_interface));
        // Each listed field shows the placeholder -.-.-.- while offline.
        for (int id : new int[] { R.id.current_ip, R.id.current_public_ip, R.id.current_proxy, R.id.current_dns_1,
                R.id.current_gateway })
            assertEquals("-.-.-.-", text(details, id));
    }

    @Test
    public void refreshDropsTheCacheAndLooksUpAgain() throws Exception {
        openDetails();
        IpInfo first = IpTrackDetails.cachedInfo;
        // The refresh item drops the cached object, so a different instance must appear after the
        // reload.
        shadowOf(details).clickMenuItem(R.id.action_refresh);
        assertTrue(ServiceHost.waitFor(() -> IpTrackDetails.cachedInfo != null && !details.loading));
        assertNotSame(first, IpTrackDetails.cachedInfo);
        // The menu item must be enabled again once loading has ended.
        assertTrue(details.refreshItem.isEnabled());
    }

    @Test
    public void aReplyOfFewerThanThreeFieldsFallsBackToNone() throws Exception {
        // The reply has only two |-separated fields. The proxy must fall back to -.-.-.- and the
        // public IP and hostname to None.
        publicIpReplies("203.0.113.5|somewhere");
        openDetails();
        assertEquals("-.-.-.-", text(details, R.id.current_proxy));
        assertEquals("None", text(details, R.id.current_public_ip));
        assertEquals("None", text(details, R.id.current_public_ip_hostname));
    }
}
