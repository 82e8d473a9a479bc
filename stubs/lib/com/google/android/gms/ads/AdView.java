/*
 * Stand-in for the ad SDK's banner view, which is not rebuilt here: a plain View that layouts can
 * inflate; it fetches and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Resume: nothing to do. */
    public void a() {
    }

    /** Pause: nothing to do. */
    public void b() {
    }

    /** Load: fetches nothing. */
    public void a(e.Request request) {
    }
}
