package com.google.android.gms.ads.rewarded;

/** Stand-in for com.google.android.gms.ads.rewarded.RewardItem (Google Mobile Ads): the reward earned. */
public interface RewardItem {
}
