/*
 * Checks the debug log screen against the app's IpTrack.log file. The log view must follow the
 * file through refresh, sending must offer a chooser that wraps an ACTION_SEND carrying the log as
 * its text, and clearing must empty the view.
 */
package org.bralavio.IpTrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IpTrackDebugTest extends AppCase {
    void log(String text) throws Exception {
        // Mode 0 is MODE_PRIVATE, which replaces the file, so each call leaves only the given
        // text.
        try (OutputStream out = app.openFileOutput("IpTrack.log", 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void logIsShownRefreshedClearedAndSent() throws Exception {
        log("first line\n");
        IpTrackDebug debug = Robolectric.buildActivity(IpTrackDebug.class).setup().get();
        assertEquals("first line\n", text(debug, R.id.output_log));

        log("second line\n");
        debug.findViewById(R.id.refresh_log_button).performClick();
        assertEquals("second line\n", text(debug, R.id.output_log));

        debug.findViewById(R.id.send_log_button).performClick();
        // The started activity is the chooser; the mail intent sits inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(debug).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("second line\n", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("IpTrack 2.1-Free - Device "));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(" - Date : "));

        debug.findViewById(R.id.clear_log_button).performClick();
        assertEquals("", text(debug, R.id.output_log));
    }
}
