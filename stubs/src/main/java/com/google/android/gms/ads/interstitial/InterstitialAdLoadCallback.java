package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

/** Stand-in for com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback (Google Mobile Ads). */
public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
