package org.bralavio.IpTrack;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdView;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Method;

/**
 * Main Activity of IpTrack program
 */
public class IpTrack extends BaseExitActivity {
	/**
	 * Static, so the value is shared by every instance of this activity. onCreate sets it to true
	 * and showMainScreen sets it to false. onConfigurationChanged rebuilds the main layout only
	 * while it is false.
	 */
	static boolean showingSplash = true;
	IpTrackService service;
	// Views
	private TextView ipView;
	private TextView publicIpView;
	private TextView timeView;
	TextView typeView;

	private LinearLayout phoneInfoSpace;
    TextView operatorView;
	TextView operatorTypeView;

    private LinearLayout wifiInfoSpace;
	private TextView wifiNetView;
	private TextView wifiSpeedView;
	TextView signalView;

	private AdView adView = null;
	private SharedPreferences prefs;
	private ComponentName serviceComponent;
	private boolean serviceBound = false;
	private BroadcastReceiver bootOkReceiver;
	private static String marketUrl = "market://details?id=";
	/**
	 * Connection type seen by the last refreshDisplay that had views. Listeners are added or
	 * removed only when this value changes. onStart resets it to -1.
	 */
	private int networkType;

    TelephonyManager telephonyManager;

    ConnectivityManager connectivityManager;
    private TextView debugView;
	private SignalStrengthListener phoneStateListener;
	private WifiManager wifiManager;
	private RssiReceiver rssiReceiver;
	private boolean active = true;
	private ServiceConnection serviceConnection = new TrackServiceConnection(this);

	/**
	 * Converts a GSM ASU level to dBm
	 *
	 * @param asu
	 *            the ASU level
	 * @return the signal strength in dBm
	 */
	static int asuToDbm(int asu) {
		// Each ASU step adds 2 dBm from a base of -113, so asu 10 gives -93. The 31 case equals
		// the formula, 62 - 113 = -51. Other values are not clamped.
		if (asu == 0) {
			return -113;
		}
		if (asu == 31) {
			return -51;
		}
		return asu * 2 - 113;
	}

	/**
	 * Get Cell signal strength
	 *
	 * @param signalStrength
	 *            Signal Strength Object
	 * @return the ASU level of the signal
	 */
	static int readLteSignalStrength(SignalStrength signalStrength) {
		/* Now the Lte Signal Strength */
		int lteLevel = 99;
		// If no getLteSignalStrength method exists or the call throws, the default 99 is returned.
		try {
			// We use reflection to read the Signal Strength.
			Method[] methods = SignalStrength.class.getMethods();
			for (Method mthd : methods) {
				if (mthd.getName().equals("getLteSignalStrength")) {
					// We use reflection, so there may be problems!
					lteLevel = (Integer) mthd.invoke(signalStrength);
					break;
				}
			}

		} catch (Exception e) {
		}
		return lteLevel;

	}

	/**
	 * Set Wifi signal strength
	 *
	 * @param rssiValue
	 *            key of the intent containing the signal strength. If zero,
	 *            signal strength will be obtained from Wifi Manager
	 */
	void updateWifiInfo(int rssiValue) {

		// An rssiValue of 0 means the RSSI is taken from the connection info. Any other value is
		// shown as given. If the info is null, placeholder text is shown and rssiValue is not
		// used.
		WifiInfo info = wifiManager.getConnectionInfo();
		typeView.setText("WIFI");

		// if it is zero then we need to get signal from wifi manager!
		int signalValue = rssiValue != 0 || info == null ? rssiValue : info.getRssi();

		// Just check that we have received the info
		if (info != null) {
			try {
				// remove " from ssid if present
				wifiNetView.setText(info.getSSID().replace("\"", ""));
				wifiSpeedView
						.setText(String.format("%d %s",
								info.getLinkSpeed(), "Mbps"));
				// With 101 levels, calculateSignalLevel yields 0 to 100, shown as a percent beside
				// the raw dBm. The "%%" prints a literal percent sign.
				signalView.setText(String.format(
						"%d %% ( %d dBm ) ",
						WifiManager.calculateSignalLevel(
								signalValue, 101),
						signalValue));
			} catch (ArithmeticException e) {
				// If the level calculation throws ArithmeticException, only the dBm value is
				// shown.
				signalView.setText(String.format("%d dBm", signalValue));
			} catch (Exception e) {
			}
		} else {
			wifiNetView.setText("[ - ]");
			wifiSpeedView.setText("0");
			signalView.setText("0 % ( 0 dBm )");
		}
	}

	/**
	 * Leaves the splash screen and shows the main layout
	 */
	void showMainScreen() {
		// Order matters. Clearing the flag lets configuration changes rebuild this layout. The
		// views must be looked up in the new layout before refreshDisplay can fill them.
		showingSplash = false;
		setContentView(R.layout.iptrack_main);
		initViews();
		refreshDisplay();
	}

	/**
	 * @return the name of the network operator, or "UNKNOWN" if there is no
	 *         telephony service
	 */
	String getOperatorName() {
		// Looked up on every call rather than taken from the field. It is null when there is no
		// telephony service.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null) {
			return "UNKNOWN";
		}
		return manager.getNetworkOperatorName();
	}

	/**
	 * @return the subtype name of the active network, or the "none" label if
	 *         not connected
	 */
	String getNetworkSubtypeName() {
		String noneLabel = getString(R.string.generic_type_none);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// A network that exists but is not connected is reported as none.
		if (info != null && info.isConnected()) {
			return info.getSubtypeName();
		}
		return noneLabel;
	}

	final void initViews() {
		// Set the toolbar as actionbar
		final Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);
		assert getSupportActionBar() != null;
		getSupportActionBar().setTitle(getString(R.string.app_name));
		getSupportActionBar().setSubtitle(R.string.status_bar_current_label);

		// Views are looked up again after every setContentView, because earlier references belong
		// to the replaced layout.
		ipView = (TextView) findViewById(R.id.current_ip);
		publicIpView = (TextView) findViewById(R.id.current_public_ip);
		timeView = (TextView) findViewById(R.id.current_time);
		typeView = (TextView) findViewById(R.id.current_type);
		phoneInfoSpace = (LinearLayout) findViewById(R.id.phone_info_space);
        operatorView = (TextView) findViewById(R.id.current_operator);
		operatorTypeView = (TextView) findViewById(R.id.current_operator_type);
        wifiInfoSpace = (LinearLayout) findViewById(R.id.wifi_info_space);
		wifiNetView = (TextView) findViewById(R.id.current_wifi_net);
		wifiSpeedView = (TextView) findViewById(R.id.current_wifi_speed);
		signalView = (TextView) findViewById(R.id.current_signal);
		adView = (AdView) findViewById(R.id.ad);
	}

	private void unbindIpService() {
		// Guarded because unbindService throws for a connection that is not bound. onStop and
		// onExitConfirmed can both reach this.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	final void refreshDisplay() {
        // Nothing happens until the service is connected, or while the splash is shown and ipView
        // is null. In either case networkType keeps its old value, so listeners are set up on the
        // first refresh that has views.
        if (service != null) {
            IpTrackRecord current = service.getCurrentInfo();
            if (ipView != null) {
                ipView.setText(current.ipAddress);
                publicIpView.setText(current.publicIp);
                timeView.setText(IpTrackUtils.formatTime(current.startTime));
                typeView.setText(current.networkType);

                int ntType = getNetworkType();
                if (ntType == ConnectivityManager.TYPE_MOBILE) {
                    /* Mobile Phone connection */

                    wifiInfoSpace.setVisibility(View.GONE);
                    phoneInfoSpace.setVisibility(View.VISIBLE);

                    // Synchronize change condition one out of the other...
                    if (networkType == ConnectivityManager.TYPE_WIFI
                            && rssiReceiver != null) {

                        // On a switch from Wi-Fi the RSSI receiver is unregistered and cleared, so
                        // a later switch back creates a new one.
                        unregisterReceiver(rssiReceiver);
                        rssiReceiver = null;
                    }

                    if (networkType != ConnectivityManager.TYPE_MOBILE)
                    // I have to register interest in the values
                    {
                        // Registered only on a change into mobile, so repeated refreshes on the
                        // same network do not register again.
                        telephonyManager.listen(phoneStateListener,
                                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                    }
                } else if (ntType == ConnectivityManager.TYPE_WIFI) {
                    /* Wi-Fi connection */
                    phoneInfoSpace.setVisibility(View.GONE);
                    wifiInfoSpace.setVisibility(View.VISIBLE);

                    if (networkType == ConnectivityManager.TYPE_MOBILE)
                    // if I was listening to Phone Strength then I have to
                    // unregister it
                    {
                        // Signal strength updates are stopped when leaving mobile.
                        telephonyManager.listen(phoneStateListener,
                                PhoneStateListener.LISTEN_NONE);
                    }

                    // install a new receiver at the change of the signal power
                    if (networkType != ConnectivityManager.TYPE_WIFI) {
                        // A receiver is created only on a change into Wi-Fi. While staying on
                        // Wi-Fi, the existing one is kept.
                        rssiReceiver = new RssiReceiver(this);
                        IntentFilter filter = new IntentFilter(
                                WifiManager.RSSI_CHANGED_ACTION);
                        registerReceiver(rssiReceiver, filter);
                    }

                    // Passing 0 makes updateWifiInfo read the RSSI from WifiManager.
                    updateWifiInfo(0);
                } else {
                    /* Just Native information... */
                    typeView.setText(R.string.generic_type_none);
                    // Offline, neither signal is watched: what the last connection registered is
                    // released, so the next connection registers afresh.
                    if (networkType == ConnectivityManager.TYPE_MOBILE) {
                        telephonyManager.listen(phoneStateListener,
                                PhoneStateListener.LISTEN_NONE);
                    }
                    if (rssiReceiver != null) {
                        unregisterReceiver(rssiReceiver);
                        rssiReceiver = null;
                    }
                    // Any other type, including -1 for no active network, hides both info panels.
                    phoneInfoSpace.setVisibility(View.GONE);
                    wifiInfoSpace.setVisibility(View.GONE);
                    signalView.setText(getString(R.string.generic_type_none));

                }
                // Stored after the listener changes above, because they compare against the
                // previous value.
                networkType = ntType;
                if (adView != null) {
                    IpTrackUtils.showAd(adView);
                }

            }
        }
	}

	final void requestUpdate() {
		Intent intent = new Intent(this, IpTrackService.class);
		// The extra marks this start as an update request rather than a plain start.
		intent.putExtra("org.bralavio.iptrack.UPDATE_IPTRACK_REQUEST", true);
		startService(intent);
	}

	private int getNetworkType() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// Returns -1 when there is no active network. It matches neither TYPE_MOBILE nor
		// TYPE_WIFI.
		return info != null ? info.getType() : -1;

	}

	@Override
	protected final void onExitConfirmed() {
		// Signal that we are not more makeTracking!
		IpTrackUtils.clearTrackingPreference(this);

		// Unbind before stopping. A service with a BIND_AUTO_CREATE client is not destroyed by a
		// stop request while it is still bound.
		unbindIpService();

		IpTrackUtils.stopTrackingService(this);
		finish();
	}

	/*
	 * @see Activity#onConfigurationChanged(android.content.res.Configuration )
	 * Changing the configuration make redraw the text views
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// While the splash is shown its layout is left alone. Only the main layout is rebuilt and
		// refilled.
		if (!showingSplash) {
			setContentView(R.layout.iptrack_main);
			initViews();
			refreshDisplay();
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
		// Display the first splash window
        setContentView(R.layout.iptrack_splash);
		TextView versionTextView = (TextView) findViewById(R.id.iptrack_splash_version_text);
		versionTextView.setText(getString(R.string.about_intro)
				+ "2.1-Free");
		// Reset on every creation, because the static flag can carry a value over from an earlier
		// instance.
		showingSplash = true;
		debug = new IpTrackDebug();
		debug.setup(this, debugView, "IpTrack");

		// Enables IpTrackReceiver
		getPackageManager().setComponentEnabledSetting(
				new ComponentName(getApplicationContext(),
						IpTrackReceiver.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// I must signal that the service will start now !!
		SharedPreferences.Editor editor = prefs.edit();
		// Written with commit() so the flag is stored synchronously, before onStart starts the
		// service.
		editor.putBoolean("PREF_TRACKING", true);
		editor.commit();

		IntentFilter filter = new IntentFilter("org.bralavio.iptrack.BOOT_IPTRACK_OK");

		bootOkReceiver = new BootReceiver(this);
		// Registered here and unregistered in onDestroy, so the two calls must stay paired.
		registerReceiver(bootOkReceiver, filter);

		marketUrl += getPackageName();

		// refreshDisplay and onStop use these managers, so they must be set before onStart runs.
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		phoneStateListener = new SignalStrengthListener(this);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.iptrack_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(bootOkReceiver);

		super.onDestroy();

	}

	/*
	 * Click listener for details Handle the click action for the three buttons
	 */
	public void onDetailsClick(View v) {
		IpTrackUtils.vibrate(this);
		startActivity(new Intent(this, IpTrackDetails.class));
	}

	public void onHistoryClick(View v) {
		IpTrackUtils.vibrate(this);
		startActivity(new Intent(this, IpTrackHistory.class));
	}

	public void onIpClick(View v) {
		IpTrackUtils.copyToClipboard(this,
				getString(R.string.current_ip_label), ipView.getText());
	}

	/*
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent) Dpad
	 * navigation we just do a trick we trap the event of the trackball or
	 * Dpad_right to open the details window
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_RIGHT:
                startActivity(new Intent(this, IpTrackDetails.class));
			break;
		case KeyEvent.KEYCODE_R:
			IpTrackUtils.showRefreshMessage(this);
			// Does the same as onRefreshClick without the vibration. Returning true consumes the
			// key.
			requestUpdate();
			refreshDisplay();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_refresh:
			// These handlers do not use their View argument, so null is passed.
			onRefreshClick(null);
			return true;

		case R.id.menu_exit:
			showExitDialog();
			return true;
		case R.id.action_details:
			onDetailsClick(null);
			return true;

		case R.id.action_history:
			onHistoryClick(null);
			return true;

		case R.id.menu_settings:
			startActivity(new Intent(this, IpTrackPrefs.class));
			return true;

		case R.id.menu_about:
			// Now we show an alert box with version information
			LayoutInflater factory = LayoutInflater.from(this);
			View aboutView = factory.inflate(R.layout.iptrack_about, null);
			TextView versionText = (TextView) aboutView
					.findViewById(R.id.iptrack_about_version_text);
			TextView detailsText = (TextView) aboutView
					.findViewById(R.id.iptrack_about_details_text);
			versionText.setText(getString(R.string.about_intro) + "2.1-Free");
			detailsText.setText("( Version Code: "
					+ Integer.toString(32) + " - PROD )");

			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setView(aboutView);
			// A null listener means the button only dismisses the dialog.
			alertBuilder.setPositiveButton(R.string.about_ok_label, null);
			alertBuilder.create().show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		// Stop refreshing the page
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	public void onPublicIpClick(View v) {
		IpTrackUtils.copyToClipboard(this,
				getString(R.string.current_public_ip_label),
				publicIpView.getText());
	}

	/*
	 * Our new center button
	 */
	public void onRefreshClick(View v) {
		IpTrackUtils.vibrate(this);

		IpTrackUtils.showRefreshMessage(this);
		requestUpdate(); // start the ip tracking task
		refreshDisplay();
	}

	/*
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	/*
	 * @see android.app.Activity#onStart() Starts the activity and binds to the
	 * tracking service
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Makes the next refreshDisplay treat the current connection as new, so it registers again
		// the listener that onStop removed.
		networkType = -1;

		// The service is started as well as bound, so it keeps running after onStop unbinds.
		serviceComponent = startService(new Intent(this, IpTrackService.class));
		bindService(new Intent(this, IpTrackService.class),
				serviceConnection, BIND_AUTO_CREATE);
		serviceBound = true;
	}

	/*
	 * @see android.app.Activity#onStop() Unregisters BORING listeners :)
	 */
	@Override
	protected void onStop() {
		unbindIpService();

		// The listener that the last refresh registered is removed, whatever the connection is
		// now.
		if (networkType == ConnectivityManager.TYPE_MOBILE) {
			telephonyManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_NONE);
		} else if (rssiReceiver != null) {
			unregisterReceiver(rssiReceiver);
			rssiReceiver = null;
		}
		super.onStop();
	}

}
