package org.bralavio.IpTrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Boot receiver class
 */
public class IpTrackBootReceiver extends BroadcastReceiver {

	/**
	 * Boot receiver for starting the tracking service only if autostart boot is
	 * enabled
	 * 
	 * @param context
	 *            the application context
	 * @param intent
	 *            the intent send by the system
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("IpTrack", ":IpTrackBootReceiver called.");

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// PREF_BOOT defaults to true, so autostart applies when the setting was never saved.
		// PREF_TRACKING is committed before the receiver is toggled or the service is started.
		SharedPreferences.Editor editor = prefs.edit();

		// Disables receiver when autostart at boot is off
		if (!prefs.getBoolean("PREF_BOOT", true)) {
			Log.i("IpTrack",
					"Disabled IpTrack Receiver and asked for killing the service...");
			editor.putBoolean("PREF_TRACKING", false);
			editor.commit();
			IpTrackUtils.disableReceiver(context);
		} else {
			editor.putBoolean("PREF_TRACKING", true);

			Log.i("IpTrack", "IpTrack Receiver NOT disabled");
			editor.commit();
			IpTrackUtils.enableReceiver(context);
			Log.i("IpTrack", "Start IpTrack Background Service...");
			// start the service flagged as started at boot

			Intent trackIntent = new Intent(context, IpTrackService.class);
			// The extra marks this service start as coming from boot.
			trackIntent.putExtra("org.bralavio.iptrack.BOOT_IPTRACK_SERVICE", true);
			context.startService(trackIntent);
		}

	}

}
