/*
 * Links the history screen to the tracking service. Once bound, the service is taken from the
 * ServiceBinder and stored before loadHistory runs, so the load can use it. On disconnect the
 * reference is cleared.
 */
package org.bralavio.IpTrack;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class HistoryServiceConnection implements ServiceConnection 
{
	final IpTrackHistory history;
	
	HistoryServiceConnection(IpTrackHistory history)
	{
		this.history = history;
	}
	
	public final void onServiceConnected(ComponentName className, IBinder binder) 
	{
		history.service = ((ServiceBinder) binder).service;
		history.loadHistory();
	}
	
	public final void onServiceDisconnected(ComponentName className) 
	{
		history.service = null;
	}
}
