/*
 * Tests the tracking service through broadcasts and direct calls. Results are read from the state
 * it leaves behind: rows in ipinfos, the PreferenceLastEvent file, notification id 1, whether the
 * receiver is enabled, and the System.exit status. Paths that end the process run inside
 * exitStatus so the JVM keeps going.
 */
package org.bralavio.IpTrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class IpTrackServiceTest extends AppCase {
    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    SharedPreferences lastEvent() {
        return app.getSharedPreferences("PreferenceLastEvent", 0);
    }

    void connectivity(NetworkInfo info) throws InterruptedException {
        // The network travels in EXTRA_NETWORK_INFO, and settling lets the service finish before
        // anything is asserted.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        ServiceHost.settle();
    }

    @Test
    public void connectivityBroadcastClosesAndOpensSessions() throws Exception {
        connectivity(wifi(CONNECTED));
        // The first broadcast marks the service booted but stores nothing.
        assertTrue(IpTrackService.booted);
        assertEquals(0, rows());

        NetworkInfo offline = wifi(DISCONNECTED);
        // Marking the network unavailable is what makes this an offline drop; a plain disconnect
        // in the next test closes as Network Type Changed instead.
        shadowOf(offline).setAvailableStatus(false);
        connectivity(offline);
        assertEquals(1, rows());
        assertEquals("Network Offline", newest("reason"));
        assertEquals("NONE", service().currentInfo.networkType);
        assertEquals("DISCONNECTED", lastEvent().getString("LastEventWifi", null));
        assertEquals("NONE", lastEvent().getString("LastType", null));
        assertNotNull(notifications().getNotification(1));
    }

    @Test
    public void networkEventsCloseWithTheirReason() throws Exception {
        connectivity(wifi(CONNECTED));
        connectivity(wifi(CONNECTED));
        // Repeating the same connected event must not close or open any session.
        assertEquals("an unchanged event writes nothing", 0, rows());

        // Dropped while another network is available: closed, nothing new opened.
        IpTrackRecord before = service().currentInfo;
        connectivity(wifi(DISCONNECTED));
        assertEquals("Network Type Changed", newest("reason"));
        // assertSame shows that currentInfo was not replaced.
        assertSame(before, service().currentInfo);

        // Mobile comes up after that: a new session, nothing closed.
        connectivity(mobile(CONNECTED));
        // Still one row: the earlier close is the only one written.
        assertEquals(1, rows());
        assertEquals("MOBILE", service().currentInfo.networkType);

        // Offline and unavailable, then back: closed as offline, then as active.
        NetworkInfo offline = mobile(DISCONNECTED);
        shadowOf(offline).setAvailableStatus(false);
        connectivity(offline);
        assertEquals("Network Offline", newest("reason"));
        connectivity(wifi(CONNECTED));
        assertEquals(3, rows());
        // Coming back from offline closes the NONE session as Network Active.
        assertEquals("Network Active", newest("reason"));
        assertEquals("NONE", newest("network_type"));
        assertEquals("WIFI", service().currentInfo.networkType);
        assertEquals(service().getLocalIp(), service().currentInfo.ipAddress);
    }

    @Test
    public void atMostTwoHundredSessionsAreKeptDroppingTheOldest() throws Exception {
        for (int i = 0; i < 200; i++)
            addSession("10.0.0." + i, "198.51.100.1", "WIFI", i, "Network Change");
        service().getCurrentInfo();
        service().onNetworkChange(false);
        assertEquals(200, rows());
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(service().dbAdapter.database, "ipinfos",
                "ip_address=?", new String[] { "10.0.0.0" }));
        assertEquals(service().getLocalIp(), newest("ip_address"));
    }

    @Test
    public void aVersionOneDatabaseGetsThePublicAddressColumn() throws Exception {
        android.database.sqlite.SQLiteDatabase old = app.openOrCreateDatabase("IpInfo.db", 0, null);
        // Builds the version 1 schema, which lacks ip_pub_address, so the service's open must add
        // that column.
        old.execSQL("create table ipinfos (_id integer primary key autoincrement, ip_address text, network_type text, "
                + "reason text, start_time long not null, stop_time long not null)");
        old.setVersion(1);
        old.close();
        service().getCurrentInfo();
        service().onNetworkChange(false);
        assertEquals("127.0.0.1", newest("ip_pub_address"));
    }

    @Test
    public void publicIpIsNoneUnlessADottedAddressIsLookedUp() throws Exception {
        // The default reply gives 127.0.0.1. Turning the preference off, having no network, or
        // getting a non-address body each give -.-.-.-.
        assertEquals("127.0.0.1", service().fetchPublicIp());
        prefs().edit().putBoolean("PREF_PUBLIC_IP", false).commit();
        assertEquals("-.-.-.-", service().fetchPublicIp());
        prefs().edit().putBoolean("PREF_PUBLIC_IP", true).commit();
        ServiceHost.network(-1, "NONE", "", DISCONNECTED);
        assertEquals("-.-.-.-", service().fetchPublicIp());
        wifi(CONNECTED);
        publicIpReplies("<html>busy</html>");
        assertEquals("-.-.-.-", service().fetchPublicIp());
    }

    @Test
    public void notificationFollowsItsPreferences() throws Exception {
        service().showNotification("10.0.0.1");
        Notification posted = notifications().getNotification(1);
        // With no PREF_RINGTONE set, the bundled raw sound is used. An empty string means silence,
        // and any other value is used as the sound URI.
        assertEquals(Uri.parse("android.resource://org.bralavio.IpTrack/raw/shoot"), posted.sound);
        assertEquals("IP: 10.0.0.1", shadowOf(posted).getContentText().toString());

        prefs().edit().putString("PREF_RINGTONE", "").commit();
        service().showNotification("10.0.0.1");
        assertNull(notifications().getNotification(1).sound);
        prefs().edit().putString("PREF_RINGTONE", "content://media/internal/audio/media/7").commit();
        service().showNotification("10.0.0.1");
        assertEquals("content://media/internal/audio/media/7", notifications().getNotification(1).sound.toString());

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Notifications are cancelled first, so a size of 0 shows that nothing new was posted.
        prefs().edit().putBoolean("PREF_NOTIF", false).commit();
        service().showNotification("10.0.0.1");
        assertEquals(0, notifications().size());
    }

    @Test
    public void bootClosesTheSavedSessionAsSystemReboot() throws Exception {
        saveSession("10.9.8.7", 1000);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ServiceHost.settle();
        assertTrue(IpTrackService.booted);
        assertTrue(prefs().getBoolean("PREF_TRACKING", false));
        assertTrue(receiverEnabled(app));
        assertEquals(1, rows());
        // Boot closes the saved session under its saved IP, and currentInfo then holds the current
        // local IP.
        assertEquals("System Reboot", newest("reason"));
        assertEquals("10.9.8.7", newest("ip_address"));
        assertEquals(service().getLocalIp(), service().currentInfo.ipAddress);
    }

    @Test
    public void bootWithoutPrefBootSwitchesTrackingOff() throws Exception {
        prefs().edit().putBoolean("PREF_BOOT", false).commit();
        // With PREF_BOOT off, the boot broadcast exits with status 1 and starts no service.
        assertEquals(1, exitStatus(() -> {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            idle();
        }));
        assertFalse(prefs().getBoolean("PREF_TRACKING", true));
        assertFalse(receiverEnabled(app));
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void connectivityWhileTrackingIsOffEndsTheProcess() throws Exception {
        prefs().edit().putBoolean("PREF_TRACKING", false).commit();
        // A notification is posted first so that its removal can be seen.
        service().showNotification("10.0.0.1");
        assertEquals(1, exitStatus(() -> {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi(CONNECTED)));
            idle();
        }));
        assertEquals(0, notifications().size());
        assertFalse(receiverEnabled(app));
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void stopWritesTheOpenSessionAsApplicationClosed() throws Exception {
        service().getCurrentInfo();
        // onDestroy itself asks to exit, which is why it runs inside exitStatus.
        assertEquals(1, exitStatus(() -> service().onDestroy()));
        assertEquals("Application closed", newest("reason"));
        assertEquals(service().getLocalIp(), newest("ip_address"));
        assertFalse(lastEvent().getBoolean("DataAvailable", true));
        // The saved state is reset to placeholders: no data available and -.-.-.- as the IP.
        assertEquals("-.-.-.-", lastEvent().getString("LastIP", null));
        assertFalse(receiverEnabled(app));
    }

    @Test
    public void restoreClosesASavedSessionOnlyWhenTheIpMoved() throws Exception {
        saveSession(service().getLocalIp(), 5000);
        // Same IP as the saved one: the session resumes with its saved start time and no row is
        // written.
        assertEquals(5000, service().getCurrentInfo().startTime);
        assertEquals(0, rows());

        // Clearing currentInfo makes getCurrentInfo restore from the saved state again.
        service().currentInfo = null;
        saveSession("10.9.8.7", 5000);
        assertEquals(service().getLocalIp(), service().getCurrentInfo().ipAddress);
        // A saved session with a different IP is closed as Network Change, and the current IP
        // takes over.
        assertEquals("Network Change", newest("reason"));
        assertEquals("10.9.8.7", newest("ip_address"));
    }
}
