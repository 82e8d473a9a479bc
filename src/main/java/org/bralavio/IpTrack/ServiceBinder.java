/*
 * Binder handed to bound clients, which read the IpTrackService instance from its service field.
 */
package org.bralavio.IpTrack;

import android.os.Binder;

public final class ServiceBinder extends Binder 
{
	final IpTrackService service;
	
	public ServiceBinder(IpTrackService service)
	{
        this.service = service;
    }
}
