/*
 * Stand-in for Google Mobile Ads' InitializationStatus (not the vendor's code). No caller reads it,
 * so it has no members.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
