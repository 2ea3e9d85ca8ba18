/*
 * Stand-in for Google's mobile ads SDK (play-services-ads), which no registry here serves: there is
 * no ad service, so no ad is ever loaded. Only the members that the app calls are here.
 */
package com.google.android.gms.ads;

public class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
