package com.google.android.gms.ads;

/** Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads). */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
