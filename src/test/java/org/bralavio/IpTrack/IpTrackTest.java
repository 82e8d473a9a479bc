/*
 * Robolectric tests of the IpTrack main activity: the splash and version, which network panel
 * shows for Wi-Fi, mobile or no network, the signal texts, a refresh that closes a session, signal
 * listeners across network changes and stop/restart, the clipboard, menus, the exit dialog and
 * navigation. The two builders make a fake signal and reach the listener the activity registered,
 * so tests can push signal changes without a radio. rssiReceivers and phoneListened check what is
 * still registered. Work that runs on the service's looper thread is awaited through
 * ServiceHost.settle or waitFor before anything is asserted.
 */
package org.bralavio.IpTrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.PreferenceActivity;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class IpTrackTest extends AppCase {
    /** A GSM (or, when gsm is false, CDMA) signal of the given levels. */
    static SignalStrength signal(boolean gsm, int asu, int lteAsu) {
        // Only three getters are overridden; every other reading keeps the SignalStrength
        // defaults. The asu values pass through unchanged, so a test can send 99 to reach the
        // unknown case.
        return new SignalStrength() {
            @Override
            public boolean isGsm() {
                return gsm;
            }

            @Override
            public int getGsmSignalStrength() {
                return asu;
            }

            @Override
            public int getLteSignalStrength() {
                return lteAsu;
            }
        };
    }

    static android.telephony.PhoneStateListener phoneListener(Context context) {
        // Returns the listener the activity last registered with the shadow TelephonyManager;
        // calling it directly stands in for the radio reporting a change.
        return shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getListener();
    }

    @Test
    public void startShowsTheSplashThenTheCurrentWifiSession() throws Exception {
        // The splash is only created, not started, which is enough to read the version text from
        // its layout.
        IpTrack splash = Robolectric.buildActivity(IpTrack.class).create().get();
        assertTrue(text(splash, R.id.iptrack_splash_version_text).endsWith("2.1-Free"));

        IpTrack main = startMain();
        assertTrue(IpTrackService.booted);
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "org.bralavio.iptrack.BOOT_IPTRACK_OK".equals(i.getAction())));
        assertEquals(service().getLocalIp(), text(main, R.id.current_ip));
        assertEquals("127.0.0.1", text(main, R.id.current_public_ip));
        assertEquals(IpTrackUtils.formatTime(service().currentInfo.startTime), text(main, R.id.current_time));
        assertEquals("WIFI", text(main, R.id.current_type));
        assertEquals(View.VISIBLE, main.findViewById(R.id.wifi_info_space).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.phone_info_space).getVisibility());
        assertTrue(text(main, R.id.current_signal).contains("dBm"));
        // Exactly one RssiReceiver: a second registration would make this 2.
        assertEquals(1, rssiReceivers());
        // The update request of the bind finds nothing changed, so no session is closed.
        assertEquals(0, rows());
    }

    @Test
    public void mobileShowsThePhonePanelAndOfflineNeither() throws Exception {
        mobile(CONNECTED);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperatorName("Operator");
        IpTrack main = startMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.phone_info_space).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.wifi_info_space).getVisibility());
        assertTrue(shadowOf(telephony).getListener() instanceof SignalStrengthListener);

        // Type -1 with DISCONNECTED leaves no active network; refreshDisplay must be called to
        // re-read it.
        ServiceHost.network(-1, "NONE", "", DISCONNECTED);
        main.refreshDisplay();
        assertEquals("NONE", text(main, R.id.current_type));
        assertEquals(View.GONE, main.findViewById(R.id.phone_info_space).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.wifi_info_space).getVisibility());
    }

    @Test
    public void refreshClosesTheSessionWhenThePublicIpChanged() throws Exception {
        IpTrack main = startMain();
        service().currentInfo.publicIp = "198.51.100.20";
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        assertEquals("Refreshing...", ShadowToast.getTextOfLatestToast());
        android.app.NotificationManager notifications = (android.app.NotificationManager) app
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The refresh runs on the service's looper thread; the single notification marks that it
        // has finished, waiting at most 20 seconds.
        assertTrue(ServiceHost.waitFor(() -> shadowOf(notifications).size() == 1));
        assertEquals(1, rows());
        assertEquals("Network Change", newest("reason"));
        assertEquals("198.51.100.20", newest("ip_pub_address"));
        assertEquals("127.0.0.1", service().currentInfo.publicIp);

        // Key R asks again; nothing has changed since.
        main.onKeyDown(KeyEvent.KEYCODE_R, null);
        // settle lets the service's looper drain, so a second row would already have been written
        // if the request had closed another session.
        ServiceHost.settle();
        assertEquals(1, rows());
    }

    long rssiReceivers() {
        // Counts receivers by type whatever their filter, so a duplicate registration shows up as
        // 2.
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof RssiReceiver).count();
    }

    boolean phoneListened() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE means no events are asked for; any other flag means a phone listener is
        // still active.
        return shadowOf(telephony).getEventFlags() != android.telephony.PhoneStateListener.LISTEN_NONE;
    }

    @Test
    public void signalListenersAreReleasedWhenTheirNetworkGoesOrTheScreenStops() throws Exception {
        mobile(CONNECTED);
        // Launched through ServiceHost rather than startMain so the controller is kept for the
        // later lifecycle calls.
        ActivityController<IpTrack> controller = ServiceHost.launch(IpTrack.class, null);
        ServiceHost.waitFor(() -> !IpTrack.showingSplash);
        ServiceHost.settle();
        IpTrack main = controller.get();
        assertTrue(phoneListened());
        ServiceHost.network(-1, "NONE", "", DISCONNECTED);
        main.refreshDisplay();
        assertFalse(phoneListened());

        // Wi-Fi, then none, then Wi-Fi again shows the receiver is removed and registered afresh,
        // not stacked.
        wifi(CONNECTED);
        main.refreshDisplay();
        ServiceHost.network(-1, "NONE", "", DISCONNECTED);
        main.refreshDisplay();
        assertEquals(0, rssiReceivers());
        wifi(CONNECTED);
        main.refreshDisplay();
        assertEquals(1, rssiReceivers());

        // The network changes while the screen shows, then the screen stops before a refresh.
        mobile(CONNECTED);
        // No refresh has seen the switch to mobile, yet stopping must still remove the Wi-Fi
        // receiver.
        controller.pause().stop();
        assertEquals(0, rssiReceivers());
        // On restart the listener is chosen from the network current at that moment, here mobile.
        controller.restart();
        ServiceHost.settle();
        assertTrue(phoneListened());
        wifi(CONNECTED);
        // Wi-Fi came up without a refresh; stopping must still release the phone listener.
        controller.stop();
        assertFalse(phoneListened());
    }

    @Test
    public void signalUpdatesReachTheMainScreen() throws Exception {
        IpTrack main = startMain();
        // "newRssi" is the extra the receiver reads; idle runs the main looper so the broadcast is
        // delivered.
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra("newRssi", -60));
        idle();
        assertTrue(text(main, R.id.current_signal).endsWith("( -60 dBm ) "));

        mobile(CONNECTED);
        main.refreshDisplay();
        // GSM asu 10 gives -113 + 2·10 = -93 dBm.
        phoneListener(app).onSignalStrengthsChanged(signal(true, 10, 0));
        assertEquals("10 asu ( -93 dBm )", text(main, R.id.current_signal));
        assertEquals("MOBILE", text(main, R.id.current_type));
    }

    @Test
    public void signalTextsForLteUnknownAndNonGsm() throws Exception {
        mobile(CONNECTED);
        IpTrack main = startMain();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Type 13 is TelephonyManager's LTE, so the LTE asu is shown instead: 20 gives -113 + 40 =
        // -73 dBm.
        shadowOf(telephony).setNetworkType(13);
        phoneListener(app).onSignalStrengthsChanged(signal(true, 10, 20));
        assertEquals("20 asu ( -73 dBm )", text(main, R.id.current_signal));
        // An asu of 99 is shown as "Unknown" rather than converted.
        phoneListener(app).onSignalStrengthsChanged(signal(true, 10, 99));
        assertEquals("Unknown", text(main, R.id.current_signal));
        // A non-GSM signal shows "Not Supported" whatever its levels.
        phoneListener(app).onSignalStrengthsChanged(signal(false, 10, 20));
        assertEquals("Not Supported", text(main, R.id.current_signal));
    }

    @Test
    public void asuToDbm() {
        // Three points on the line -113 + 2·asu: 0 → -113, 10 → -93, 31 → -51.
        assertEquals(-113, IpTrack.asuToDbm(0));
        assertEquals(-93, IpTrack.asuToDbm(10));
        assertEquals(-51, IpTrack.asuToDbm(31));
    }

    @Test
    public void ipAndPublicIpAreCopied() throws Exception {
        IpTrack main = startMain();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Clicking the IP text copies it to the clipboard and confirms with the toast "<ip>
        // copied".
        main.findViewById(R.id.current_ip).performClick();
        assertEquals(service().getLocalIp(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(service().getLocalIp() + " copied", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.current_public_ip).performClick();
        assertEquals("127.0.0.1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        IpTrack main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_about);
        AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Version 2.1-Free", text(about, R.id.iptrack_about_version_text));
        assertEquals("( Version Code: 32 - PROD )", text(about, R.id.iptrack_about_details_text));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsShowTheFourPreferences() throws Exception {
        IpTrack main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(IpTrackPrefs.class.getName(), settings.getComponent().getClassName());
        // setup() runs the full lifecycle so the preferences are inflated before they are looked
        // up.
        PreferenceActivity prefsScreen = Robolectric.buildActivity(IpTrackPrefs.class, settings).setup().get();
        for (String key : new String[] { "PREF_BOOT", "PREF_NOTIF", "PREF_PUBLIC_IP", "PREF_RINGTONE" })
            assertNotNull(key, prefsScreen.findPreference(key));
        // PREF_TRACKING is not on the screen; the exit dialog writes it.
        assertNull(prefsScreen.findPreference("PREF_TRACKING"));
    }

    @Test
    public void exitYesStopsTrackingAndNoStays() throws Exception {
        IpTrack main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_exit);
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.exit_boot_text),
                ((android.widget.TextView) shadowOf(exit).getView()).getText().toString());
        // No dismisses the dialog and leaves the activity running.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(exit.isShowing());
        assertFalse(main.isFinishing());

        shadowOf(main).clickMenuItem(R.id.menu_exit);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefs().getBoolean("PREF_TRACKING", true));
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
        assertEquals(IpTrackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void navigationLeadsToDetailsAndHistory() throws Exception {
        IpTrack main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_details);
        assertEquals(IpTrackDetails.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_history);
        assertEquals(IpTrackHistory.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Buttons are found by their text, so these run the same navigation as the menu items.
        click(main, "Details");
        assertEquals(IpTrackDetails.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(main, "History");
        assertEquals(IpTrackHistory.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // DPAD_RIGHT opens the Details screen, the same one the menu item opens.
        main.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
        assertEquals(IpTrackDetails.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
