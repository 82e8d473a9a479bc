/*
 * Forwards connectivity broadcasts to IpTrackService while tracking is enabled. A broadcast is
 * acted on only when it carries network info in the CONNECTED, DISCONNECTED or IDLE state whose
 * reason does not mention CallEnded. If the PREF_TRACKING preference is false or unset, the
 * receiver cancels this app's notifications and disables itself instead.
 */
package org.bralavio.IpTrack;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.preference.PreferenceManager;
import android.util.Log;

public class IpTrackReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    Log.i(IpTrackReceiver.class.getSimpleName(), "action: " + action);
    NetworkInfo netInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
    if (netInfo != null) {
      Log.i("IpTrack", "IpTrackReceiver:New event:" + netInfo);
      NetworkInfo.DetailedState state = netInfo.getDetailedState();
      if ((state == DetailedState.CONNECTED || state == DetailedState.DISCONNECTED || state == DetailedState.IDLE)
          && (netInfo.getReason() == null || netInfo.getReason().indexOf("CallEnded") == -1)) {
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
            "PREF_TRACKING", false)) {
          Log.i("IpTrack", "IpTrackReceiver: I Can't start...");
          // Try to stop a notification
          NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
          nm.cancelAll();
          // Disable receiver
          IpTrackUtils.disableReceiver(context);
        }
        else {
          // Reconfigure and start the service
          intent.setClass(context, IpTrackService.class);
          context.startService(intent);
        }
      }
    }
  }
}
