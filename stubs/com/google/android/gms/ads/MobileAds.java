/*
 * Stand-in for Google Mobile Ads' MobileAds (not the vendor's code). initialize() has nothing to
 * start and calls the listener back at once; setRequestConfiguration() has no ad requests to apply
 * the configuration to, so it keeps nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
