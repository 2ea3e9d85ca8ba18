/*
 * Stand-in for Google's mobile ads SDK (play-services-ads), which no registry here serves: there is
 * no ad service, so no ad is ever loaded. Only the members that the app calls are here.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /** There is nothing to set up, so the listener is told at once that initialisation is done. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Called synchronously here, while the real SDK reports completion later.
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}
