/*
 * Base for the Robolectric tests. A @Before hook resets the process through ServiceHost, marks
 * Wi-Fi as connected and turns tracking on. The helpers script networks, read views, query and
 * seed the service's ipinfos table, serve public-IP replies from a local HTTP server and trap
 * System.exit. The database helpers reach the service through ServiceHost.service(), so they rely
 * on newProcess having run.
 */
package org.bralavio.IpTrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test starts as a new process on a connected Wi-Fi network, with tracking on. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    static final NetworkInfo.DetailedState CONNECTED = NetworkInfo.DetailedState.CONNECTED;
    static final NetworkInfo.DetailedState DISCONNECTED = NetworkInfo.DetailedState.DISCONNECTED;

    Application app;

    @Before
    public void newProcess() throws Exception {
        ServiceHost.newProcess();
        app = RuntimeEnvironment.getApplication();
        // Connected Wi-Fi is the default network. Tests that need mobile or offline override it
        // with mobile() or ServiceHost.network.
        wifi(CONNECTED);
        // commit() writes synchronously, so the flag is set before the test body runs.
        prefs().edit().putBoolean("PREF_TRACKING", true).commit();
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * The empty third argument is the subtype. mobile() passes "LTE", which the details screen
     * shows as "MOBILE [LTE]".
     */
    static NetworkInfo wifi(NetworkInfo.DetailedState state) {
        return ServiceHost.network(ConnectivityManager.TYPE_WIFI, "WIFI", "", state);
    }

    static NetworkInfo mobile(NetworkInfo.DetailedState state) {
        return ServiceHost.network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "LTE", state);
    }

    static IpTrackService service() {
        return ServiceHost.service();
    }

    /** The main screen, once the splash has given way to it. */
    static IpTrack startMain() throws InterruptedException {
        IpTrack main = ServiceHost.launch(IpTrack.class, null).get();
        // Waits until IpTrack.showingSplash is false, then lets ServiceHost settle before the
        // screen is returned.
        ServiceHost.waitFor(() -> !IpTrack.showingSplash);
        ServiceHost.settle();
        return main;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view found with that text. If nothing matches, get(0) throws
        // IndexOutOfBoundsException.
        found.get(0).performClick();
    }

    static long rows() {
        return DatabaseUtils.queryNumEntries(service().dbAdapter.helper.getReadableDatabase(), "ipinfos");
    }

    /** A column of the newest stored session. */
    static String newest(String column) {
        // Ordering by _id descending with limit "1" picks the row inserted last, not the one with
        // the latest start_time. On an empty table, moveToFirst fails and getString throws.
        Cursor cursor = service().dbAdapter.helper.getReadableDatabase().query("ipinfos", new String[] { column }, null, null, null, null,
                "_id DESC", "1");
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    static void addSession(String ip, String publicIp, String type, long start, String reason) {
        ContentValues values = new ContentValues();
        values.put("ip_address", ip);
        values.put("ip_pub_address", publicIp);
        values.put("network_type", type);
        values.put("reason", reason);
        values.put("start_time", start);
        // Each seeded session lasts 1000 ms, so a start of 1000000 stops at 1001000.
        values.put("stop_time", start + 1000);
        // Inserts straight into the table instead of going through the service's own session
        // handling.
        service().dbAdapter.database.insert("ipinfos", null, values);
    }

    /** A session saved by an earlier run of the service, as storeLastEvent keeps it. */
    void saveSession(String ip, long start) {
        // Only the IP and the start time vary; the public IP, the type and the Wi-Fi state are
        // fixed.
        app.getSharedPreferences("PreferenceLastEvent", 0).edit().putBoolean("DataAvailable", true)
                .putString("LastIP", ip).putString("LastPublicIP", "198.51.100.9").putString("LastType", "WIFI")
                .putString("LastEventWifi", "CONNECTED").putLong("LastTime", start).commit();
    }

    /** Points the public-IP lookups at a server whose every reply is body. */
    static void publicIpReplies(String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // Every path gets status 200 and the same body, so each lookup sees the same reply.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Only the port is set here, read from the address the server actually bound; port 0 above
        // let the system choose it.
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs the step with System.exit trapped; the status it asked for, or -1 when it did not exit. */
    static int exitStatus(Step step) throws Exception {
        // A one-element array lets the anonymous SecurityManager record the exit code from inside
        // checkExit.
        int[] status = { -1 };
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing stops System.exit from ending the JVM. The exception unwinds out of
                // step.run() and is swallowed below.
                throw new SecurityException("exit " + code);
            }
        });
        try {
            step.run();
        } catch (SecurityException e) {
            // the process would have ended here
        } finally {
            // Putting the previous manager back in finally means later tests run without exits
            // being trapped.
            System.setSecurityManager(previous);
        }
        return status[0];
    }

    static boolean receiverEnabled(Application app) {
        // Any state except explicitly disabled counts as enabled, including the default state.
        return app.getPackageManager().getComponentEnabledSetting(new android.content.ComponentName(app,
                IpTrackReceiver.class)) != android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    static void idle() {
        // Runs the main-looper tasks that are queued rather than run inline.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
