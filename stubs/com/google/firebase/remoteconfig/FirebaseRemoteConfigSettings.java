/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (not the vendor's code). The
 * client stand-in has no server to fetch from at intervals, so the minimum fetch interval its
 * builder takes is not kept.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {
        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
