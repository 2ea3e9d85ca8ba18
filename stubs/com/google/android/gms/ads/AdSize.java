/*
 * Stand-in for Google's mobile ads SDK (play-services-ads), which no registry here serves: there is
 * no ad service, so no ad is ever loaded. Only the members that the app calls are here.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Keeps the width it is given, with a standard banner's height. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // The context is ignored here, while the real SDK computes this height from the device's
        // screen.
        return new AdSize(width, 50);
    }
}
