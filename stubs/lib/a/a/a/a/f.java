/*
 * Stand-in for the crash reporter's entry point (shrunk name a.a.a.a.f), which is not rebuilt
 * here: starting it does nothing.
 */
package a.a.a.a;

import android.content.Context;

public class f {
    public static void a(Context context, com.a.a.a_2 kit) {
    }
}
