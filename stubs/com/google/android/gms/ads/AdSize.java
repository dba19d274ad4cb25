/*
 * Stand-in for Google Mobile Ads' AdSize (not the vendor's code). Nothing reads a size back (the
 * AdView stand-in takes no room), so it keeps no width or height.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private AdSize() {
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
