/*
 * Stand-in for the crash reporter's entry point, which is not rebuilt here: starting it does
 * nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    public static void with(Context context, Crashlytics kit) {
    }
}
