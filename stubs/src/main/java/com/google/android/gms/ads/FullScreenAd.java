package com.google.android.gms.ads;

/**
 * Shared part of the stand-in full-screen ads (not a class of the real SDK): an ad is shown once;
 * it reports shown, then, on the main thread, what the viewer did and its dismissal.
 */
public abstract class FullScreenAd {
    private final String adUnitId;
    private FullScreenContentCallback callback;
    private boolean shown = false;

    protected FullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Plays the ad; whileShown runs after it is shown and before it is dismissed. */
    protected void play(final Runnable whileShown) {
        final FullScreenContentCallback target = callback;
        if (shown) {
            if (target != null) {
                target.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.", MobileAds.ERROR_DOMAIN));
            }
            return;
        }
        shown = true;
        if (target != null) {
            target.onAdShowedFullScreenContent();
        }
        // No ad is put on screen: once the main thread runs this task, the viewer's action and the
        // dismissal follow at once, while the SDK waits for the user to close the full-screen ad.
        StandInAdNetwork.answer(new Runnable() {
            @Override
            public void run() {
                if (whileShown != null) {
                    whileShown.run();
                }
                if (target != null) {
                    target.onAdDismissedFullScreenContent();
                }
            }
        });
    }

    /** Answers a load for adUnitId on the main thread: the ad, or a no-fill. */
    protected static <T> void answerLoad(String adUnitId, final T ad, final AdLoadCallback<T> callback) {
        final boolean fills = adUnitId != null && StandInAdNetwork.fills(adUnitId);
        StandInAdNetwork.answer(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (fills) {
                    callback.onAdLoaded(ad);
                } else {
                    callback.onAdFailedToLoad(StandInAdNetwork.noFillError());
                }
            }
        });
    }
}
