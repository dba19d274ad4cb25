/*
 * Stand-in for Google Mobile Ads' AdSize (not the vendor's code): a plain width/height holder in dp.
 * The anchored adaptive banner takes the given width and the standard banner height of 50 dp.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }
}
