/*
 * Stand-in for the host's part that Robolectric leaves out: it records startService and
 * bindService but creates no service. ServiceHost starts a fresh "process" (the app's static state
 * as a new process has it), creates IpTrackService when the app starts or binds it, hands the binder
 * from its onBind to the activities that bind it, passes each started intent to onStartCommand,
 * and lets the main looper run while the service's own looper thread works. The device's network
 * is set through network().
 */
package org.bralavio.IpTrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public final class ServiceHost {
    private static IpTrackService service;
    private static IBinder binder;
    private static int startId;

    /** A new process: the app's statics as they start, the public-IP stand-in reachable. */
    public static void newProcess() throws Exception {
        if (service != null && service.looper != null) {
            // The old process's looper thread ends, as the process would.
            Thread looperThread = service.looper.getThread();
            IpTrackService.running = false;
            service.looper.quit();
            looperThread.join(5000);
        }
        service = null;
        binder = null;
        startId = 0;
        IpTrackService.running = true;
        IpTrackService.booted = false;
        IpTrack.showingSplash = true;
        IpTrackDetails.cachedInfo = null;
        YourIpServer.start();
    }

    /**
     * The device's network: a network of this type and state, active while connected (none is
     * active otherwise), as the connectivity broadcasts carry it.
     */
    public static NetworkInfo network(int type, String typeName, String subtypeName, NetworkInfo.DetailedState state) {
        boolean connected = state == NetworkInfo.DetailedState.CONNECTED;
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, type, 0, true, connected);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
        return info;
    }

    /** The running service, created on first use as the system creates it for a start or a bind. */
    public static IpTrackService service() {
        if (service == null)
            service = Robolectric.buildService(IpTrackService.class).create().get();
        return service;
    }

    /** Creates and starts an activity, its binds answered with the service's binder. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).create();
        Application app = RuntimeEnvironment.getApplication();
        if (binder == null) {
            binder = service().onBind(new Intent(app, IpTrackService.class));
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IpTrackService.class), binder);
        }
        controller.start().postCreate(null).resume().visible();
        pump();
        return controller;
    }

    /** Runs the main looper and hands each intent started meanwhile to onStartCommand. */
    public static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service().onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps until the service's looper has handled everything handed to it so far. */
    public static void settle() throws InterruptedException {
        pump();
        service().waitForLooper();
        CountDownLatch handled = new CountDownLatch(1);
        service().handler.post(handled::countDown);
        handled.await(20, TimeUnit.SECONDS);
        pump();
    }

    /** Pumps until the condition holds, for at most 20 seconds; false when it never does. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            pump();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
    }
}
