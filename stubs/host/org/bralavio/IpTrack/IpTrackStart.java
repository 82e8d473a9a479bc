/*
 * The start: launches IpTrack, the launcher activity, under Robolectric with the host's part and the
 * public-IP stand-in, waits until the service has booted and the splash has given way to the main
 * screen, and prints what the main screen shows. Run it with the README's start command.
 */
package org.bralavio.IpTrack;

import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IpTrackStart {
    @Test
    public void start() throws Exception {
        ServiceHost.newProcess();
        ServiceHost.network(ConnectivityManager.TYPE_WIFI, "WIFI", "", NetworkInfo.DetailedState.CONNECTED);
        IpTrack main = ServiceHost.launch(IpTrack.class, null).get();
        assertTrue("the main screen never showed",
                ServiceHost.waitFor(() -> IpTrackService.booted && !IpTrack.showingSplash));
        System.out.println("IpTrack main screen");
        for (int id : new int[] { R.id.current_ip, R.id.current_public_ip, R.id.current_time, R.id.current_type }) {
            System.out.println("  " + main.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) main.findViewById(id)).getText());
        }
    }
}
