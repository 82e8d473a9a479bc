/*
 * Stand-in for the Android support library's notification builder (shrunk name
 * android.support.v4.app.be), which no registry serves under this name: the fields the service
 * sets, built into a real android.app.Notification.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class be {
    /** Carries the icon, when, sound and audioStreamType. */
    public Notification B = new Notification();
    /** Title. */
    public CharSequence b;
    /** Text. */
    public CharSequence c;
    /** Content intent. */
    public PendingIntent d;
    /** Number shown with the notification. */
    public int i;

    private final Context context;

    public be(Context context) {
        this.context = context;
    }

    public static CharSequence a(CharSequence text) {
        return text;
    }

    @SuppressWarnings("deprecation")
    public Notification a() {
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(B.icon)
                .setWhen(B.when)
                .setContentTitle(b)
                .setContentText(c)
                .setContentIntent(d)
                .setNumber(i)
                .build();
        notification.sound = B.sound;
        notification.audioStreamType = B.audioStreamType;
        return notification;
    }
}
