/*
 * Runs the service's background message loop. While IpTrackService.running is true it prepares a
 * Looper on this thread, stores it and a new ServiceHandler on the service, and blocks in
 * Looper.loop. Any Throwable prints a stack trace and ends the thread.
 */
package org.bralavio.IpTrack;

import android.os.Looper;

final class LooperRunnable implements Runnable
{
	final IpTrackService service;
	
	LooperRunnable(IpTrackService service)
	{
		this.service = service;
	}
	
	public final void run()
	{
		while (IpTrackService.running)
		{
			try
			{			
				Looper.prepare();
				
				service.looper = Looper.myLooper();
				service.handler = new ServiceHandler(service);
				
				Looper.loop();
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				return;
			}
		}		
	}
}
