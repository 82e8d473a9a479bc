/*
 * Stand-in for the ad SDK's request builder (shrunk name com.google.android.gms.ads.e), which is
 * not rebuilt here: it builds an empty request for the AdView stand-in.
 */
package com.google.android.gms.ads;

public class e {
    public static final class Request {
    }

    public Request a() {
        return new Request();
    }
}
