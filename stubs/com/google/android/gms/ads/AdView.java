/*
 * Stand-in for Google Mobile Ads' AdView (not the vendor's code; the ads SDK is not served here).
 * A plain empty View that callers add to their layout; it keeps its ad unit and size and loads
 * nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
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
