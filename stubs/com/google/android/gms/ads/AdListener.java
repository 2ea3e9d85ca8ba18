/*
 * Stand-in for Google's mobile ads SDK (play-services-ads), which no registry here serves: there is
 * no ad service, so no ad is ever loaded. Only the members that the app calls are here.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
