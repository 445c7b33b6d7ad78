package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * Stand-in for com.google.android.gms.ads.rewarded.RewardedAd (Google Mobile Ads): loads unless
 * the stand-in network reports no fill; shown, the video plays to its end, so the viewer earns the
 * reward, then it is dismissed.
 */
public class RewardedAd extends FullScreenAd {
    private RewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback callback) {
        answerLoad(adUnitId, new RewardedAd(adUnitId), callback);
    }

    public void show(Activity activity, final OnUserEarnedRewardListener listener) {
        play(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // The reward item has no amount or type, unlike the real RewardItem, which
                    // provides getAmount and getType.
                    listener.onUserEarnedReward(new RewardItem() {
                    });
                }
            }
        });
    }
}
