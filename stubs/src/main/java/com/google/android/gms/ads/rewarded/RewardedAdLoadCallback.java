package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

/** Stand-in for com.google.android.gms.ads.rewarded.RewardedAdLoadCallback (Google Mobile Ads). */
public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {
}
