package org.bralavio.IpTrack;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen for PREF_BOOT, PREF_NOTIF, PREF_PUBLIC_IP and PREF_RINGTONE.
 */
public class IpTrackPrefs extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
