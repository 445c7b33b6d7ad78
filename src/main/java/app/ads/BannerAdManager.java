/*
 * Shows a refreshing banner in a caller-supplied container by working through a fixed list of ad
 * unit ids as a waterfall. Each round starts at the first unit and moves to the next unit only
 * when the current one reports no fill. A java.util.Timer triggers rounds on its own thread, and
 * each request is posted to a Handler so the AdView is built on the handler's thread. The internal
 * AdListener then shows the banner, advances the waterfall or schedules a retry. The active,
 * paused and loading flags are shared by all of these paths; callers construct, call start, use
 * pause and resume to stop and restart refreshes, and call destroy last.
 */
package app.ads;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;

import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.core.AppUtils;

public class BannerAdManager {
    private Activity activity;
    private ViewGroup container;

    private AdView bannerView;
    private AdListener listener;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the manager, so
     * that thread must have a Looper; posted requests and AdView creation run there.
     */
    private Handler handler = new Handler();

    /**
     * Built once in the constructor and reused for every request.
     */
    private AdRequest adRequest;
    private Timer refreshTimer;
    /**
     * A TimerTask cannot be scheduled twice, so cancelRefresh nulls this together with the timer
     * and getRefreshTask then builds a fresh one.
     */
    private TimerTask refreshTask;

    /**
     * active is set by start and cleared only by destroy, and paused is toggled by pause and
     * resume. loading stays true from the moment a request is claimed until its outcome is
     * handled.
     */
    private boolean active = false;
    private boolean paused = false;
    private boolean loading = false;

    private ArrayList<String> adUnitIds;
    /**
     * Set to 0 at the start of each round and raised by one after each no-fill; once it equals the
     * list size, the round is over.
     */
    private int adUnitIndex;

    /**
     * resumeDelay applies after resume. noFillRetryDelay applies when a round runs out or a queued
     * request finds the state changed. errorRetryDelay follows any other error, and
     * refreshInterval follows a shown banner.
     */
    private long resumeDelay = 2500L;
    private long noFillRetryDelay = 15000; // 15 secs
    private long errorRetryDelay = 30000; // 30 secs
    private long refreshInterval = 60000; // 60 secs
    private AdListener internalListener;

    /**
     * When isTestDevice is true, the test device ids are registered with both the Google Mobile
     * Ads request configuration and the Audience Network AdSettings. Nothing loads until start.
     */
    public BannerAdManager(Activity activity, boolean isTestDevice) {
        this.initAdUnits();

        if (isTestDevice) {
            List<String> testDeviceIds = Arrays.asList(
                    "C9D3A32C815CE7E6093AFE855FE701E6",
                    "EBAC325E407C86E58B69EB1C4011A232",
                    "D98C446C4F32392EFD0D796B666E627C",
                    "C9D3A32C815CE7E6093AFE855FE701E6"
            );

            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);

            AdSettings.setDebugBuild(true);
            AdSettings.addTestDevices(Arrays.asList(
                    "cca71588-40a0-454b-b732-8092256361e9",
                    "2576e744-a9e7-43a6-b2ae-eceb7fc01b2f",
                    "9eaf00b6-ba84-4bc5-8359-b0e6d26766a0",
                    "HASHED ID"
            ));
        }

        this.adRequest = new AdRequest.Builder().build();
        // One listener instance serves every AdView created here, so every unit's callbacks feed
        // the same waterfall logic.
        this.internalListener = this.createAdListener();
        this.activity = activity;
    }

    /**
     * Clears paused and starts a new round from the first unit after 2.5 s rather than
     * immediately; it does nothing before start or after destroy.
     */
    public void resume() {
        try {
            if (this.active) {
                this.paused = false;
                this.scheduleRefresh(resumeDelay);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * If a request is already in flight, loadAdUnit returns at once and this call only replaces
     * the listener and the container.
     */
    public void start(ViewGroup container, AdListener adListener) {
        try {
            this.active = true;
            this.listener = adListener;
            this.container = container;
            this.loadAdUnit(true);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Returns without effect when the manager was never started or was already destroyed, so a
     * second call changes nothing.
     */
    public void destroy() {
        try {
            if (this.active) {
                this.loading = false;
                this.active = false;
                this.paused = false;

                this.cancelRefresh();
                this.destroyAdView();
                if (this.container != null) {
                    this.container.removeAllViews();
                }

                if (this.adUnitIds != null) {
                    this.adUnitIds.clear();
                    this.adUnitIds = null;
                }
                // A load still queued on the handler is dropped. With handler and activity nulled,
                // a refresh task already underway fails its null checks and does nothing. start
                // after destroy reports a -1 failure for the same reason.
                this.internalListener = null;
                this.adUnitIds = null;
                this.adRequest = null;
                this.handler.removeCallbacksAndMessages(null);
                this.handler = null;
                this.activity = null;
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Only stops the timer; a request already sent keeps running.
     */
    public void pause() {
        try {
            if (this.active) {
                this.paused = true;
                this.cancelRefresh();
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private void destroyAdView() {
        try {
            if (this.bannerView != null) {
                // Detach the listener first so late callbacks from the discarded view do not reach
                // the waterfall logic.
                this.bannerView.setAdListener(null);
                this.bannerView.destroy();
                this.bannerView = null;
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so each call discards the old timer and
     * creates a new one with its own thread; at most one refresh is pending at a time.
     */
    private void scheduleRefresh(long delay) {
        this.cancelRefresh();
        if (this.refreshTimer == null) {
            this.refreshTimer = new Timer();
        }

        this.refreshTimer.schedule(getRefreshTask(), delay);
        // Integer division, so a 2500 ms delay logs as 2 seconds.
        AppUtils.logDebug("BannerAdWaterfall", "Scheduling ad refresh in " + (delay / 1000) + " seconds");
    }

    private void cancelRefresh() {
        try {
            if (this.refreshTimer != null) {
                this.refreshTimer.cancel();
                this.refreshTimer = null;
                this.refreshTask = null;
                AppUtils.logDebug("BannerAdWaterfall", "Scheduling ad stopped!");
            }
        } catch (Exception e) {
            // Drop both references even if cancel threw, so the next schedule starts from a new
            // timer and task.
            this.refreshTimer = null;
            this.refreshTask = null;
            AppUtils.logException(e);
        }

    }

    /**
     * Runs on the timer's thread and starts a new round from the first unit; loadAdUnit hands the
     * AdView work to the handler.
     */
    private TimerTask getRefreshTask() {
        if (this.refreshTask == null) {
            this.refreshTask = new TimerTask() {
                public void run() {
                    if (activity != null && handler != null && active) {
                        AppUtils.logDebug("BannerAdWaterfall", "getRefreshTimerTask -> run");
                        loadAdUnit(true);
                    }
                }
            };
        }

        return this.refreshTask;
    }

    /**
     * List order is the waterfall order, and index 0 is tried first in every round.
     */
    private void initAdUnits() {
        adUnitIds = new ArrayList<>();
        adUnitIds.add("YOUR_AD_UNIT_ID_1");
        adUnitIds.add("YOUR_AD_UNIT_ID_2");
        adUnitIds.add("YOUR_AD_UNIT_ID_3");
        adUnitIds.add("YOUR_AD_UNIT_ID_4");
    }

    /**
     * Claims the loading flag, picks the unit and posts the request. Worked case with the four
     * units: if every unit reports no fill, requests go out for index 0, 1, 2 and 3. Index 4 then
     * fails the bounds check, which clears loading, schedules a new round in 15 s and reports
     * NO_FILL to the caller.
     */
    private void loadAdUnit(boolean resetIndex) {
        try {
            // Any call that arrives while a request is in flight, such as a refresh scheduled by
            // resume, is dropped.
            if (!this.loading) {
                this.loading = true;
                if (resetIndex) {
                    this.adUnitIndex = 0;
                } else {
                    ++this.adUnitIndex;
                }

                AppUtils.logDebug("BannerAdWaterfall", "loadAdUnit -> adUnitIndex:" + this.adUnitIndex);

                // Failing here ends the round with a -1 error and schedules no retry, so only
                // start or resume can load again.
                if (activity != null
                        && handler != null
                        && adRequest != null
                        && internalListener != null
                        && container != null
                        && active
                        && !paused) {
                    if (adUnitIndex > -1 && adUnitIndex < adUnitIds.size()) {
                        // loadAdUnit can run on the timer thread, so AdView work is moved onto the
                        // handler's thread.
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because pause or destroy can happen between
                                // posting and running.
                                if (activity != null
                                        && handler != null
                                        && adRequest != null
                                        && internalListener != null
                                        && container != null
                                        && active
                                        && !paused
                                        && adUnitIndex > -1
                                        && adUnitIndex < adUnitIds.size()) {
                                    AppUtils.logDebug("BannerAdWaterfall", "loadAdUnit -> request: " + adUnitIndex);
                                    // Each attempt uses a new AdView because an AdView's ad unit
                                    // id can be set only once.
                                    destroyAdView();
                                    bannerView = new AdView(activity);
                                    bannerView.setAdSize(AdSize.BANNER);
                                    bannerView.setAdUnitId(adUnitIds.get(adUnitIndex));
                                    bannerView.setAdListener(internalListener);
                                    bannerView.loadAd(adRequest);
                                } else {
                                    // Unlike the -1 path above, this path schedules a retry in 15
                                    // s and reports NO_FILL.
                                    loading = false;
                                    scheduleRefresh(noFillRetryDelay);
                                    if (listener != null) {
                                        listener.onAdFailedToLoad(
                                                new LoadAdError(
                                                        AdRequest.ERROR_CODE_NO_FILL,
                                                        "AdRequest.ERROR_CODE_NO_FILL",
                                                        "BannerAdWaterfall",
                                                        null,
                                                        null));
                                    }
                                }
                            }
                        });
                    } else {
                        loading = false;
                        scheduleRefresh(noFillRetryDelay);
                        if (listener != null) {
                            listener.onAdFailedToLoad(
                                    new LoadAdError(
                                            AdRequest.ERROR_CODE_NO_FILL,
                                            "AdRequest.ERROR_CODE_NO_FILL",
                                            "BannerAdWaterfall",
                                            null,
                                            null));
                        }
                    }
                } else {
                    AppUtils.logDebug("BannerAdWaterfall", "loadAdUnit -> onAdFailedToLoad:" + this.adUnitIndex);
                    this.loading = false;
                    if (this.listener != null) {
                        this.listener.onAdFailedToLoad(
                                new LoadAdError(
                                        -1,
                                        "NA",
                                        "BannerAdWaterfall",
                                        null,
                                        null));
                    }
                }
            }
        } catch (Exception e) {
            // Clear the flag so an exception does not block every later request.
            loading = false;
            AppUtils.logException(e);
        }
    }

    /**
     * Both load outcomes clear loading first, so the next step can claim it.
     */
    private AdListener createAdListener() {
        return new AdListener() {
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                try {
                    loading = false;
                    int errorCode = loadAdError.getCode();
                    AppUtils.logDebug("BannerAdWaterfall", "onAdFailedToLoad -> adUnitIndex:" + adUnitIndex + " errorCode:" + errorCode);

                    // A no-fill moves to the next unit without telling the caller. Any other error
                    // abandons the round, is forwarded to the caller, and the next round starts
                    // from index 0 after 30 s.
                    if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                        loadAdUnit(false);
                    } else {
                        scheduleRefresh(errorRetryDelay);
                        if (listener != null) {
                            listener.onAdFailedToLoad(loadAdError);
                        }
                    }
                } catch (Exception e) {
                    // The original error is forwarded, but no retry is scheduled.
                    AppUtils.logException(e);
                    if (listener != null) {
                        listener.onAdFailedToLoad(loadAdError);
                    }
                }

            }

            public void onAdLoaded() {
                try {
                    loading = false;
                    AppUtils.logDebug("BannerAdWaterfall", "onAdLoaded -> adUnitIndex:" + adUnitIndex);

                    // When the manager was paused or destroyed while the request was in flight,
                    // the loaded view is not shown, no refresh is scheduled and the caller gets a
                    // -1 error.
                    if (container != null && bannerView != null && active && !paused) {
                        // Remove the old views first so the container holds only the newest
                        // banner; the previous AdView was already destroyed when this one was
                        // created.
                        container.removeAllViews();
                        container.addView(bannerView);
                        scheduleRefresh(refreshInterval);
                        if (listener != null) {
                            listener.onAdLoaded();
                        }
                    } else if (listener != null) {
                        listener.onAdFailedToLoad(
                                new LoadAdError(
                                        -1,
                                        "NA",
                                        "BannerAdWaterfall",
                                        null,
                                        null));
                    }
                } catch (Exception e) {
                    AppUtils.logException(e);
                    if (listener != null) {
                        listener.onAdFailedToLoad(
                                new LoadAdError(
                                        -1,
                                        "NA",
                                        "BannerAdWaterfall",
                                        null,
                                        null));
                    }
                }
            }

            // Opened and closed events are forwarded unchanged and leave the waterfall state
            // untouched.
            public void onAdClosed() {
                if (listener != null) {
                    listener.onAdClosed();
                }
            }

            public void onAdOpened() {
                if (listener != null) {
                    listener.onAdOpened();
                }
            }
        };
    }
}
