/*
 * Stand-in for Google Mobile Ads' AdView (not the vendor's code; the ads SDK is not served here).
 * A plain empty View that callers add to their layout; it takes an ad unit and size without keeping
 * them, as nothing reads them back, and loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /** Loads nothing: there is no ad server. */
    public void loadAd(AdRequest adRequest) {
    }

    /** With no ad loaded it takes no room. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }
}
