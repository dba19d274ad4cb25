/*
 * Stand-in for Google Mobile Ads' RequestConfiguration (not the vendor's code). Nothing reads the
 * configuration back, so the test device ids its builder takes are not kept.
 */
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
    private RequestConfiguration() {
    }

    public static class Builder {
        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
