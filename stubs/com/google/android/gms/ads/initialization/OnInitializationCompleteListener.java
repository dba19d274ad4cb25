/* Stand-in for Google Mobile Ads' OnInitializationCompleteListener (not the vendor's code). */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
