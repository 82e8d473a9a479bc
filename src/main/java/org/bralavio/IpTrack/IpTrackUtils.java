/*
 * Static helpers shared by the screens and the service. They cover preference reads and writes,
 * enabling or disabling the IpTrackReceiver component, stopping IpTrackService, ad loading, time
 * formatting, vibration, and clipboard copy with a toast. The Vibrator is fetched lazily and
 * cached in a static field for later calls.
 */
package org.bralavio.IpTrack;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class IpTrackUtils 
{
	private static Vibrator vibrator;
	private static ClipboardManager clipboard;

    public static final String[] searchKeywords = new String[]{"internet", "mobile", "android","free","connection", "ip address"};
    /**
     * Raw Set built from the six entries of searchKeywords, giving membership lookup over the same
     * words.
     */
    public static final Set keywordSet = new HashSet(Arrays.asList(searchKeywords));
	
	static 
	{
		vibrator = null;
		clipboard = null;
	}

	/**
	 * Writes PREF_TRACKING as false to the default shared preferences. commit writes
	 * synchronously, so the value is stored by the time this returns.
	 */
	public static void clearTrackingPreference(Context context) 
	{		
	    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
	    
	    editor.putBoolean("PREF_TRACKING", false);
	    
	    editor.commit();
	}
	
	/**
	 * Enables and shows the AdView, then requests a plain ad with no extra targeting.
	 */
	public static void showAd(AdView adView) 
	{
		adView.setEnabled(true);
		adView.setVisibility(View.VISIBLE);
		
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
	    
	    adView.loadAd(adRequestBuilder.build());
	}
	
    /**
     * Counts boot tracking as enabled when PREF_BOOT has never been saved, because the default
     * here is true.
     */
    public static boolean isBootTrackingEnabled(Context context) 
    {  	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	
    	return prefs.getBoolean("PREF_BOOT", true);
    }
    
	/**
	 * DONT_KILL_APP keeps the process alive while the receiver's enabled state changes.
	 */
	public static void enableReceiver(Context context) 
	{
		PackageManager pm = context.getPackageManager();
		ComponentName cn = new ComponentName(context, IpTrackReceiver.class);
		pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		
		Log.i("IpTrack","IpTrackReceiver enabled.");
	}

	/**
	 * Disables the receiver with flags 0, which lets the system kill the app, then ends the
	 * process with System.exit(1). Code placed after a call to this method does not run.
	 */
	public static void disableReceiver(Context context) 
	{
		//kill app
		PackageManager pm = context.getPackageManager();
		ComponentName cn = new ComponentName(context, IpTrackReceiver.class);
		pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		
		Log.i("IpTrack","IpTrackReceiver disabled.");
	

        System.exit(1);
	}

	public static void showRefreshMessage(Context context) 
	{
		Toast.makeText(context, "Refreshing...", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Formats an epoch-millisecond time in the default locale, using a short date and a medium
	 * time that includes seconds.
	 */
	public static String formatTime(long startTime) 
	{
		Date startDate = new Date(startTime);
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(startDate);
	}

	/**
	 * Vibrates for 50 ms. The first call's context supplies the cached Vibrator that every later
	 * call reuses.
	 */
	public static void vibrate(Context context) 
	{
		if (vibrator == null)
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		
		vibrator.vibrate(50);
	}
	
	/**
	 * stopService returns false when the service was not running, and that result is logged.
	 */
	public static void stopTrackingService(Context context) 
	{
		//disable tracking service
		Intent service = new Intent(context, IpTrackService.class);
		boolean status = context.stopService(service);
		 
		if (!status)
			Log.i("IpTrack", "Error in stopping the service:status="+status);
	}
	
	/**
	 * From API 11 on, the content ClipboardManager stores a labelled ClipData. Older versions use
	 * the text ClipboardManager, which takes no label. Both paths end with a toast naming the
	 * copied value.
	 */
	@SuppressWarnings("deprecation")
	public static void copyToClipboard(Context context, String label, CharSequence value) 
	{	
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(label, value);
			clipboard.setPrimaryClip(clip);
		}

		else
		{
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
			clipboard.setText(value);
		}
		
		Toast.makeText(context, value + " copied", Toast.LENGTH_SHORT).show();
	}
}
