/*
 * Gathers connection details off the UI thread and publishes them in the shared static
 * IpTrackDetails.cachedInfo for the details screen. onPreExecute shows a progress dialog, sets
 * loading and disables the refresh item. doInBackground asks the bound service for the current
 * record and the public IP, reads Wi-Fi and DHCP data, and fills a fresh IpInfo. onPostExecute
 * redraws the views, clears loading and re-enables refresh. details.service must be bound before
 * execute is called, and params[0] is passed to the public-IP lookup.
 */
package org.bralavio.IpTrack;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import org.bralavio.IpTrack.network.ConnectivityHelper;
import org.bralavio.IpTrack.network.NetworkUtil;
import org.bralavio.IpTrack.network.WifiHelper;

final class InfoUpdateTask extends AsyncTask<String, Void, Void>
{
	final IpTrackDetails details;
	
	InfoUpdateTask(IpTrackDetails details)
	{
		this.details = details;
	}
	
	protected final Void doInBackground(String... params) 
	{
		IpTrackRecord newRecord = details.service.getCurrentInfo();
		
		// A new IpInfo replaces the cached one on each run, so any field not set below keeps
		// whatever IpInfo starts it with.
		IpTrackDetails.cachedInfo = new IpInfo();
		
		Context context = details.getApplicationContext();
		
		if (ConnectivityHelper.isWifiConnected(context))
		{
			WifiHelper.initWifiManager(context);
			
			WifiInfo wifiInfo = WifiHelper.wifiManager.getConnectionInfo();
			
			// Android reports the SSID of a connected network wrapped in double quotes, and those
			// quotes are removed here.
			IpTrackDetails.cachedInfo.wifiInfo.essid = wifiInfo.getSSID().replace("\"", "");
			IpTrackDetails.cachedInfo.wifiInfo.bssid = wifiInfo.getBSSID();
			IpTrackDetails.cachedInfo.wifiInfo.macAddress = WifiHelper.getMacAddress(wifiInfo);	
		}
		
		//Public IP info
		String publicIpString = details.service.getPublicIp(params[0], "None|None|None");
		
		// The limit of 3 splits on at most two pipes, so any further '|' stays inside the third
		// field; "a|b|c" gives [a, b, c].
		String[] publicIpInfo = publicIpString.split("\\|", 3);
		
		// With the limit the array can't hold more than three parts, so this catches shorter
		// replies: "a|b" gives 2 parts and falls back to the all-None placeholder. That keeps
		// indexes 0 to 2 below valid.
		if (publicIpInfo.length != 3)
			publicIpInfo = "None|None|None".split("\\|");

		IpTrackDetails.cachedInfo.interfaceName = IpTrackDetails.getInterfaceName(newRecord.ipAddress);
		
		IpTrackDetails.cachedInfo.ipAddress = newRecord.ipAddress;

		IpTrackDetails.cachedInfo.ipCount = details.service.countTracksByIp(newRecord.ipAddress);
		
		// The first field is shown as the proxy and is also the public-IP key for the count
		// below; the "None" placeholder is replaced for display only after that count key is
		// read from publicIpInfo.
		IpTrackDetails.cachedInfo.proxy = publicIpInfo[0]; 
		
		if (IpTrackDetails.cachedInfo.proxy.equals("None"))
			IpTrackDetails.cachedInfo.proxy = "-.-.-.-";
		
		IpTrackDetails.cachedInfo.publicIpCount = details.service.countTracksByPubIp(publicIpInfo[0]);
		
		IpTrackDetails.cachedInfo.publicIp = publicIpInfo[1];
		IpTrackDetails.cachedInfo.publicHostname = publicIpInfo[2];
		
		//Dns info
		if ((ConnectivityHelper.getNetworkType(details.getApplicationContext()) == ConnectivityManager.TYPE_WIFI)
			&& (WifiHelper.getDhcpInfo(details.getApplicationContext()) != null))
		{
			// DhcpInfo holds dns1, dns2 and gateway as ints, and NetworkUtil.intToIp converts them
			// to address strings.
			DhcpInfo info = WifiHelper.getDhcpInfo(details.getApplicationContext());
			IpTrackDetails.cachedInfo.dns1 = NetworkUtil.intToIp(info.dns1);
			IpTrackDetails.cachedInfo.dns2 = NetworkUtil.intToIp(info.dns2);
			IpTrackDetails.cachedInfo.gateway = NetworkUtil.intToIp(info.gateway);
		}
		else
		{
			// When the network isn't Wi-Fi or no DHCP info is available, the DNS servers and
			// gateway come from IpTrackDetails helpers. The gateway lookup is given the current
			// local IP.
			IpTrackDetails.cachedInfo.dns1 = IpTrackDetails.getDns1(details);
			IpTrackDetails.cachedInfo.dns2 = IpTrackDetails.getDns2(details);
			IpTrackDetails.cachedInfo.gateway = details.getGateway(details, newRecord.ipAddress);				
		}
		
		return null;
	}

	protected final void onPostExecute(Void result) 
	{
		// The views are updated from the new cachedInfo before loading is cleared and the progress
		// dialog is dismissed.
		details.updateViews();
		details.loading = false;
		details.progressDialog.dismiss();
		
		// refreshItem is null-checked because the task can run while no refresh menu item is set.
		if (details.refreshItem != null)
			details.refreshItem.setEnabled(true);
	}

	protected final void onPreExecute() 
	{
		// The indeterminate progress dialog is stored on the activity so onPostExecute can dismiss
		// it.
		details.progressDialog = ProgressDialog.show(details, "", "Updating Info...", true);
		details.loading = true;
		
		if (details.refreshItem != null)
			details.refreshItem.setEnabled(false);
	}

	protected final void onProgressUpdate(Void... params) 
	{
		
	}
}
