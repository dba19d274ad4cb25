/* Stand-in for Google Mobile Ads' AdRequest (not the vendor's code): an empty request holder. */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
