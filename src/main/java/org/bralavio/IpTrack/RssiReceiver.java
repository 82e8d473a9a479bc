/*
 * Passes the Wi-Fi signal value from a received broadcast's newRssi extra to its owner, using 0
 * when the extra is absent.
 */
package org.bralavio.IpTrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class RssiReceiver extends BroadcastReceiver {
	final IpTrack owner;

	RssiReceiver(IpTrack ipTrack) {
		owner = ipTrack;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
	    int signal = intent.getIntExtra("newRssi", 0);

		owner.updateWifiInfo(signal);
	}
}
