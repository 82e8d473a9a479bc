/*
 * Forwards any broadcast it receives to its owning IpTrack screen, which then shows its main
 * screen.
 */
package org.bralavio.IpTrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BootReceiver extends BroadcastReceiver {
	final IpTrack owner;

	BootReceiver(IpTrack ipTrack) {
		owner = ipTrack;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		owner.showMainScreen();
	}
}
