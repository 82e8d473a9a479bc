/*
 * Lists the stored address history from the ipinfos table of the service's database, newest first,
 * and shows one record in a dialog. onStart starts and binds IpTrackService, and loadHistory needs
 * that service. It queries either every row or, when the activity was launched by a search intent,
 * the rows whose local address, public address or network type contains the query. The dialog
 * reads the row whose _id is recordId each time it is shown. A menu action drops and recreates the
 * table, then reloads the list.
 */
package org.bralavio.IpTrack;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

public class IpTrackHistory extends BaseExitActivity {
  private ComponentName serviceName;
  IpTrackService service;
  private ListView listView;
  private TextView addressView;
  private TextView pubAddressView;
  private TextView netTypeView;
  private TextView startView;
  private TextView stopView;
  private TextView reasonView;
  /**
   * Row key for the details dialog; onPrepareDialog looks up the ipinfos row with this _id.
   */
  long recordId = 0;
  private SimpleCursorAdapter cursorAdapter;
  private boolean bound = false;
  private AdView adView = null;
  // Search
  private boolean searchMode = false;
  private String query;

  private ServiceConnection serviceConnection = new HistoryServiceConnection(this);

  private void unbindIfBound() {
    if (bound) {
      unbindService(serviceConnection);
      bound = false;
    }
  }

  @Override
  protected final void onExitConfirmed() {
    IpTrackUtils.clearTrackingPreference(this);
    unbindIfBound();
    IpTrackUtils.stopTrackingService(this);
    finish();
  }

  /**
   * Show the last records in the history UI.
   */
  public final void loadHistory() {
    // Without a bound service the list is left as it is.
    if (service != null) {
      Cursor cursor = null;
      if (searchMode) {
        String pattern = "%" + query + "%";
        cursor = service.dbAdapter.database.query("ipinfos",
            new String[]{ "_id", "ip_address", "ip_pub_address", "network_type", "start_time" },
            "ip_address LIKE ? OR ip_pub_address LIKE ? OR network_type LIKE ?",
            new String[]{ pattern, pattern, pattern }, null, null, "_id DESC");
      }
      else {
        // Every non-search load clears the status notification; the service goes on tracking and
        // posts it again at the next change.
        service.stopTracking();
        cursor = service.dbAdapter.database.query("ipinfos",
            new String[]{ "_id", "ip_address", "ip_pub_address", "network_type", "start_time" },
            null, null, null, null, "_id DESC");
      }
      // Hands the cursor to the activity, so the cursor's lifecycle follows the activity's.
      startManagingCursor(cursor);
      // from and to pair by position: ip_address fills rowIpAddress, ip_pub_address
      // rowPublicIpAddress, start_time rowStartTime and network_type ipInfoType. The _id column
      // stays in the projection because the adapter requires it.
      String[] from = new String[]{ "ip_address", "ip_pub_address", "start_time", "network_type" };
      int[] to = new int[]{ R.id.rowIpAddress, R.id.rowPublicIpAddress, R.id.rowStartTime,
          R.id.ipInfoType };
      cursorAdapter = new SimpleCursorAdapter(this, R.layout.ipinfo_item, cursor, from, to);
      cursorAdapter.setViewBinder(new TimeViewBinder(this));
      listView.setAdapter(cursorAdapter);
      // New ad request
      if (adView != null) {
        IpTrackUtils.showAd(adView);
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Only reruns the query; the layout is not inflated again.
    loadHistory();
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.iptrack_history);

    Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
    setSupportActionBar(toolbar);

    assert getSupportActionBar() != null;
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle(getString(R.string.app_name));
    getSupportActionBar().setSubtitle(R.string.status_bar_history_label);

    listView = (ListView) findViewById(R.id.ipinfo_list);
    adView = (AdView) findViewById(R.id.ad);
    debug = new IpTrackDebug();
    debug.setup(this, null, "IpTrackHistory");
    listView.setOnItemClickListener(new HistoryItemClickListener(this));

    // Search stuff
    Intent intent = getIntent();
    // Search mode is decided once here: a search intent takes the query from SearchManager.QUERY,
    // and any other launch lists every record.
    if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
      query = intent.getStringExtra(SearchManager.QUERY);
      searchMode = true;
    }
    else {
      searchMode = false;
    }
  }

  @Override
  public Dialog onCreateDialog(int id) {
    // Under the managed dialog API this runs once per dialog id; the text view references kept
    // here are filled by onPrepareDialog before each showing.
    LayoutInflater inflater = LayoutInflater.from(this);
    View layout = inflater.inflate(R.layout.ipinfo_details, (ViewGroup) findViewById(R.id.ipinfo_details_id));
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    addressView = (TextView) layout.findViewById(R.id.ipdetails_address);
    pubAddressView = (TextView) layout.findViewById(R.id.ipdetails_pub_address);
    netTypeView = (TextView) layout.findViewById(R.id.ipdetails_nettype);
    startView = (TextView) layout.findViewById(R.id.ipdetails_start);
    stopView = (TextView) layout.findViewById(R.id.ipdetails_stop);
    reasonView = (TextView) layout.findViewById(R.id.ipdetails_reason);
    builder.setView(layout);
    builder.setPositiveButton("Ok", new DismissClickListener(this));

    return builder.create();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.iptrack_history_menu, menu);
    return true;
  }

  public void onDetailsClick(View target) {
    IpTrackUtils.vibrate(this);
    Intent intent = new Intent(this, IpTrackDetails.class);
    startActivity(intent);
  }

  public void onHistoryClick(View target) {
    // Already on the history screen, so the click only vibrates.
    IpTrackUtils.vibrate(this);

  }

  public void onIpTrackClick(View target) {
    IpTrackUtils.vibrate(this);
    Intent intent = new Intent(this, IpTrack.class);
    // Clear-top brings back an existing main screen instead of stacking a new one.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean consumed = true;
    switch (keyCode) {
      // Left opens the details screen and R shows the refresh message and reloads; this screen has
      // no right-hand move.
      case KeyEvent.KEYCODE_DPAD_LEFT:
        startActivity(new Intent(this, IpTrackDetails.class));
        break;
      case KeyEvent.KEYCODE_R:
        IpTrackUtils.showRefreshMessage(this);
        loadHistory();
        break;
      default:
        consumed = super.onKeyDown(keyCode, event);
    }
    return consumed;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = true;
    IpInfoDbAdapter dbAdapter;
    switch (item.getItemId()) {
      case R.id.menu_exit:
        showExitDialog();
        break;
      case R.id.menu_search:
        onSearchRequested();
        break;
      case R.id.menu_reset:
        // Until the service is bound there is no database to reset, and nothing is done.
        if (service == null)
          break;
        dbAdapter = service.dbAdapter;
        // This drops and recreates the history table, deleting every record.
        dbAdapter.database.execSQL("DROP TABLE IF EXISTS ipinfos");
        // The recreated columns must match those that loadHistory and onPrepareDialog read, and
        // start_time and stop_time may not be null. loadHistory then shows an empty list.
        dbAdapter.database.execSQL("create table ipinfos (_id integer primary key autoincrement, ip_address text, network_type text, reason text, start_time long not null, stop_time long not null, ip_pub_address text);");
        loadHistory();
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

  @Override
  public void onPrepareDialog(int id, Dialog dialog) {
    // Reads the row for recordId; if no row matches, the views keep the text from the previous
    // showing.
    if (service != null) {
      Cursor cursor = service.dbAdapter.database.query("ipinfos", null,
          "_id=" + Integer.toString((int) recordId), null, null, null, null);
      startManagingCursor(cursor);
      if (cursor.moveToFirst()) {
        addressView.setText(cursor.getString(cursor.getColumnIndex("ip_address")));
        pubAddressView.setText(cursor.getString(cursor.getColumnIndex("ip_pub_address")));
        netTypeView.setText(cursor.getString(cursor.getColumnIndex("network_type")));
        String startText = IpTrackUtils.formatTime(cursor.getLong(cursor.getColumnIndex("start_time")));
        startView.setText(startText);
        String stopText = IpTrackUtils.formatTime(cursor.getLong(cursor.getColumnIndex("stop_time")));
        stopView.setText(stopText);
        reasonView.setText(cursor.getString(cursor.getColumnIndex("reason")));
      }
    }
  }

  public void onRefreshClick(View target) {
    IpTrackUtils.vibrate(this);
    IpTrackUtils.showRefreshMessage(this);
    loadHistory();
  }

  @Override
  protected void onResume() {
    // Unlike the details screen, resuming only resumes the ad; the list is not reloaded here.
    super.onResume(); // Ads
    if (adView != null)
      adView.resume();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Starting the service before binding keeps it alive after onStop unbinds.
    serviceName = startService(new Intent(this, IpTrackService.class));
    bindService(new Intent(this, IpTrackService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    bound = true;
  }

  @Override
  public void onStop() {
    unbindIfBound();
    super.onStop();
  }
}
