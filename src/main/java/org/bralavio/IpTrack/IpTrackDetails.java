/*
 * Shows details of the current network connection, such as type, interface, local and public
 * address, proxy, DNS servers, gateway and Wi-Fi identifiers, using a bound IpTrackService.
 * onStart starts and binds the service. refreshInfo runs on resume, on configuration change and on
 * refresh: it shows placeholders when there is no network, and otherwise either redraws from the
 * static cachedInfo or starts an InfoUpdateTask. The cache is reused only while its local and
 * public addresses equal the service's current record, and the refresh actions set it to null to
 * force a new lookup. DNS and gateway values come from system properties, read through getprop on
 * old releases or through reflection on newer ones.
 */
package org.bralavio.IpTrack;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.bralavio.IpTrack.network.ConnectivityHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;

public class IpTrackDetails extends BaseExitActivity {
  MenuItem refreshItem;
  private ComponentName serviceName;
  /**
   * While this is null, refreshInfo and updateViews do nothing.
   */
  IpTrackService service;
  private TextView statusView;
  private TextView currentIpView;
  private TextView publicIpView;
  private TextView publicHostnameView;
  private TextView proxyView;
  private TextView dns1View;
  private TextView dns2View;
  private TextView gatewayView;
  private TextView currentInterfaceView;
  private TextView currentTypeView;
  private TextView currentIpCountView;
  private TextView publicIpCountView;
  private TextView wifiMacView;
  private TableRow essidRow;
  private TableRow bssidRow;
  private TableRow wifiMacRow;
  private AdView adView = null;
  /**
   * Set in onStart right after bindService and cleared by unbindIfBound; unbinding a connection
   * that is not bound makes the platform throw, so unbindIfBound checks this flag first.
   */
  private boolean bound = false;
  /**
   * When set, refreshInfo starts no new lookup.
   */
  boolean loading = false;
  // Cache for details
  static IpInfo cachedInfo;
  private InfoUpdateTask lookupTask = new InfoUpdateTask(this);
  ProgressDialog progressDialog;

  // Older releases read the property through getprop, newer ones through reflection
  static String getDns1(Context context) {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
        ? execRuntimeCmd("/system/bin/getprop", "net.dns1")
        : getSystemProperty(context, "net.dns1");
  }

  /**
   * Loads the hidden android.os.SystemProperties class by name and calls its static get(String)
   * through reflection; the class object passed to invoke is ignored for a static method. Any
   * failure, such as the class or method not being found, yields an empty string.
   */
  private static String getSystemProperty(Context context, String propName) {
    String ret = "";
    try {
      Class SystemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");
      Method get = SystemProperties.getMethod("get", new Class[]{ String.class });
      Object[] sysArgs = new Object[]{ propName };

      ret = (String) get.invoke(SystemProperties, sysArgs);
    }
    catch (Exception e) {
      ret = "";
    }
    return ret;
  }

  /**
   * Runs cmd with args joined by one space and returns the command's standard output, trimmed so
   * the trailing newline is dropped. On an I/O error or an interruption the result is "None",
   * unlike the empty string getSystemProperty returns on failure.
   */
  private static String execRuntimeCmd(String cmd, String args) {
    String ret = "None";
    try {
      Process p = Runtime.getRuntime().exec(cmd + " " + args);
      BufferedReader inreader = new BufferedReader(new InputStreamReader(
          p.getInputStream()), 1024);
      int read = 0;
      char[] buffer = new char[4096];
      StringBuffer output = new StringBuffer();
      // read returns -1 at end of stream, which ends the loop; each pass appends up to 4096 chars.
      while ((read = inreader.read(buffer)) > 0) {
        output.append(buffer, 0, read);
      }
      inreader.close();

      // The output is drained before waiting, so a process that fills its output pipe cannot stall
      // while nothing reads it.
      p.waitFor();
      ret = output.toString().trim();
    }
    catch (IOException e) {
      // keep the default value
    }
    catch (InterruptedException e) {
      // keep the default value
    }
    return ret;
  }

  // The gateway property name depends on the network type and the interface
  String getGateway(Context context, String hostName) {
    String propName;
    // Needs service to be non-null. Mobile links use net.<iface>.gw and others
    // dhcp.<iface>.gateway; for example interface rmnet0 on mobile gives net.rmnet0.gw, and wlan0
    // on Wi-Fi gives dhcp.wlan0.gateway. If no interface is found, the name part is NONE.
    if (service.getNetworkType().equals("MOBILE")) {
      propName = "net." + getInterfaceName(hostName) + ".gw";
    }
    else {
      propName = "dhcp." + getInterfaceName(hostName) + ".gateway";
    }
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
        ? execRuntimeCmd("/system/bin/getprop", propName)
        : getSystemProperty(context, propName);
  }

  private ServiceConnection serviceConnection = new DetailsServiceConnection(this);

  /**
   * Shows or hides the three Wi-Fi-only rows together, taking View.VISIBLE or View.GONE.
   */
  private void setRowVisibility(int visibility) {
    essidRow.setVisibility(visibility);
    bssidRow.setVisibility(visibility);
    wifiMacRow.setVisibility(visibility);
  }

  static String getDns2(Context context) {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
        ? execRuntimeCmd("/system/bin/getprop", "net.dns2")
        : getSystemProperty(context, "net.dns2");
  }

  /**
   * Resolves hostName to an address and returns the name of the local interface that carries it.
   * getByInetAddress returns null when no interface has the address; that ends in the catch block,
   * as a failed resolution does, and yields NONE.
   */
  static String getInterfaceName(String hostName) {
    String iface = "NONE";

    try {
      NetworkInterface nwif = NetworkInterface.getByInetAddress(InetAddress.getByName(hostName));
      iface = nwif.getName();
    }
    catch (Exception e) {
      // keep the default value
    }
    return iface;
  }

  /**
   * Must run after each setContentView, since view references taken earlier belong to the
   * discarded layout.
   */
  private void initViews() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
    setSupportActionBar(toolbar);

    assert getSupportActionBar() != null;
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle(getString(R.string.app_name));
    getSupportActionBar().setSubtitle(R.string.status_bar_details_label);
    currentTypeView = (TextView) findViewById(R.id.current_type);
    currentInterfaceView = (TextView) findViewById(R.id.current_interface);
    currentIpView = (TextView) findViewById(R.id.current_ip);
    currentIpCountView = (TextView) findViewById(R.id.current_ip_count);
    publicIpView = (TextView) findViewById(R.id.current_public_ip);
    publicIpCountView = (TextView) findViewById(R.id.current_public_ip_count);
    publicHostnameView = (TextView) findViewById(R.id.current_public_ip_hostname);
    proxyView = (TextView) findViewById(R.id.current_proxy);
    dns1View = (TextView) findViewById(R.id.current_dns_1);
    dns2View = (TextView) findViewById(R.id.current_dns_2);
    gatewayView = (TextView) findViewById(R.id.current_gateway);
    essidRow = (TableRow) findViewById(R.id.ipdetails_essid_row);
    bssidRow = (TableRow) findViewById(R.id.ipdetails_bssid_row);
    wifiMacRow = (TableRow) findViewById(R.id.ipdetails_wifimac_row);
    wifiMacView = (TextView) findViewById(R.id.ipdetails_wifimac);

    adView = (AdView) findViewById(R.id.ad);
  }

  private void unbindIfBound() {
    if (bound) {
      unbindService(serviceConnection);
      bound = false;
    }
  }

  /**
   * Refresh IP address in the UI
   */
  final void refreshInfo() {
    if (service != null) {
      // With no network, every value shows the placeholder -.-.-.-, the counts are looked up for
      // that same placeholder, and the Wi-Fi rows are hidden.
      if (service.getNetworkType().equals("NONE")) {
        currentTypeView.setText("NONE");
        currentInterfaceView.setText("NONE");
        currentIpView.setText("-.-.-.-");
        currentIpCountView.setText(service.countTracksByIp("-.-.-.-"));
        publicIpView.setText("-.-.-.-");
        publicIpCountView.setText(service.countTracksByPubIp("-.-.-.-"));
        publicHostnameView.setText("-.-.-.-");
        proxyView.setText("-.-.-.-");
        dns1View.setText("-.-.-.-");
        dns2View.setText("-.-.-.-");
        gatewayView.setText("-.-.-.-");
        setRowVisibility(View.GONE);
      }
      else {
        IpTrackRecord currentInfo = service.getCurrentInfo();
        if (cachedInfo == null || !cachedInfo.ipAddress.equals(currentInfo.ipAddress)
            || !cachedInfo.publicIp.equals(currentInfo.publicIp)) {
          // The check of loading and the start of the task both happen while this activity's
          // monitor is held.
          synchronized (this) {
            if (loading)
              return;
            lookupTask = new InfoUpdateTask(this);
            lookupTask.execute("http://service.iptrack.example/cgi-bin/yourip-ng", null, null);
          }
        }
        else {
          updateViews();
        }
        // New ad request
        if (adView != null) {
          IpTrackUtils.showAd(adView);
        }
      }
    }
  }

  /**
   * Update UI with details
   */
  final void updateViews() {
    // Requires cachedInfo to be set, since its fields are read without a null check.
    if (service != null) {
      // Mobile links are shown with the subtype name in brackets, such as MOBILE [LTE].
      if (service.getNetworkType().equals("MOBILE")) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
            .getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // The link may have dropped since getNetworkType read it; the subtype is then none.
        currentTypeView.setText("MOBILE [" + (networkInfo != null ? networkInfo.getSubtypeName()
            : getString(R.string.generic_type_none)) + "]");
      }
      else {
        currentTypeView.setText(service.getNetworkType());
      }
      currentInterfaceView.setText(cachedInfo.interfaceName);
      currentIpView.setText(cachedInfo.ipAddress);
      currentIpCountView.setText(cachedInfo.ipCount);
      publicIpView.setText(cachedInfo.publicIp);
      publicIpCountView.setText(cachedInfo.publicIpCount);
      publicHostnameView.setText(cachedInfo.publicHostname);
      proxyView.setText(cachedInfo.proxy);
      dns1View.setText(cachedInfo.dns1);
      dns2View.setText(cachedInfo.dns2);
      gatewayView.setText(cachedInfo.gateway);
      // cachedInfo.wifiInfo is read only while Wi-Fi is connected; otherwise the Wi-Fi rows are
      // hidden.
      if (ConnectivityHelper.isWifiConnected(getApplicationContext())) {
        setRowVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.ipdetails_essid)).setText(cachedInfo.wifiInfo.essid);
        ((TextView) findViewById(R.id.ipdetails_bssid)).setText(cachedInfo.wifiInfo.bssid);
        wifiMacView.setText(cachedInfo.wifiInfo.macAddress);
      }
      else {
        setRowVisibility(View.GONE);
      }
    }
  }

  @Override
  protected final void onExitConfirmed() {
    IpTrackUtils.clearTrackingPreference(this);
    unbindIfBound();
    IpTrackUtils.stopTrackingService(this);
    finish();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    setContentView(R.layout.iptrack_details);
    initViews();
    refreshInfo();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.iptrack_details);
    initViews();

    debug = new IpTrackDebug();
    debug.setup(this, statusView, "IpTrackDetails");

    lookupTask = new InfoUpdateTask(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.iptrack_details_menu, menu);

    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean consumed = true;
    switch (keyCode) {
      // Left opens the main screen with clear-top, reusing an existing instance; right opens the
      // history. R clears the cache so refreshInfo starts a new lookup, as the refresh button does
      // but without vibrating. Other keys go to the superclass.
      case KeyEvent.KEYCODE_DPAD_LEFT:
        Intent trackIntent = new Intent(this, IpTrack.class);
        trackIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(trackIntent);
        break;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        startActivity(new Intent(this, IpTrackHistory.class));
        break;
      case KeyEvent.KEYCODE_R:
        cachedInfo = null;
        refreshInfo();
        break;
      default:
        consumed = super.onKeyDown(keyCode, event);
    }
    return consumed;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = true;
    switch (item.getItemId()) {
      case R.id.action_refresh:
        // The selected item is kept in refreshItem, and onRefreshClick gets a null view because it
        // ignores its argument.
        refreshItem = item;
        onRefreshClick(null);
        break;
      case R.id.menu_exit:
        showExitDialog();
        break;
      default:
        consumed = super.onOptionsItemSelected(item);
    }
    return consumed;
  }

  @Override
  protected void onPause() {
    // Ads
    if (adView != null) {
      adView.pause();
    }
    super.onPause();
  }

  /**
   * Copies the shown hostname text to the clipboard under the label string; the clicked view is
   * not used.
   */
  public void onPublicIpHostnameClick(View target) {
    IpTrackUtils.copyToClipboard(this, getString(R.string.ipdetails_public_ip_hostname_label),
        publicHostnameView.getText());
  }

  /**
   * Drops the shared cache before refreshing, so a new lookup starts unless loading is set or the
   * service is unbound.
   */
  public void onRefreshClick(View target) {
    IpTrackUtils.vibrate(this);
    cachedInfo = null;
    refreshInfo();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Redraws on every return to the foreground; before the service is bound this does nothing.
    refreshInfo();
    if (adView != null) {
      adView.resume();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Starting the service as well as binding it keeps it running after onStop unbinds.
    serviceName = startService(new Intent(this, IpTrackService.class));
    bindService(new Intent(this, IpTrackService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    bound = true;
  }

  @Override
  public void onStop() {
    unbindIfBound();
    super.onStop();
  }

  /**
   * Copies the Wi-Fi MAC text to the clipboard; the view argument is unused.
   */
  public void onWifiMacClick(View target) {
    IpTrackUtils.copyToClipboard(this, getString(R.string.ipdetails_wifimac_label),
        wifiMacView.getText());
  }
}
