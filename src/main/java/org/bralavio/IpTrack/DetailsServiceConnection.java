/*
 * Links the details screen to the tracking service. On connect it takes the service out of the
 * ServiceBinder, stores it on the details activity and refreshes the shown info. On disconnect it
 * clears that reference.
 */
package org.bralavio.IpTrack;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class DetailsServiceConnection implements ServiceConnection 
{
	final IpTrackDetails details;
	 
	DetailsServiceConnection(IpTrackDetails details)
	{
		this.details = details;
	}
	
	public final void onServiceConnected(ComponentName className, IBinder binder) 
	{
		details.service = ((ServiceBinder) binder).service;
		//refresh Info
		details.refreshInfo();
	}
	
	public final void onServiceDisconnected(ComponentName className) 
	{
		details.service = null;
	}
}
