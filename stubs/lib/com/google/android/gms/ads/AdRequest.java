/*
 * Stand-in for the ad SDK's ad request, which is not rebuilt here: an empty request for the
 * AdView stand-in.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
