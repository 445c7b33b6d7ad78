/*
 * Lacks the SDK's onAdClicked and onAdImpression.
 */
package com.google.android.gms.ads;

/** Stand-in for com.google.android.gms.ads.FullScreenContentCallback (Google Mobile Ads). */
public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
