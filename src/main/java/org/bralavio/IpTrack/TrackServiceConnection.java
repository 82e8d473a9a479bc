/*
 * Stores the bound service in its owner on connect and clears it on disconnect. While the splash
 * is up, it moves to the main screen only once the service reports booted; otherwise it refreshes
 * the display. It always requests an update.
 */
package org.bralavio.IpTrack;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class TrackServiceConnection implements ServiceConnection {
	final IpTrack owner;
	
	TrackServiceConnection(IpTrack ipTrack)
	{
		owner = ipTrack;
	}
			
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		owner.service = ((ServiceBinder)service).service;
				
		if(!IpTrack.showingSplash)
			owner.refreshDisplay();
		else
		{
			if(owner.service.isBooted())
				owner.showMainScreen();
		}
		
		owner.requestUpdate();                                    
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		owner.service = null;
	}
}
