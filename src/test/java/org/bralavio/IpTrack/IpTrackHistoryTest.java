/*
 * Tests the history screen over sessions inserted straight into the table with addSession. The
 * list, row views, tap dialog, search intent, reset and refresh are checked through the adapter
 * and the shadows. The key and menu tests check which activity each screen starts next, and the
 * exit test runs through both BaseExitActivity screens with PREF_BOOT off.
 */
package org.bralavio.IpTrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class IpTrackHistoryTest extends AppCase {
    void twoSessions() {
        // The WIFI session starts at 1000000 and the MOBILE one at 2000000, so the MOBILE session
        // heads the list.
        addSession("10.0.0.1", "198.51.100.7", "WIFI", 1000000, "Network Offline");
        addSession("10.1.1.1", "203.0.113.9", "MOBILE", 2000000, "Network Change");
    }

    static ListView list(IpTrackHistory history) {
        return (ListView) history.findViewById(R.id.ipinfo_list);
    }

    static String row(IpTrackHistory history, int position, int id) {
        // Builds the row view from the adapter directly, so a row can be read without a layout
        // pass.
        View item = list(history).getAdapter().getView(position, null, list(history));
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    static IpTrackHistory search(String query) {
        // The query travels in an ACTION_SEARCH intent under SearchManager.QUERY.
        return ServiceHost.launch(IpTrackHistory.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)).get();
    }

    @Test
    public void historyListsSessionsNewestFirst() {
        twoSessions();
        IpTrackHistory history = ServiceHost.launch(IpTrackHistory.class, null).get();
        assertEquals(2, list(history).getCount());
        assertEquals("10.1.1.1", row(history, 0, R.id.rowIpAddress));
        assertEquals("203.0.113.9", row(history, 0, R.id.rowPublicIpAddress));
        assertEquals(IpTrackUtils.formatTime(2000000), row(history, 0, R.id.rowStartTime));
        assertEquals("MOBILE", row(history, 0, R.id.ipInfoType));
        assertEquals("10.0.0.1", row(history, 1, R.id.rowIpAddress));
    }

    @Test
    public void tappingASessionShowsItsDialog() {
        twoSessions();
        IpTrackHistory history = ServiceHost.launch(IpTrackHistory.class, null).get();
        // Position 1 is the older WIFI session, because the newer one takes position 0.
        shadowOf(list(history)).performItemClick(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("10.0.0.1", text(dialog, R.id.ipdetails_address));
        assertEquals("198.51.100.7", text(dialog, R.id.ipdetails_pub_address));
        assertEquals("WIFI", text(dialog, R.id.ipdetails_nettype));
        assertEquals(IpTrackUtils.formatTime(1000000), text(dialog, R.id.ipdetails_start));
        // The stop time is the start plus the 1000 ms that addSession adds.
        assertEquals(IpTrackUtils.formatTime(1001000), text(dialog, R.id.ipdetails_stop));
        assertEquals("Network Offline", text(dialog, R.id.ipdetails_reason));
    }

    @Test
    public void searchMatchesIpPublicIpAndType() {
        twoSessions();
        // "10.1." matches only the MOBILE local IP, "198.51" only the WIFI public IP and "MOBILE"
        // only the type; "10." matches both local IPs.
        assertEquals("10.1.1.1", row(search("10.1."), 0, R.id.rowIpAddress));
        assertEquals(1, list(search("10.1.")).getCount());
        assertEquals("10.0.0.1", row(search("198.51"), 0, R.id.rowIpAddress));
        assertEquals(1, list(search("198.51")).getCount());
        assertEquals("10.1.1.1", row(search("MOBILE"), 0, R.id.rowIpAddress));
        assertEquals(2, list(search("10.")).getCount());
    }

    @Test
    public void resetDeletesEverySession() {
        twoSessions();
        IpTrackHistory history = ServiceHost.launch(IpTrackHistory.class, null).get();
        // Reset must empty both the displayed list and the table.
        shadowOf(history).clickMenuItem(R.id.menu_reset);
        assertEquals(0, list(history).getCount());
        assertEquals(0, rows());
    }

    @Test
    public void refreshReloadsTheList() {
        IpTrackHistory history = ServiceHost.launch(IpTrackHistory.class, null).get();
        assertEquals(0, list(history).getCount());
        twoSessions();
        // KEYCODE_R reloads and shows a toast. The later click on the Refresh view reloads again
        // and picks up the third session.
        history.onKeyDown(KeyEvent.KEYCODE_R, null);
        assertEquals("Refreshing...", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list(history).getCount());
        addSession("10.2.2.2", "203.0.113.10", "WIFI", 3000000, "Network Change");
        click(history, "Refresh");
        assertEquals(3, list(history).getCount());
    }

    static String next(android.app.Activity activity) {
        // Takes the next started activity off the shadow's queue and returns its class name.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void detailsAndHistoryLeadBetweenTheScreens() {
        IpTrackHistory history = ServiceHost.launch(IpTrackHistory.class, null).get();
        // DPAD_LEFT from history opens details; on details, LEFT opens main and RIGHT opens
        // history.
        history.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
        assertEquals(IpTrackDetails.class.getName(), next(history));
        click(history, "Main");
        assertEquals(IpTrack.class.getName(), next(history));
        click(history, "Details");
        assertEquals(IpTrackDetails.class.getName(), next(history));

        IpTrackDetails details = ServiceHost.launch(IpTrackDetails.class, null).get();
        details.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
        assertEquals(IpTrack.class.getName(), next(details));
        details.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
        assertEquals(IpTrackHistory.class.getName(), next(details));
        // The Up arrow shows and leads to the main screen (the host does not follow navigateUpTo).
        assertTrue((details.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(IpTrack.class.getName(), details.getParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void exitDialogFollowsPrefBootOnEveryScreen() {
        prefs().edit().putBoolean("PREF_BOOT", false).commit();
        // Both screens inherit the BaseExitActivity exit menu, so the same steps run on each.
        for (BaseExitActivity screen : new BaseExitActivity[] { ServiceHost.launch(IpTrackDetails.class, null).get(),
                ServiceHost.launch(IpTrackHistory.class, null).get() }) {
            shadowOf(screen).clickMenuItem(R.id.menu_exit);
            AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(screen.getString(R.string.exit_no_boot_text),
                    ((TextView) shadowOf(exit).getView()).getText().toString());
            exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the pending main-looper work before the finish and the service stop are
            // checked.
            idle();
            assertTrue(screen.isFinishing());
            // getNextStoppedService takes one entry off the queue, so each pass through the loop
            // sees its own stop.
            assertEquals(IpTrackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        }
    }
}
