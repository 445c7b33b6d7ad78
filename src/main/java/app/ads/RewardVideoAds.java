/*
 * Keeps at most one loaded RewardedAd and one InterstitialAd in a process-wide instance. load
 * requests whichever ad is missing and not already loading; the videoLoading and
 * interstitialLoading flags stop duplicate requests. show and showInterstitial clear their field
 * before showing, so each ad is shown once. The playing flag tracks whether full-screen content is
 * on screen. Callbacks read loadListener and rewardListener when an event fires, so a listener
 * that was replaced or cleared by reset misses later events.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import app.core.AppUtils;

/**
 * Process-wide holder of one rewarded video and one interstitial ad. A loaded ad stays until it
 * is shown; reset() only drops the listeners of the current screen.
 */
public class RewardVideoAds {

    public interface RewardedVideoListener {
        void onAdLoaded();
        void onAdFailed();
        void onAdOpened();
    }

    public interface RewardedVideoRewardListener {
        void onRewardEarned();
        void onClosed();
        void onRewardFailed(Exception e);
    }

    private static final String REWARDED_AD_UNIT_ID = "YOUR_REWARDED_AD_UNIT_ID";
    private static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    private static RewardVideoAds instance;

    private final Context appContext;
    private RewardedAd rewardedAd;
    private InterstitialAd interstitialAd;
    /**
     * True from RewardedAd.load until one of its callbacks. While true, load starts no second
     * video request.
     */
    private boolean videoLoading = false;
    private boolean interstitialLoading = false;
    /**
     * Set when either ad's full-screen content shows and cleared when it is dismissed or fails to
     * show. canShowInterstitial depends on it.
     */
    private boolean playing = false;
    private RewardedVideoListener loadListener;
    private RewardedVideoRewardListener rewardListener;

    private RewardVideoAds(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static synchronized RewardVideoAds getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new RewardVideoAds(context);
        }
        return instance;
    }

    /**
     * Loads a rewarded video and an interstitial unless one is already loaded or loading. The
     * listener (may be null) hears about the video; an already loaded video is reported at once.
     */
    public void load(Activity activity, RewardedVideoListener listener) {
        // Stored before the checks, so a video request already in flight reports to this newest
        // listener, not to the one that started it.
        loadListener = listener;
        if (rewardedAd != null) {
            if (listener != null) {
                listener.onAdLoaded();
            }
        } else if (!videoLoading) {
            videoLoading = true;
            RewardedAd.load(appContext, REWARDED_AD_UNIT_ID, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull RewardedAd ad) {
                    videoLoading = false;
                    rewardedAd = ad;
                    if (loadListener != null) {
                        loadListener.onAdLoaded();
                    }
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError error) {
                    videoLoading = false;
                    AppUtils.logDebug("RewardVideoAds", "reward video failed to load: " + error.getCode());
                    if (loadListener != null) {
                        loadListener.onAdFailed();
                    }
                }
            });
        }
        // Requested regardless of the video's state. No listener hears the interstitial's result;
        // callers poll isInterstitialLoaded.
        if (interstitialAd == null && !interstitialLoading) {
            interstitialLoading = true;
            InterstitialAd.load(appContext, INTERSTITIAL_AD_UNIT_ID, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd ad) {
                    interstitialLoading = false;
                    interstitialAd = ad;
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError error) {
                    interstitialLoading = false;
                    AppUtils.logDebug("RewardVideoAds", "interstitial failed to load: " + error.getCode());
                }
            });
        }
    }

    public boolean isVideoReady() {
        return rewardedAd != null;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Shows the loaded video. The listener hears onRewardEarned when the video has been watched,
     * onClosed when it is closed, and onRewardFailed when there is no video or it cannot be shown.
     */
    public void show(Activity activity, int coins, RewardedVideoRewardListener listener) {
        rewardListener = listener;
        // Copies the ad locally and then clears the field. A second show call therefore gets
        // onRewardFailed instead of showing the same ad twice. Nothing here reloads; the next load
        // call fetches a new video.
        final RewardedAd ad = rewardedAd;
        if (ad == null || activity == null) {
            if (listener != null) {
                listener.onRewardFailed(new IllegalStateException("no reward video loaded"));
            }
            return;
        }
        rewardedAd = null;
        // The coin amount is only logged. The reward itself is for the listener to grant.
        AppUtils.logDebug("RewardVideoAds", "show reward video for " + coins + " coins");
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                playing = true;
                // The opened event goes to the load listener, not to the reward listener.
                if (loadListener != null) {
                    loadListener.onAdOpened();
                }
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                playing = false;
                if (rewardListener != null) {
                    rewardListener.onClosed();
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError error) {
                playing = false;
                if (rewardListener != null) {
                    rewardListener.onRewardFailed(new Exception(error.getMessage()));
                }
            }
        });
        // Earning is reported only through this listener. A video closed before the reward is
        // earned produces onClosed without onRewardEarned.
        ad.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                if (rewardListener != null) {
                    rewardListener.onRewardEarned();
                }
            }
        });
    }

    public boolean isInterstitialLoaded() {
        return interstitialAd != null;
    }

    /**
     * Checks only that no ad is on screen, not that an interstitial is loaded. Callers pair it
     * with isInterstitialLoaded.
     */
    public boolean canShowInterstitial() {
        return !playing;
    }

    public void showInterstitial(final Activity activity) {
        // Taken out of the field before showing, just as show does with the video, so it cannot be
        // shown twice.
        final InterstitialAd ad = interstitialAd;
        if (ad == null || activity == null) {
            return;
        }
        interstitialAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                playing = true;
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                playing = false;
                // After dismissal, load requests new ads for whatever is missing, reporting the
                // video to the load listener current at that moment.
                load(activity, loadListener);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError error) {
                // A failed show does not reload. interstitialAd stays null until the next load
                // call.
                playing = false;
            }
        });
        ad.show(activity);
    }

    // Drops the listeners of the calling screen; a loaded ad is kept for the next screen.
    public void reset() {
        loadListener = null;
        rewardListener = null;
    }
}
