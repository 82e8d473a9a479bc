package org.bralavio.IpTrack;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

final class ServiceHandler extends Handler
{
	final IpTrackService service;
	
	ServiceHandler(IpTrackService service)
	{
		this.service = service;
	}
	
	public final void handleMessage(Message msg) 
	{  
		// Codes: 0 is a connectivity broadcast, 1 a local IP check, 2 a boot restore, 3 a one-time
		// start, and 4 a local and public IP check.
		if (msg.arg1 == 0)
		{
			Intent intent = (Intent) msg.obj;
			
			//get network info from the broadcast intent
			service.networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO); 
			
			if (service.networkInfo != null)
			{
				// The booted flag makes the looper thread start and the state restore happen only
				// on the first broadcast that carries network info.
				if (!IpTrackService.booted)
				{
					//start log thread (only once)
					service.startLooperThread();
					
					//refresh the details view
					service.restoreState();
					
					//set booted to true
					IpTrackService.booted = true;
				}
				
				IpTrackService.handleNetworkEvent(service, service.networkInfo);
			}
		}
		
		else if (msg.arg1 == 1)
		{
			String localIp = service.getLocalIp();
			
			if (!service.currentInfo.ipAddress.equals(localIp))
			{
				service.onNetworkChange(true);					    	
			}
		}
		
		else if (msg.arg1 == 2)
		{
			//refresh details, refresh main activity, refresh widget
			service.restoreState();
			// Unlike code 3, this always restores state and sends the broadcast, even if the
			// service has already booted.
			service.sendBootBroadcast();
			
			//set booted to true
			IpTrackService.booted = true;
		}

		else if (msg.arg1 == 3)
		{
			if (!IpTrackService.booted)
			{
				//start log thread (only once)
				service.startLooperThread();
				
				//close the session saved before the reboot
				IpTrackService.storeRebootEvent(service);
				
				//refresh details, refresh main activity, refresh widget
				service.restoreState();
				
				//set booted to true
				IpTrackService.booted = true;
			}
		}
		
		else if (msg.arg1 == 4)
		{
			String publicIp = service.fetchPublicIp();
			String localIp = service.getLocalIp();
			
			// A change of the local or the public IP closes the session.
			if (!service.currentInfo.ipAddress.equals(localIp) || !service.currentInfo.publicIp.equals(publicIp))
			{
				service.onNetworkChange(true); 
			}
		}
	}
}
