/*
 * Records periods of one network address as rows of the ipinfos table and mirrors the latest one
 * into the PreferenceLastEvent preferences. Connectivity events go through handleNetworkEvent,
 * which compares the live address, type and state with currentInfo and the last Wi-Fi and mobile
 * states, then closes the current record with a reason, opens a new one and raises a notification.
 * Start commands and binds become messages for a handler on a separate looper thread, so callers
 * first block in waitForLooper. onDestroy closes the open record and clears the saved event;
 * restoreState and storeRebootEvent rebuild state from those preferences.
 */
package org.bralavio.IpTrack;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.webkit.WebView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bralavio.IpTrack.network.NetworkUtil;

public class IpTrackService extends Service {
    /**
     * Static flags shared by every instance; running is cleared in onDestroy, and booted is
     * returned by isBooted and decides what onBind does.
     */
    static Boolean running = true;
    static Boolean booted = false;
    String currentIp;

    NetworkInfo networkInfo;

    /**
     * Last normalized state of each interface; null until restoreState or refreshCurrentInfo sets
     * them, and handleNetworkEvent reads them by name, so one of those must run first.
     */
    NetworkInfo.DetailedState lastWifiState = null;
    NetworkInfo.DetailedState lastMobileState = null;

    /**
     * The open record, not yet stored; it is written to the table only when it is closed with a
     * reason.
     */
    IpTrackRecord currentInfo = null;

    Boolean offline = false;
    /**
     * Set true by actions 1 and 6 and false by 2 and 7 in handleNetworkEvent; a later connect
     * reads it to choose action 8 over 9 on Wi-Fi or 3 over 4 on mobile.
     */
    Boolean wasAvailable = false;

    ServiceHandler handler;
    Looper looper;

    IpInfoDbAdapter dbAdapter;   
    
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private PendingIntent contentIntent;

    private String appName;
    private SharedPreferences prefs;
    
    private Thread looperThread;
    
    private static String userAgent = null;
    
    private final IBinder serviceBinder = new ServiceBinder(this);
    
    private int startId = 0;
    
    /**
     * Time of the latest network event; used both as the stop time of the closed record and the
     * start time of the new one, so the two line up.
     */
    long lastEventTime = 0;
    
    /**
     * Static handle to the latest 10 second delayed message; each changing event replaces it.
     */
    static Message delayedMessage = null;       

    /**
     * Maps IDLE to DISCONNECTED so both compare equal in the event logic; every other state passes
     * through unchanged.
     */
    private static NetworkInfo.DetailedState normalizeState(NetworkInfo info) {
        if(info.getDetailedState() == NetworkInfo.DetailedState.IDLE)
            return NetworkInfo.DetailedState.DISCONNECTED;
        else
            return info.getDetailedState();
    }

    /**
     * A null record marks the data as unavailable, which makes restoreState rebuild from live
     * values and storeRebootEvent do nothing. Otherwise the label goes to the mobile or Wi-Fi key
     * by the record's type, and to both keys for any other type, e.g. NONE. commit writes
     * synchronously before returning.
     */
    private void storeLastEvent(String ipCategory, IpTrackRecord info) {
        SharedPreferences lastEventSettings = getSharedPreferences("PreferenceLastEvent", MODE_PRIVATE);
        SharedPreferences.Editor editor = lastEventSettings.edit();
        if(info == null) 
        {
            editor.putBoolean("DataAvailable", false );
            editor.putString("LastIP", "-.-.-.-");            
        }
        else
        {
            editor.putBoolean("DataAvailable", true );
            if(info.networkType.equals("MOBILE"))
                editor.putString("LastEventMobile", ipCategory);
            else if(info.networkType.equals("WIFI"))
                editor.putString("LastEventWifi", ipCategory);
            else
            {
                editor.putString("LastEventMobile", ipCategory);
                editor.putString("LastEventWifi", ipCategory);
            }
            
            editor.putString("LastIP", info.ipAddress );
            editor.putString("LastPublicIP", info.publicIp );
            editor.putString("LastType", info.networkType );
            editor.putLong("LastTime", info.startTime );
        }
        editor.commit();
    }

    /**
     * Closes a record by setting its stop time and writes it as one row; null does nothing. When
     * the table already holds maxTracks rows or more, one row is deleted first, so with 200 rows
     * the count stays at 200 after the insert. insertOrThrow throws on a failed insert instead of
     * returning -1.
     */
    private void insertIpInfo(IpTrackRecord info, long endtime) {
        if(info != null) {
            info.stopTime = endtime;

            IpInfoDbAdapter adapter = dbAdapter;

            Cursor cur = adapter.database.query("ipinfos", new String[] {"_id"}, null, null, null, null, null);
            int count = cur.getCount();
            cur.close();

            if(count >= IpInfoDbAdapter.maxTracks)
            {
                // Drop the first stored track to make room for the new one
                Cursor first = adapter.database.query("ipinfos", null, null, null, null, null, null);
                // If no row comes back, rowId 0 makes the delete match nothing, since
                // autoincrement ids start at 1.
                int rowId = 0;

                if(first.moveToFirst())
                    rowId = first.getInt(first.getColumnIndex("_id"));

                first.close();

                adapter.database.delete("ipinfos", "_id=" + rowId, null);
            }

            ContentValues args = new ContentValues();
            args.put("ip_address", info.ipAddress);
            args.put("ip_pub_address", info.publicIp);
            args.put("network_type", info.networkType);
            args.put("reason", info.reason);

            args.put("start_time", info.startTime);
            args.put("stop_time", info.stopTime);

            adapter.database.insertOrThrow("ipinfos", null, args);
       }
    }

    /**
     * If the preferences still hold an open record, which onDestroy would have cleared, that
     * record is rebuilt and stored with the reboot reason and the current time as stop time. The
     * flag is then cleared so the record is stored only once.
     */
    static void storeRebootEvent(IpTrackService service) {
        SharedPreferences lastEventSettings = service.getSharedPreferences("PreferenceLastEvent", MODE_PRIVATE);

        if(lastEventSettings.getBoolean("DataAvailable", false))
        {
            service.currentInfo = new IpTrackRecord(lastEventSettings.getString("LastIP", "-.-.-.-"), lastEventSettings.getString("LastPublicIP", "-.-.-.-"), lastEventSettings.getString("LastType", "NONE"), "", lastEventSettings.getLong("LastTime", 0));
            service.currentInfo.reason = "System Reboot";
            service.insertIpInfo(service.currentInfo, System.currentTimeMillis());

            SharedPreferences.Editor e = lastEventSettings.edit();
            e.putBoolean("DataAvailable", false );
            e.commit();
        }
    }

    /**
     * Sets the event time and skips events whose live address, type and normalized state equal the
     * current record and last state. Otherwise it picks an action from the event's interface type
     * and the previous states. The action decides whether the current record is closed and stored,
     * whether a new one starts, and which reason is written. Finally it updates that interface's
     * last state, saves the last event and queues a delayed message. currentInfo must be set
     * before the call.
     */
    static void handleNetworkEvent(IpTrackService service, NetworkInfo info) {
        boolean closeCurrent = false;
        boolean startNew = false;

        service.lastEventTime = System.currentTimeMillis();

        // Ignore events that leave address, type and state as they are
        boolean unchanged;
        if(info != null)
        {
            String curIp = service.currentInfo.ipAddress;
            String curType = service.currentInfo.networkType;
            // With type NONE the current state counts as DISCONNECTED; any type other than WIFI
            // uses the mobile state.
            String curState = NetworkInfo.DetailedState.DISCONNECTED.name();

            if(!curType.equals("NONE"))
            {
                if(curType.equals("WIFI"))
                    curState = service.lastWifiState.name();
                else
                    curState = service.lastMobileState.name();
            }

            String newIp = service.getLocalIp();
            String newType = service.getNetworkType();
            String newState = normalizeState(info).name();

            unchanged = curIp.equals(newIp) && curType.equals(newType) && curState.equals(newState);
        }
        else
            unchanged = false;

        if(!unchanged)
        {
            String typeName = info.getTypeName().toUpperCase();
            NetworkInfo.DetailedState state = normalizeState(info);

            // Classify the event by the interface that changed and the previous states
            int action;
            // Wi-Fi down gives 12 if it was already down, else 1 when the event reports the
            // network available, else 2; Wi-Fi up gives 5 if mobile was connected, else 8 or 9 by
            // wasAvailable. Mobile down mirrors this with 12, 6 and 7; mobile up gives 10 if Wi-Fi
            // was connected, 5 if mobile was, else 3 or 4. Any other type gives 0.
            if(typeName.equals("WIFI"))
            {
                if(state == NetworkInfo.DetailedState.DISCONNECTED)
                {
                    if(service.lastWifiState == NetworkInfo.DetailedState.DISCONNECTED)
                        action = 12;
                    else if(info.isAvailable())
                        action = 1;
                    else
                        action = 2;

                    // offline follows the event: true on a disconnect of either interface, false
                    // on a connect.
                    service.offline = true;
                }
                else
                {
                    if(service.lastMobileState == NetworkInfo.DetailedState.CONNECTED)
                        action = 5;
                    else if(service.wasAvailable)
                        action = 8;
                    else
                        action = 9;

                    service.offline = false;
                }
            }
            else if(typeName.equals("MOBILE"))
            {
                if(state == NetworkInfo.DetailedState.DISCONNECTED)
                {
                    if(service.lastMobileState == NetworkInfo.DetailedState.DISCONNECTED)
                        action = 12;
                    else if(info.isAvailable())
                        action = 6;
                    else
                        action = 7;

                    service.offline = true;
                }
                else
                {
                    if(service.lastWifiState == NetworkInfo.DetailedState.CONNECTED)
                        action = 10;
                    else if(service.lastMobileState == NetworkInfo.DetailedState.CONNECTED)
                        action = 5;
                    else if(service.wasAvailable)
                        action = 3;
                    else
                        action = 4;

                    service.offline = false;
                }
            }
            else
                action = 0;

            // Example: a mobile connect with both last states DISCONNECTED and wasAvailable false
            // gives 4, so the record is closed with Network Active and a new one is started.
            // Actions 3 and 8 start a new record without storing the current one, and 5, 12 and 0
            // do neither.
            switch(action) {
                case 1:
                case 6:
                    closeCurrent = true;
                    service.wasAvailable = true;
                    break;
                case 2:
                case 7:
                    closeCurrent = true;
                    startNew = true;
                    service.wasAvailable = false;
                    break;
                case 3:
                case 8:
                    closeCurrent = false;
                    startNew = true;
                    break;
                case 4:
                case 9:
                case 10:
                    closeCurrent = true;
                    startNew = true;
                    break;
                case 5:
                case 12:
                    break;
                default:
                    break;
            }

            if(closeCurrent)
            {
                switch(action) {
                    case 1:
                    case 6:
                        service.currentInfo.reason = "Network Type Changed";
                        break;
                    case 2:
                    case 7:
                        service.currentInfo.reason = "Network Offline";
                        break;
                    case 4:
                    case 9:
                        service.currentInfo.reason = "Network Active";
                        break;
                    case 10:
                        service.currentInfo.reason = "Newtork Suspended";
                        break;
                    default:
                        service.currentInfo.reason = "Unknown Reason";
                        break;
                }
                // The stop time is the event time taken at the top, not the time of the insert.
                service.insertIpInfo(service.currentInfo, service.lastEventTime);
            }

            if(startNew)
            {
                String pubIp;
                String type;

                // A record started by a disconnect event carries the placeholder addresses and
                // type NONE.
                if(info.isConnected())
                {
                    service.currentIp = service.getLocalIp();
                    // fetchPublicIp runs synchronously here, so the event handling waits for it.
                    pubIp = service.fetchPublicIp();
                    type = typeName;
                }
                else
                {
                    service.currentIp = "-.-.-.-";
                    pubIp = "-.-.-.-";
                    type = "NONE";
                }

                service.currentInfo = new IpTrackRecord(service.currentIp, pubIp, type, "", service.lastEventTime);
                service.showNotification(service.currentIp);
            }

            // The last state is updated only after classification, so the checks above saw the
            // state from before this event.
            if(typeName.equals("MOBILE"))
                service.lastMobileState = normalizeState(info);
            else if(typeName.equals("WIFI"))
                service.lastWifiState = normalizeState(info);

            // The saved label is the event's normalized state name, which restoreState later
            // parses back with valueOf.
            service.storeLastEvent(normalizeState(info).name(), service.currentInfo);

            // Blocks until the handler exists, then schedules a message with arg1 1 for 10 seconds
            // later.
            service.waitForLooper();

            delayedMessage = new Message();
            delayedMessage.arg1 = 1;
            service.handler.sendMessageDelayed(delayedMessage, 10000L);
        }
    }
      
    /**
     * Posts or replaces notification id 1 with the app text and the given address when PREF_NOTIF
     * is on (default on). An empty ringtone preference means silent, the system default
     * notification URI is swapped for the app's own raw sound, and any other value is used as
     * given.
     */
    final void showNotification(String earlier)
    {
        if (prefs.getBoolean("PREF_NOTIF", true))
        {
            String text = appName + " " + earlier;
            
            notificationBuilder.setContentText(text);
            notificationBuilder.setContentTitle(getString(R.string.app_name));
            long when = System.currentTimeMillis();
            notificationBuilder.setWhen(when);
            
            String ringtoneString = prefs.getString("PREF_RINGTONE", "content://settings/system/notification_sound");
            Uri soundUri;
            
            if(ringtoneString.length() == 0)
                soundUri = null;
            else if(ringtoneString.equals(Settings.System.DEFAULT_NOTIFICATION_URI.toString()))
                soundUri = Uri.parse("android.resource://org.bralavio.IpTrack/raw/shoot");
            else
                soundUri = Uri.parse(ringtoneString);
            
            notificationBuilder.setSound(soundUri);
            
            notificationManager.notify(1, notificationBuilder.build()); 
        }
    }
    
    /**
     * Blocks the caller, checking every 100 ms, until handler is non-null. The wait sits inside
     * synchronized(this) because Object.wait requires holding the monitor; an interrupt is printed
     * and the loop goes on.
     */
    final void waitForLooper ()
    {
        while(handler == null)
            synchronized(this) {
                try {
                    wait(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    }
    
    /**
     * Without saved data it reads the live network, notifies and marks data available. With saved
     * data it parses the saved state names and rebuilds the record, and if the live local address
     * differs it closes that record through onNetworkChange. Either way the record is saved again
     * with a CONNECTED or DISCONNECTED label taken from its address.
     */
    final void restoreState() {
        SharedPreferences lastEventSettings = getSharedPreferences("PreferenceLastEvent", MODE_PRIVATE);       
        
        boolean dataAvailable = lastEventSettings.getBoolean("DataAvailable", false);
        
        if(!dataAvailable)
        {            
            refreshCurrentInfo();      
            
            showNotification(getLocalIp());
            
            SharedPreferences.Editor e = lastEventSettings.edit();
    
            e.putBoolean("DataAvailable", true );
            
            e.commit();        
        }
        else
        {
            // valueOf throws on a name outside DetailedState; the stored names come from
            // normalizeState(...).name() or the CONNECTED and DISCONNECTED labels.
            lastWifiState = NetworkInfo.DetailedState.valueOf(lastEventSettings.getString("LastEventWifi", NetworkInfo.DetailedState.DISCONNECTED.toString()));
            lastMobileState = NetworkInfo.DetailedState.valueOf(lastEventSettings.getString("LastEventMobile", NetworkInfo.DetailedState.DISCONNECTED.toString()));
            currentInfo = new IpTrackRecord(lastEventSettings.getString("LastIP", "-.-.-.-"), lastEventSettings.getString("LastPublicIP", "-.-.-.-"), lastEventSettings.getString("LastType", "NONE"), "", lastEventSettings.getLong("LastTime", 0));
            
            if(!currentInfo.ipAddress.equals(getLocalIp()))
                onNetworkChange(true);
        }
        
        storeLastEvent(currentInfo.ipAddress.equals("-.-.-.-") ? "DISCONNECTED" : "CONNECTED", currentInfo);
    }    
    
    /**
     * Builds a fresh open record from the live values, then sets the last states from the type:
     * NONE leaves both disconnected, MOBILE marks only mobile connected, and any other type, e.g.
     * ETHERNET, marks only Wi-Fi connected.
     */
    private void refreshCurrentInfo() {
        String ip = getLocalIp();
        String ip_pub = fetchPublicIp();
        String type = getNetworkType();
                
        currentInfo = new IpTrackRecord(ip, ip_pub, type, "", System.currentTimeMillis());
        
        String typeName = getNetworkType();
        if (typeName.equalsIgnoreCase(NetworkInfo.DetailedState.IDLE.name()))
        {
            typeName = NetworkInfo.DetailedState.DISCONNECTED.name();
        }

        if(typeName.equals("NONE")) {
            lastWifiState = NetworkInfo.DetailedState.DISCONNECTED;    
            lastMobileState = NetworkInfo.DetailedState.DISCONNECTED;
        } else if(typeName.equals("MOBILE")) {
            lastWifiState = NetworkInfo.DetailedState.DISCONNECTED;    
            lastMobileState = NetworkInfo.DetailedState.CONNECTED;
        } else {
            lastWifiState = NetworkInfo.DetailedState.CONNECTED;
            lastMobileState = NetworkInfo.DetailedState.DISCONNECTED;
        }        
    }

    /**
     * Returns the first non-loopback IPv4 address found while walking the interfaces in
     * enumeration order. It returns the placeholder when there is no active network, no such
     * address or an exception.
     */
    public final String getLocalIp() {
        if(getNetworkType().equals("NONE"))
        {
            return "-.-.-.-";
        }
        else
        {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface
                        .getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            if (inetAddress instanceof Inet4Address) {
                                return inetAddress.getHostAddress();
                            }
                        }
                    }
                } 
            } catch (Exception e) {      
            }
            return "-.-.-.-";
        }
    }
        
    final String fetchPublicIp() {
        String publicIp;
        
        if(!prefs.getBoolean("PREF_PUBLIC_IP", true))
            publicIp = "-.-.-.-";
        else if(getNetworkType().equals("NONE"))
            publicIp = "-.-.-.-";
        else 
        {
            publicIp = getPublicIp("http://ipservice.example/cgi-bin/yourip", "-.-.-.-");
    
            Pattern p = Pattern.compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
            Matcher m = p.matcher(publicIp);
    
            if(!m.matches())
                publicIp = "-.-.-.-";
        }
        
        return publicIp;
    }

    /**
     * Starts the event looper thread unless it is already alive.
     */
    final void startLooperThread() {
        if (!looperThread.isAlive()) {
            looperThread = new Thread(null, looperRunnable, "Main Event Looper Thread");
            looperThread.start();
        }
    }

    final void sendBootBroadcast() {
            sendBroadcast(new Intent("org.bralavio.iptrack.BOOT_IPTRACK_OK"));
    }

    static IpTrackDebug debugLogger;
    
    /**
     * Sets up the database, notifications, preferences, HTTP setting and user agent, and starts
     * the looper thread last; until that thread sets handler, callers block in waitForLooper.
     */
    @Override
    public void onCreate() {
        debugLogger = new IpTrackDebug();
        debugLogger.setup(this, null, "IpTrackService");
        
        currentIp = "";

        dbAdapter = new IpInfoDbAdapter(this);

        // First try to open in write mode
        try
        {
            // If opening for writing throws SQLiteException, a read-only open is tried instead.
            dbAdapter.database = dbAdapter.helper.getWritableDatabase();
        }
        catch (SQLiteException e)
        {
            dbAdapter.database = dbAdapter.helper.getReadableDatabase();
        }
        
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        appName = getString(R.string.not_extended_text);

        contentIntent = PendingIntent.getActivity(getApplicationContext(),
                0, new Intent(this, IpTrack.class), 0);        
        
        // Init Notification Builder
        
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.ic_iptrack_notif);
        notificationBuilder.setContentIntent(contentIntent);       

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        if(!prefs.getBoolean("PREF_BOOT", false))
            IpTrackUtils.enableReceiver( this );
        
        // Turns off HTTP keep-alive connection reuse for java.net connections in this process.
        System.setProperty("http.keepAlive", "false");
        
        // Reads the WebView user agent once; a WebView must be created on the main thread, where
        // onCreate runs.
        userAgent = new WebView(this).getSettings().getUserAgentString();
        
        // Runs the event looper on its own thread
        looperThread = new Thread(null, looperRunnable, "Main Event Looper Thread");
        looperThread.start();
    }

    /**
     * Stores the open record before the database is closed, then clears the saved event so
     * restoreState starts from live data and storeRebootEvent finds nothing. running is cleared
     * and the looper is quit, which ends its loop.
     */
    @Override
    public void onDestroy() {
        if(currentInfo != null) {
            currentInfo.reason = "Application closed";
            insertIpInfo(currentInfo, System.currentTimeMillis());
        }
        storeLastEvent(null, null);
        dbAdapter.database.close();

        running = false;
        looper.quit();
        
        IpTrackUtils.disableReceiver( this );
        
        super.onDestroy();
    }

    /**
     * Each bind cancels notification 1. Before boot it queues a message with arg1 2; after boot it
     * sends the boot broadcast instead.
     */
    @Override
    public IBinder onBind(Intent intent) {
        notificationManager.cancel(1);

        if(!booted) {
            // wait for the looper to be valid
            waitForLooper();
            
            Message msg = new Message();
            msg.arg1 = 2;
            handler.sendMessage(msg);
        }
        else {
            sendBootBroadcast();
        }

        return serviceBinder;
    }

    public final synchronized boolean isBooted() {
        return booted;
    }

    /**
     * Fetches the URL's text only when a network is active and PREF_PUBLIC_IP is on; otherwise
     * returns def as given.
     */
    public final String getPublicIp(String url, String def)
    {
        String publicIpString = def;
        
        String typeName = getNetworkType();

        if(!typeName.equals("NONE") && prefs.getBoolean("PREF_PUBLIC_IP", true))
            publicIpString = NetworkUtil.fetchUrl(url, def);

        return publicIpString;
    }
    
    /**
     * The upper-case type name of the active network, e.g. WIFI or MOBILE, or NONE when there is
     * none; the other methods compare against these strings.
     */
    public final String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager)getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        
        String typeName;            
        NetworkInfo info = cm.getActiveNetworkInfo();

        if(info == null)
            typeName = "NONE";
        else
            typeName = info.getTypeName().toUpperCase();
                
        return typeName;
    }
    
    /**
     * Example: with 3 rows for the address among 50, returns "[ 3/50 tracks ]". Both counts need
     * an open database.
     */
    public final String countTracksByIp(String ip) {
        int numTracksWithSameIp = dbAdapter.countWhere("ip_address", ip);
        int numTracks = dbAdapter.getTrackCount();

        return String.format("[ %d/%d tracks ]", numTracksWithSameIp, numTracks);        
    }
    
    public final String countTracksByPubIp(String pubip) {
        int numTracksWithSamePubIp = dbAdapter.countWhere("ip_pub_address", pubip);
        int numTracks = dbAdapter.getTrackCount();
        
        return String.format("[ %d/%d tracks ]", numTracksWithSamePubIp, numTracks);
    }
    
    /**
     * Restores state on first use, then dismisses any pending notification before returning the
     * record.
     */
    public final IpTrackRecord getCurrentInfo() {
           if(currentInfo == null)
               restoreState();
           
           stopTracking();
           
           return currentInfo;
    }

    public final void stopTracking()
    {
        notificationBuilder.setNumber(0);
        notificationManager.cancel(1);
    }
    
    /**
     * Stores the open record with the Network Change reason, replaces it from live values, saves
     * it, and notifies with the new local address when asked. currentInfo must not be null.
     */
    public final void onNetworkChange(Boolean enableNotification)
    {
        currentInfo.reason = "Network Change";
        insertIpInfo(currentInfo, System.currentTimeMillis());
        
        refreshCurrentInfo();
        storeLastEvent(currentInfo.ipAddress.equals("-.-.-.-") ? "DISCONNECTED" : "CONNECTED", currentInfo);
        
        if(enableNotification)
            showNotification(currentInfo.ipAddress);
    }

    ///////////////////////////////////////////////////////
    
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        this.startId = startId;
        
        // Only intents with extras are dispatched: the boot extra becomes arg1 3, the update extra
        // 4, and anything else is passed whole in obj with arg1 0. START_STICKY lets the system
        // recreate the service and call again with a null intent, which this check skips.
        if(intent != null && intent.getExtras() != null) {
            // wait for the looper to be valid
            waitForLooper();          

            Message msg = new Message();

            if(intent.getBooleanExtra("org.bralavio.iptrack.BOOT_IPTRACK_SERVICE", false)) {
                msg.arg1 = 3;
            }
            else if(intent.getBooleanExtra("org.bralavio.iptrack.UPDATE_IPTRACK_REQUEST", false)) {
                msg.arg1 = 4;
            }
            else {
                msg.obj = intent;
                msg.arg1 = 0;
            }
            
            handler.sendMessage(msg);
        }
        return START_STICKY;
    }    
    
    /**
     * Built during field initialization, before onCreate, so both thread starts use the same
     * runnable bound to this service.
     */
    public Runnable looperRunnable = new LooperRunnable(this);
}
