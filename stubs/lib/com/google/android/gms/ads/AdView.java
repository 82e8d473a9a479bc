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

    /** Nothing to resume. */
    public void resume() {
    }

    /** Nothing to pause. */
    public void pause() {
    }

    /** Fetches nothing. */
    public void loadAd(AdRequest request) {
    }
}
