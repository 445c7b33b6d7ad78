/*
 * Runs the puzzle list screen: a vertical list of puzzle sections whose taps open puzzle details,
 * purchase, cropping, category, section or history screens, alongside reward, rating, share and
 * announcement dialogs and ads. onCreate waits 300 ms, initAdsAndLoad builds the adapter on a
 * worker thread, and setupRecyclerView is then posted back through handler to wire up the list,
 * dialogs, database listener and ad loading. Once ads load, runnables at 250, 1750 and 2000 ms
 * handle an interstitial, then one notification, event or periodic prompt plus the returning
 * reward, then a second ad check. Counters and flags persist in SettingManager.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.base.BaseActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import cache.ImageCache;

import app.progress.CompletionRecord;
import app.progress.PuzzleItem;
import app.progress.PuzzleListDatabase;
import app.progress.PuzzleSection;

import app.ads.AdsLoader;
import app.ads.RewardVideoAds;

import app.core.AppUtils;
import app.core.BillingHelper;
import app.core.InAppEventsManager;
import app.core.PermissionChecker;
import app.core.ReturnIntervalConfig;
import app.core.SettingManager;

import app.puzzle.list.PuzzleListAdapter;
import app.puzzle.list.PuzzleListListener;
import app.puzzle.list.PuzzleRowViewHolder;
import app.puzzle.list.PuzzleItemViewHolder;
import app.puzzle.list.SortOrder;

import dialogs.MessageDialog;
import dialogs.PuzzleItemDialog;
import dialogs.PuzzlePackDialog;
import dialogs.PurchaseDialog;
import dialogs.RewardDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.CustomLinearLayoutManager;

/**
 * Serves both as the tap listener for the list adapter and as a change listener on the puzzle
 * database. Every database callback posts its adapter notification through handler rather than
 * touching the adapter directly, so list updates always run on the thread that owns handler.
 */
public class PuzzleListActivity extends BaseActivity implements PuzzleListListener, PuzzleListDatabase.DataChangedListener {
    /**
     * Shared database singleton. It is assigned in loadPuzzleList on the worker thread and set to
     * null in onDestroy, so most methods check it for null before use.
     */
    PuzzleListDatabase puzzleManager;

    /**
     * Reward and interstitial ad wrapper, assigned in initAdsAndLoad. showRewardCoins and
     * showBoosterReceived do nothing while it is null, so coins are neither granted nor animated.
     */
    RewardVideoAds rewardVideoAds;

    /**
     * Assigned only in setupRecyclerView, together with layoutManager. Code that can run earlier,
     * such as refreshVisibleHolders or showPeriodicPrompts, checks both for null.
     */
    private RecyclerView recyclerView;
    /**
     * Built in loadPuzzleList on the worker thread, before the RecyclerView exists. The database
     * callbacks skip their notification while it is still null.
     */
    private PuzzleListAdapter adapter;
    private CustomLinearLayoutManager layoutManager;

    /**
     * Both dialogs are created in initDialogs. showPuzzleDetails and showPurchaseDialog
     * dereference them without a null check, so those paths must not run before setupRecyclerView
     * has finished.
     */
    PuzzleItemDialog puzzleItemDialog;
    PurchaseDialog purchaseDialog;
    private MessageDialog shareDialog;
    private MessageDialog ratingDialog;
    /**
     * Created lazily on a long click and reset to null after every result or cancel, so each
     * deletion prompt is built fresh for the tapped item.
     */
    private MessageDialog deleteDialog;
    private MessageDialog dailyRewardDialog;

    /**
     * A single RewardDialog reused by every notification type. Each show method calls reset and
     * installs its own listener, so only the most recently configured listener receives button
     * results.
     */
    private RewardDialog rewardNotificationDialog;

    private MessageDialog iosAnnouncementDialog;

    private BillingHelper billingHelper;

    /**
     * Rebuilt on every call to showPuzzlePackDialog. It is set to null when a sort is chosen
     * without a usable order or adapter.
     */
    private PuzzlePackDialog puzzlePackDialog;


    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread. Every delayed UI step goes through it, and onDestroy removes all
     * pending callbacks so none of them runs against released objects.
     */
    final Handler handler = new Handler();

    /**
     * Logs a single "action" entry under the given event name. It uses the application context so
     * that logging never holds on to the activity.
     */
    private void trackEvent(String event, String item) {
        Bundle bundle = new Bundle();
        bundle.putString("action", item);
        AppUtils.logEvent(getApplicationContext(), event, bundle);
    }


    /**
     * Wall-clock time in milliseconds of the most recent scroll-state change, written by the
     * scroll listener and read by refreshVisibleHolders to debounce row refreshes.
     */
    long lastScrollTime = 0;

    /**
     * Schedules one row refresh 1000 ms later. It only runs if no scroll-state change happened
     * during that second and the list is idle. Example: scrolling goes idle at t=0, so
     * lastScrollTime is 0 and the check runs at t=1000, where 1000-0 passes. If a drag starts at
     * t=400, lastScrollTime becomes 400 and the check at t=1000 sees 600 and skips; the idle event
     * that ends that drag posts its own check.
     */
    private void refreshVisibleHolders() {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        long now = new Date().getTime();
                        // The delay and the threshold are both 1000 ms, so only the runnable
                        // posted by the latest idle event normally passes; earlier runnables see a
                        // newer lastScrollTime and return.
                        if (now - lastScrollTime >= 1000) {
                            if (layoutManager != null && recyclerView != null) {
                                if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                                    // Both positions come from the layout manager's current
                                    // layout. When no item is laid out they are typically
                                    // NO_POSITION (-1), which makes the loop run once for -1 and
                                    // find no holder.
                                    int first = layoutManager.findFirstVisibleItemPosition();
                                    int last = layoutManager.findLastVisibleItemPosition();
                                    for (int n = first; n <= last; n++) {
                                        // Scrolling can resume while this loop runs, so the state
                                        // is checked again before each row and the loop stops as
                                        // soon as the list moves.
                                        if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                                            break;
                                        }
                                        // Returns null for positions that have no bound holder;
                                        // the instanceof test below filters out null as well as
                                        // any holder that is not a puzzle row.
                                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(n);
                                        if (holder instanceof PuzzleRowViewHolder) {
                                            ((PuzzleRowViewHolder) holder).refreshItems(n);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in the refresh is only logged, so a bad row cannot crash the
                        // list.
                        AppUtils.logException(e);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Reports true if any of the screen's nine dialogs is on screen, counting dialogs not yet
     * created as hidden. Callers use it to avoid opening an interstitial or the returning-reward
     * dialog on top of another dialog.
     */
    final boolean isAnyDialogShowing() {
        boolean dialogShowing = false;
        if (puzzleItemDialog != null && puzzleItemDialog.isShowing()) {
            dialogShowing = true;
        }
        if (deleteDialog != null && deleteDialog.isShowing()) {
            dialogShowing = true;
        }
        if (ratingDialog != null && ratingDialog.isShowing()) {
            dialogShowing = true;
        }
        if (shareDialog != null && shareDialog.isShowing()) {
            dialogShowing = true;
        }
        if (dailyRewardDialog != null && dailyRewardDialog.isShowing()) {
            dialogShowing = true;
        }
        if (purchaseDialog != null && purchaseDialog.isShowing()) {
            dialogShowing = true;
        }
        if (rewardNotificationDialog != null && rewardNotificationDialog.isShowing()) {
            dialogShowing = true;
        }
        if (iosAnnouncementDialog != null && iosAnnouncementDialog.isShowing()) {
            dialogShowing = true;
        }
        if (puzzlePackDialog != null && puzzlePackDialog.isShowing()) {
            dialogShowing = true;
        }
        return dialogShowing;
    }

    /**
     * Set by requestRewardVideo and cleared by onRewardVideoResult, by the video's onClosed
     * callback and by showReturningRewardDialog, so repeated button taps cannot start a second
     * video while one is in progress.
     */
    private boolean rewardVideoPending = false;
    /**
     * Final step of every reward-video request, called after the video is watched, after it fails
     * and when no video was ready. It resets the ad, closes the daily reward dialog, grants the
     * coins through showRewardCoins with a 150 ms delay and a confirmation dialog, and logs the
     * outcome.
     */
    private void onRewardVideoResult(int rewardAmount, boolean watched) {
        try {
            AppUtils.logInfo("PuzzleListActivity", "awardCoinsForWatchingRewardVideo");
            if (rewardVideoAds != null) {
                rewardVideoAds.reset();
            }
            if (dailyRewardDialog != null) {
                dailyRewardDialog.dismiss();
            }
            // Coins are granted whether or not the video was watched; watched only chooses between
            // the with-video and no-video message texts in showRewardCoins.
            showRewardCoins(rewardAmount, watched, 150, true);
            // report stats
            String result = "on_reward_Video_watched";
            Bundle bundle = new Bundle();
            bundle.putString("purchase_item_price", String.valueOf(rewardAmount));
            bundle.putString("purchase_item_id", "dailyRewardVideo");
            bundle.putString("action", result);
            // hasError is the inverse of watched, so a failed or unavailable video is logged as an
            // error in the billing event.
            bundle.putBoolean("hasError", !watched);
            AppUtils.logEvent(getApplicationContext(), "in_app_billing", bundle);
            if (!watched) {
                trackEvent("rewarded_video_stats", "dailyRVideo_watched_has_error");
            } else {
                trackEvent("rewarded_video_stats", "dailyRVideo_watched");
            }
            // Cleared last, after the dialog and stats work, so a new request is accepted only
            // once this result has been handled.
            rewardVideoPending = false;
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Runs on the worker thread started by initAdsAndLoad. It reads the sections, computes the
     * screen size passed to the adapter, builds the adapter and then posts setupRecyclerView
     * through handler, so all view work happens on the main thread.
     */
    private void loadPuzzleList(Bundle extras) {
        billingHelper = BillingHelper.getInstance(this);
        puzzleManager = PuzzleListDatabase.getInstance(this);
        ArrayList<PuzzleSection> puzzleListSections = puzzleManager.getSections(true);
        int[] screenSize = AppUtils.getScreenSize(this);
        // A tablet in any orientation other than landscape gets screenSize[1] as its width and
        // screenSize[0] as its height; every other device passes the two values in order.
        boolean isLargeScreen = (AppUtils.isTablet(this) && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
        int screenWidth = isLargeScreen ? screenSize[1] : screenSize[0];
        int screenHeight = isLargeScreen ? screenSize[0] : screenSize[1];
        SettingManager settings = SettingManager.getInstance(this);
        // When the setting has never been stored, completed-last sorting is the default in debug
        // builds and the plain default order everywhere else.
        SortOrder sortOrder = settings.getBoolean("sortItemsByCompletedLast", AppUtils.isDebugMode()) ? SortOrder.DEFAULT_COMPLETED_LAST : SortOrder.DEFAULT;
        adapter = new PuzzleListAdapter(puzzleListSections, sortOrder, screenWidth, screenHeight, this, this);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The 50 ms post moves this step off the worker thread; the adapter is already
                // complete at this point.
                setupRecyclerView(extras);
            }
        }, 50);
    }

    /**
     * Creates the puzzle, purchase, rating, share, daily reward, notification and announcement
     * dialogs with their listeners. It is called once from setupRecyclerView, and every show
     * method that uses these dialogs depends on it having run.
     */
    private void initDialogs() {
        puzzleItemDialog = new PuzzleItemDialog(this, new PuzzleItemDialog.Listener() {
            @Override
            public void onPlay(final PuzzleItem puzzleItem, final boolean fromHistory, final boolean allowRotation, final String puzzleMetaDataPath, final String puzzleImagePath, final String puzzleUUID, final int earnCoinsOnCompletion, final int earnStarsOnCompletion) {
                final Intent intent = new Intent(PuzzleListActivity.this, PuzzlePlayActivity.class);
                intent.putExtra("puzzleItem", puzzleItem.toBundle());
                intent.putExtra("fromHistory", fromHistory);
                intent.putExtra("rotationEnabled", allowRotation);
                intent.putExtra("puzzleUUID", puzzleUUID);
                intent.putExtra("metaDataPath", puzzleMetaDataPath);
                intent.putExtra("puzzleImagePath", puzzleImagePath);
                intent.putExtra("puzzleCoinAward", earnCoinsOnCompletion);
                intent.putExtra("puzzleStarAward", earnStarsOnCompletion);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The image cache is cleared before each switch to another screen so its
                        // bitmaps are not held while that screen loads.
                        clearImageCache();
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                        ActivityCompat.finishAffinity(PuzzleListActivity.this);
                        // The loading state is turned off only after the activity switch has been
                        // started.
                        puzzleItemDialog.setLoading(false);
                    }
                }, 300);
            }
            @Override
            public void onCancel() {}
        });

        purchaseDialog = new PurchaseDialog(this, new PurchaseDialog.Listener() {
            @Override
            public void onPurchased(ArrayList<PuzzleItem> puzzleItems) {
                if (purchaseDialog != null) {
                    purchaseDialog.dismiss();
                }
            }
            @Override
            public void onUnlock(PuzzleItem puzzleItem, int coinPrice) {
                purchaseDialog.dismiss();
                // charge the coins, keep the puzzle as bought and open it
                puzzleManager.spendCoins(coinPrice);
                puzzleManager.addToPurchasedPuzzles(puzzleItem);
                updateCoinCounter(true);
                showPuzzleDetails(puzzleItem);
            }
            @Override
            public void onGetCoins() {
                if (purchaseDialog != null) {
                    // The busy state is cleared before the dialog is dismissed so the dialog does
                    // not close while still marked busy.
                    setPurchaseBusy(false);
                    purchaseDialog.dismiss();
                }
            }
            @Override
            public void onClose() {
                if (purchaseDialog != null) {
                    purchaseDialog.dismiss();
                }
            }
            @Override
            public void onCancel() { }
        });

        ratingDialog = new MessageDialog(this, true, new MessageDialog.Listener() {
            @Override
            public void onResult(String result) {
                if (ratingDialog != null) {
                    if (result.equalsIgnoreCase("Positive")) {
                        trackEvent("PeriodicalRate", "cancel");
                    } else if (result.equalsIgnoreCase("Negative")) {
                        trackEvent("PeriodicalRate", "never");
                        SettingManager.getInstance(PuzzleListActivity.this).putString("askUserToRate", "false");
                    } else if (result.equalsIgnoreCase("Neutral")) {
                        trackEvent("PeriodicalRate", "rate");
                        requestInAppReview(new ResultCallback() {
                            @Override
                            public void onResult(Object obj) {
                                try {
                                    // On success, LastRateTime becomes non-zero, which blocks the
                                    // rating prompt because it requires lastRated == 0. The
                                    // counter is set to 10, which fails the zero check in
                                    // requestInAppReview so the review is not requested again.
                                    if ((boolean) obj) {
                                        trackEvent("PeriodicalRate", "rateInApp");
                                        SettingManager.getInstance(PuzzleListActivity.this).putString("LastRateTime", String.valueOf(new Date().getTime()));
                                        SettingManager.getInstance(PuzzleListActivity.this).putString("inAppReviewCounter", "10");
                                    } else {
                                        trackEvent("PeriodicalRate", "rateDialog");
                                        if (promoController != null) {
                                            promoController.onRateDismissed(false);
                                        }
                                    }
                                } catch (Exception e) {
                                    AppUtils.logException(e);
                                }
                            }
                        });
                    }
                    // The dialog closes right away, even though the in-app review result arrives
                    // later through the callback.
                    ratingDialog.dismiss();
                }
            }
            @Override
            public void onCancel() {
                trackEvent("PeriodicalRate", "close");
            }
        });
        // The arguments are the title, icon and message, followed by label and icon pairs for the
        // close, never and rate buttons.
        ratingDialog.setContent(R.string.enjoying_game, R.drawable.ic_grade_white_48dp,
                R.string.please_rate_us_message,
                R.string.close, R.drawable.ic_clear_white_48dp,
                R.string.never, R.drawable.ic_do_not_disturb_white_48dp,
                R.string.rate, R.drawable.ic_grade_gold_48dp);
        ratingDialog.applyStyle();
        ratingDialog.applyDefaults();
        // With this off, only a button or the back key can close the dialog; a touch outside it
        // does nothing.
        ratingDialog.setCanceledOnTouchOutside(false);

        shareDialog = new MessageDialog(this, true, new MessageDialog.Listener() {
            @Override
            public void onResult(String result) {
                if (shareDialog != null) {
                    if (result.equalsIgnoreCase("Positive")) {
                        // no action
                    } else if (result.equalsIgnoreCase("Negative")) {
                        SettingManager.getInstance(PuzzleListActivity.this).putString("askUserToShare", "false");
                    } else if (result.equalsIgnoreCase("Neutral")) {
                        if (promoController != null) {
                            promoController.onShareRequested();
                        }
                    }
                    shareDialog.dismiss();
                }
            }
            @Override
            public void onCancel() { }
        });
        shareDialog.setContent(R.string.share_us, R.drawable.ic_share_white_48dp,
                R.string.please_share_us_message,
                R.string.close, R.drawable.ic_clear_white_48dp,
                R.string.never, R.drawable.ic_do_not_disturb_white_48dp,
                R.string.share, R.drawable.ic_share_gold_48dp);
        shareDialog.applyStyle();
        shareDialog.applyDefaults();
        shareDialog.setCanceledOnTouchOutside(false);

        dailyRewardDialog = new MessageDialog(this, true, new MessageDialog.Listener() {
            @Override
            public void onResult(String result) {
                if (dailyRewardDialog != null) {
                    Bundle bundle = new Bundle();
                    if (result.equalsIgnoreCase("Neutral")) {
                        bundle.putBoolean("collect_returning_reward", true);
                        dailyRewardDialog.dismiss();
                        showRewardCoins(50, true, 100, false);
                    } else if (result.equalsIgnoreCase("Negative")) {
                        bundle.putBoolean("cancel_returning_reward", true);
                        dailyRewardDialog.dismiss();
                    } else if (result.equalsIgnoreCase("Positive")) {
                        bundle.putBoolean("collect_returning_reward_video", true);
                        requestRewardVideo(100);
                    }
                    // The event is logged for every result; for a result that matches none of the
                    // three branches the bundle is empty.
                    AppUtils.logEvent(PuzzleListActivity.this, "returning_reward", bundle);
                }
            }
            @Override
            public void onCancel() {
                // Cancelling hides the returning-reward banner without collecting anything.
                // hasActiveReturningReward was already set to false when the dialog was shown.
                showBanner(View.GONE, null, false, false);
            }
        });
        dailyRewardDialog.setContent(R.string.daily_reward, R.drawable.ic_reward_with_star_white_48dp,
                R.string.daily_reward_message,
                R.string.collect_more_reward, R.drawable.ic_ad_play_white_48dp,
                R.string.cancel, R.drawable.ic_clear_white_48dp,
                R.string.collect_reward, R.drawable.ic_puzzle_gold_coin_48dp);

        // Created once and configured by the notification show methods each time it is used.
        rewardNotificationDialog = new RewardDialog(this, true);
        rewardNotificationDialog.setCanceledOnTouchOutside(false);

        iosAnnouncementDialog = new MessageDialog(this, true, new MessageDialog.Listener() {
            @Override
            public void onResult(String result) {
                if (iosAnnouncementDialog != null) {
                    if (result.equalsIgnoreCase("Positive")) {
                        // no action
                    } else if (result.equalsIgnoreCase("Negative")) {
                        // no action
                    } else if (result.equalsIgnoreCase("Neutral")) {
                        if (promoController != null) {
                            SettingManager.getInstance(PuzzleListActivity.this).putString("seenIosAnnouncementCount", "100");
                            promoController.onShareRequested();
                        }
                    }
                    iosAnnouncementDialog.dismiss();
                }
            }
            @Override
            public void onCancel() { }
        });
        iosAnnouncementDialog.setContent(R.string.ios_version, R.drawable.ic_apple_logo_48dp,
                R.string.please_share_ios_version_message,
                R.string.close, R.drawable.ic_clear_white_48dp,
                -1, -1,
                R.string.share, R.drawable.ic_share_gold_48dp);
        iosAnnouncementDialog.applyStyle();
        iosAnnouncementDialog.applyDefaults();
        iosAnnouncementDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Runs on the main thread once the adapter exists. It creates the layout manager, attaches the
     * adapter, hooks up the sort button and scroll listener, and then creates the dialogs,
     * registers for database changes and loads ads. A failure at any step is only logged and skips
     * all the steps after it.
     */
    private void setupRecyclerView(final Bundle extras) {
        try {
            layoutManager = new CustomLinearLayoutManager(this, RecyclerView.VERTICAL, false);
            recyclerView = findViewById(R.id.puzzleLists);
            recyclerView.setLayoutManager(layoutManager);
            // layout optimization
            recyclerView.setHasFixedSize(true);
            if (!AppUtils.isLowEndDevice()) {
                // On capable devices the off-screen cache holds as many holders as there are rows,
                // so rows scrolled away stay bound instead of being rebound. The count is read
                // only once here and does not follow later inserts.
                recyclerView.setItemViewCacheSize(adapter.getItemCount());
            }
            recyclerView.setAdapter(adapter);
            findViewById(R.id.btnSortList).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPuzzlePackDialog();
                }
            });

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    lastScrollTime = new Date().getTime();
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                            PuzzleListActivity.super.showToolbar();
                        } else {
                            PuzzleListActivity.super.hideToolbar();
                        }
                        refreshVisibleHolders();
                    }
                }
            });


            // Must run before the ad callback's runnables, which read the dialogs, and before any
            // tap can reach showPuzzleDetails or showPurchaseDialog.
            initDialogs();
            setViewMode(0);
            if (puzzleManager != null) {
                // adding listener here
                puzzleManager.addDataChangedListener(this);
            }
            // All three follow-up runnables are scheduled only when the loader reports true. If it
            // reports false, no notification, in-app event, periodic prompt or returning reward is
            // handled during this launch.
            AdsLoader.getInstance(this).load(this, false, getAdPlacement(), new ResultCallback() {
                @Override
                public void onResult(Object obj) {
                    if ((boolean) obj) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The extras are the launch extras only when the activity was
                                // created fresh, so an interstitial requested by the launching
                                // intent is not shown again after recreation.
                                showInterstitialIfRequested(extras);
                            }
                        }, 250);

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Priority order: a notification dialog first; otherwise a pending
                                // in-app event; otherwise periodic prompts, and only while neither
                                // the puzzle nor the purchase dialog is open. The returning-reward
                                // check runs after this chain whatever it did.
                                if (puzzleManager != null && puzzleItemDialog != null && purchaseDialog != null) {
                                    // in case we are called from notification:
                                    if (!handleNotificationIntent(extras)) {
                                        if (!handleInAppEvent()) {
                                            if (!puzzleItemDialog.isShowing() && !purchaseDialog.isShowing()) {
                                                showPeriodicPrompts();
                                            }
                                        }
                                    }
                                    checkReturningReward();
                                }
                            }
                        }, 1750);

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The interstitial opens only when no dialog is visible and no
                                    // reward video is playing. If rewardVideoAds is null, no
                                    // interstitial is shown. refreshAdState runs either way.
                                    if(!isAnyDialogShowing()){
                                        if(rewardVideoAds != null && !rewardVideoAds.isPlaying()) {
                                            showInterstitialAd();
                                        }
                                    }
                                    refreshAdState();
                                } catch (Exception e) {
                                    AppUtils.logException(e);
                                }
                            }
                        }, 2000);
                    }
                }
            });
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Adds the coins to the database at once, then after the given delay shows the earned message,
     * with "XX" replaced by the amount. Nothing happens, including no award, unless the ads
     * wrapper and database exist and the amount is positive.
     */
    private void showRewardCoins(final int coinsEarned, final boolean withVideo, int delay, final boolean showDialog) {
        try {
            if (rewardVideoAds != null && puzzleManager != null && coinsEarned > 0) {
                puzzleManager.awardCoins(coinsEarned);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The no-video text replaces the default text when withVideo is false, so
                        // the two messages differ only in wording; both substitute the same
                        // amount.
                        String message = getResources().getString(R.string.reward_video_coin_earned).replace("XX", String.valueOf(coinsEarned));
                        if (!withVideo) {
                            message = getResources().getString(R.string.reward_video_coin_earned_no_video).replace("XX", String.valueOf(coinsEarned));
                        }
                        if (showDialog) {
                            // In dialog mode the sound, coin animation and counter update wait
                            // until the user confirms the message.
                            showDialogMessage(message, new ResultCallback() {
                                @Override
                                public void onResult(Object obj) {
                                    playFeedback(50, "coin_purchase");
                                    animateCoins(recyclerView, coinsEarned, 700, false);
                                    updateCoinCounter(true);
                                }
                            });
                        } else {
                            showToast(message);
                            playFeedback(50, "coin_purchase");
                            // The toast path caps the animation at 100 coins and lengthens it for
                            // large amounts. Example: 50 coins animate 50 over 700 ms; 150 coins
                            // animate 100 over 1000 ms, while all 150 were already granted above.
                            animateCoins(recyclerView, coinsEarned < 100 ? coinsEarned : 100, coinsEarned < 100 ? 700 : 1000, false);
                            updateCoinCounter(true);
                        }
                    }
                }, delay);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Plays only the booster visuals: a sound, six animated boosters over 700 ms and a counter
     * refresh after the given delay. The booster flag itself is stored by the notification
     * listeners that call this method.
     */
    private void showBoosterReceived(int delay) {
        try {
            if (rewardVideoAds != null && puzzleManager != null) {
                if (recyclerView != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playFeedback(50, "booster_received");
                            animateBooster(recyclerView, 6, 700);
                            updateBoosterCounter(true);
                        }
                    }, delay);
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Only the two crop source values open the cropper, with the puzzle's price passed on as the
     * action price; any other image source is ignored. onPuzzleClick calls this for unsolved items
     * whose image source is not empty.
     */
    private void handleCropAction(PuzzleItem puzzleItem) {
        String imageSourcePath = puzzleItem.getImageSource();
        int price = puzzleItem.getPrice();
        if (!imageSourcePath.equalsIgnoreCase("cameraCrop") && !imageSourcePath.equalsIgnoreCase("galleryCrop")) {
            return;
        }
        openCropImage(imageSourcePath, price);
    }


    /**
     * Shows the loading indicator (0 equals View.VISIBLE), starts loading the reward video, then
     * builds the puzzle list on a new thread so the section read happens off the main thread.
     * loadPuzzleList posts back to handler for the view work.
     */
    private void initAdsAndLoad(final Bundle extras) {
        try {
            setLoadingVisibility(0);
            rewardVideoAds = RewardVideoAds.getInstance(this);
            rewardVideoAds.load(this, null);
            Thread loadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadPuzzleList(extras);
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }
                }
            });
            loadThread.start();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Decides whether to offer the returning reward. An offer happens if one is already active, or
     * if offers are enabled, the usage counter is above 2 and either no offer was ever made or the
     * configured interval has passed. It then shows the banner and possibly the dialog and a
     * reward video.
     */
    final void checkReturningReward() {
        try {
            int usageCount = SettingManager.getInstance(this).getInt("appUsageCounter", 0);
            long lastRTime = SettingManager.getInstance(this).getLong("LastReturningRewardOfferTime", 0);
            long lastRTimeAlt = SettingManager.getInstance(this).getLong("LastReturningRewardOfferTimeAlt", 0);
            boolean offerDailyReward = SettingManager.getInstance(this).getBoolean("offerDailyReward", true);
            boolean hasActiveReward = SettingManager.getInstance(this).getBoolean("hasActiveReturningReward", false);
            // Seeds the wall-clock timestamp the first time, so later calls have a fallback
            // reference. The local lastRTimeAlt stays 0 during this call.
            if (lastRTimeAlt == 0) {
                SettingManager.getInstance(this).putString("LastReturningRewardOfferTimeAlt", String.valueOf(new Date().getTime()));
            }
            boolean offerReward = hasActiveReward;
            if (offerDailyReward && !hasActiveReward && usageCount > 2) {
                if (lastRTime == 0) {
                    offerReward = true;
                } else {
                    // elapsedRealtime counts from boot. After a restart the stored value can
                    // exceed the current uptime, which makes the difference zero or negative; the
                    // wall-clock gap since the last offer is then used instead, or the uptime
                    // itself if no wall-clock time was stored.
                    long passed = SystemClock.elapsedRealtime() - lastRTime;
                    if (passed <= 0) {
                        // fall back to wall-clock time
                        if (lastRTimeAlt > 0) {
                            passed = new Date().getTime() - lastRTimeAlt;
                        } else {
                            passed = SystemClock.elapsedRealtime();
                        }
                    }
                    // The interval is in hours and converted to milliseconds. Example: a 24-hour
                    // interval gives 24*60*60*1000 = 86,400,000 ms, so an offer 86,400,001 ms
                    // after the last one qualifies.
                    if (passed > ReturnIntervalConfig.getIntervalHours(this) * 60 * 60 * 1000L) {
                        offerReward = true;
                    }
                }
            }
            if (offerReward) {
                // The active flag persists across launches until showReturningRewardDialog clears
                // it, so an ignored banner comes back on the next launch. introTime is true only
                // for an offer that became active during this call.
                SettingManager.getInstance(this).putString("hasActiveReturningReward", String.valueOf(true));
                boolean introTime = !hasActiveReward;

                // Tapping the banner hides it and opens the reward dialog.
                showBanner(View.VISIBLE, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBanner(View.GONE, null, true, false);
                        showReturningRewardDialog(false);
                    }
                }, true, introTime);
                // For a reward that was already active before this launch, the dialog opens by
                // itself 1250 ms later if more than three intervals have passed, no dialog is
                // showing and a video is ready. Example: a 24-hour interval needs more than
                // 259,200,000 ms.
                if (!introTime) {
                    long passed = SystemClock.elapsedRealtime() - lastRTime;
                    if (passed <= 0) {
                        // fall back to wall-clock time
                        if (lastRTimeAlt > 0) {
                            passed = new Date().getTime() - lastRTimeAlt;
                        } else {
                            passed = SystemClock.elapsedRealtime();
                        }
                    }
                    if (passed > ReturnIntervalConfig.getIntervalHours(this) * 3 * 60 * 60 * 1000L) {
                        if(!isAnyDialogShowing()) {
                            if (rewardVideoAds.isVideoReady()) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            showBanner(View.GONE, null, false, false);
                                            showReturningRewardDialog(false);
                                        } catch (Exception e) {
                                            AppUtils.logException(e);
                                        }
                                    }
                                }, 1250);
                            }
                        }
                    }
                }
                // Three seconds after any offer, a reward video ad is shown if one is ready,
                // independently of whether the dialog opened.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (rewardVideoAds != null&&rewardVideoAds.isVideoReady()) {
                                showRewardVideoAd();
                            }
                        } catch (Exception e) {
                            AppUtils.logException(e);
                        }
                    }
                }, 3 * 1000);

                Bundle bundle = new Bundle();
                bundle.putBoolean("offer_returning_reward", true);
                AppUtils.logEvent(PuzzleListActivity.this, "returning_reward", bundle);
            } else {
                // With no offer, the banner is hidden.
                showBanner(View.GONE, null, true, false);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Acts only when the launch extras carry a notificationSource key. The notification id picks
     * one of the reward, booster, message or puzzle-pack handlers. It returns true when one of
     * them showed something, which tells setupRecyclerView to skip the other prompts. Any
     * exception is logged and reported as false.
     */
    final boolean handleNotificationIntent(Bundle extras) {
        boolean dialogShown = false;
        if (extras != null) {
            try {
                if (extras.get("notificationSource") != null) {
                    String source = extras.getString("notificationSource", "");
                    int reason = extras.getInt("notificationId", 0);
                    String msgTittle = extras.getString("userMsgTitle", "");
                    String msgString = extras.getString("userMsgBody", "");
                    int newBooster = extras.getInt("rewardBooster", 0);
                    int rewardCoins = extras.getInt("rewardCoins", 0);
                    int rewardStars = extras.getInt("rewardStars", 0);
                    String newPuzzleUuid = extras.getString("puzzlePackUUID", "");
                    // An id that cannot be read as an int comes back as 0, so the same key is also
                    // tried as a string. Example: the string "436284" parses to 436284 and selects
                    // the stage 1 reward; a string that does not parse leaves 0 and falls to the
                    // default branch.
                    if (reason == 0) {
                        // the id may have been delivered as a string:
                        String reasonAlt = extras.getString("notificationId", "");
                        if (reasonAlt != "" && reasonAlt.length() > 0) {
                            try {
                                reason = Integer.parseInt(reasonAlt);
                            } catch (NumberFormatException nfe) {
                                reason = 0;
                            }
                        }
                    }
                    String notificationType = "";
                    // The ids are compared as literal values. Each known id sets the type name
                    // used for logging and calls its show method.
                    switch (reason) {
                        case 424417:
                            notificationType = "MESSAGE_TO_USER";
                            dialogShown = showMessageNotification(msgTittle, msgString);
                            break;
                        case 436284:
                            notificationType = "STAGE_1_REWARD";
                            dialogShown = showStage1RewardNotification(source, rewardCoins, rewardStars);
                            break;
                        case 627495:
                            notificationType = "STAGE_2_REWARD";
                            dialogShown = showStage2RewardNotification(source, newBooster, rewardCoins, rewardStars);
                            break;
                        case 345173:
                            notificationType = "BOOSTER_REWARD";
                            dialogShown = showBoosterNotification(source, newBooster);
                            break;
                        case 238420:
                            notificationType = "REMOTE_REWARD";
                            dialogShown = showRemoteRewardNotification(source, rewardCoins, rewardStars);
                            break;
                        case 129846:
                            notificationType = "NEW_PUZZLE_PACK";
                            // Opens the pack's category only when a uuid was sent, the database is
                            // already initialized and the uuid matches a puzzle; otherwise nothing
                            // is shown and dialogShown stays false.
                            if (newPuzzleUuid != null && newPuzzleUuid.length() > 0) {
                                if (PuzzleListDatabase.isInitialized()) {
                                    PuzzleListDatabase database = PuzzleListDatabase.getExistingInstance();
                                    PuzzleItem puzzleItem = database.findPuzzleById(newPuzzleUuid);
                                    if (puzzleItem != null) {
                                        openPuzzleCategory(puzzleItem);
                                        dialogShown = true;
                                    }
                                }
                            }
                            break;
                        default:
                            // Unknown ids log their value and source. notificationType stays empty
                            // here, so the summary event below is skipped for them.
                            Bundle bundle = new Bundle();
                            bundle.putInt("unexpected_id", reason);
                            bundle.putString("notificationSource", source);
                            AppUtils.logEvent(this, "own_notification_open", bundle);
                            break;
                    }
                    // Logged for every known id, including when its handler declined to show
                    // anything, with dialogShown recording the result.
                    if (notificationType.length() > 0) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("rewardCoins", rewardCoins);
                        bundle.putInt("rewardStars", rewardStars);
                        bundle.putInt("rewardBooster", newBooster);
                        bundle.putBoolean("dialogShown", dialogShown);
                        bundle.putString("notificationSource", source);
                        bundle.putString("newPuzzlePackUUID", newPuzzleUuid);
                        bundle.putString("notificationType", notificationType);
                        AppUtils.logEvent(this, "own_notification_open", bundle);
                    }
                }
            } catch (Exception e) {
                dialogShown = false;
                AppUtils.logException(e);
            }
        }
        return dialogShown;
    }

    /**
     * Reports true when the database's stored server time differs from the current time by more
     * than 43,200,000 ms (12 hours) in either direction; abs also catches a timestamp that lies in
     * the future. It reports false while the database is not initialized or on any error.
     */
    private boolean needsRefresh() {
        boolean refresh = false;
        try {
            if (PuzzleListDatabase.isInitialized()) {
                PuzzleListDatabase database = PuzzleListDatabase.getExistingInstance();
                long lastSyncTime = database.getServerTime();
                if (Math.abs(new Date().getTime() - lastSyncTime) > 43200000L) {
                    AppUtils.logWarning("PuzzleListActivity", "puzzleListNeedsRefreshing");
                    refresh = true;
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return refresh;
    }

    /**
     * Ignores the call while a video is pending. Otherwise it marks one as pending and plays the
     * video only when the list, ads wrapper and database exist, the coin amount is positive and a
     * video is ready. In every other case it falls through to onRewardVideoResult with watched
     * false, which still grants the coins and clears the pending flag.
     */
    private void requestRewardVideo(final int coins) {
        try {
            if (rewardVideoPending) {
                AppUtils.logInfo("PuzzleListActivity", "ignoring rewardVideoRequested, already doing it!");
                return;
            }
            rewardVideoPending = true;
            AppUtils.logInfo("PuzzleListActivity", "rewardVideoRequested");
            if (recyclerView != null) {
                if (rewardVideoAds != null && puzzleManager != null && coins > 0 && rewardVideoAds.isVideoReady()) {
                    rewardVideoAds.reset();
                    rewardVideoAds.show(PuzzleListActivity.this, coins, new RewardVideoAds.RewardedVideoRewardListener() {
                        @Override
                        public void onRewardFailed(Exception e) {
                            AppUtils.logInfo("PuzzleListActivity", "playRewardVideo -> onError");
                            // A failed video goes through the same result path as a watched one,
                            // only with watched false.
                            onRewardVideoResult(coins, false);
                        }

                        @Override
                        public void onRewardEarned() {
                            AppUtils.logInfo("PuzzleListActivity", "playRewardVideo -> onWatched");
                            onRewardVideoResult(coins, true);
                        }

                        @Override
                        public void onClosed() {
                            AppUtils.logInfo("PuzzleListActivity", "playRewardVideo -> onClosed");
                            // On close, the daily dialog is rewritten to its no-video text showing
                            // 50 coins, a new video is loaded for the next offer, and the pending
                            // flag is cleared.
                            rewardVideoAds.reset();
                            if (dailyRewardDialog != null) {
                                dailyRewardDialog.hideBanner();
                                dailyRewardDialog.resetPrimary();
                                dailyRewardDialog.resetSecondary();
                                dailyRewardDialog.resetMessage();
                                dailyRewardDialog.resetAnimation();
                                // The placeholder is first wrapped in a colour tag and then
                                // replaced, so the amount appears highlighted; newlines become <br
                                // /> because the message is treated as HTML.
                                String hint = getResources().getString(R.string.daily_reward_message_no_video).replace("XX", "<font color=#fad100>XX</font>");
                                hint = hint.replace("\n", "<br />");
                                hint = hint.replace("XX", String.valueOf(50));
                                dailyRewardDialog.setMessage(hint);
                            }
                            if (rewardVideoAds != null) {
                                rewardVideoAds.load(PuzzleListActivity.this, null);
                            }
                            rewardVideoPending = false;
                        }
                    });
                    // Returning here skips the not-ready fallback; the listener callbacks above
                    // report the outcome instead.
                    return;
                }
            }
            AppUtils.logInfo("PuzzleListActivity", "playRewardVideo -> not ready");
            onRewardVideoResult(coins, false);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Consumes at most one pending in-app event. A pack event opens the pack's category, and a
     * single-puzzle event opens its details dialog. The event is cleared after any handling
     * attempt, even one that found nothing, so it is never processed twice. The return value tells
     * setupRecyclerView whether to skip the periodic prompts.
     */
    final boolean handleInAppEvent() {
        boolean eventConsumed = false;
        try {
            InAppEventsManager eventsManager = InAppEventsManager.current();
            if (eventsManager != null) {
                if (eventsManager.getType() == InAppEventsManager.EventType.puzzlePack) {
                    String uuid = eventsManager.getPuzzleId();
                    if (uuid != null && PuzzleListDatabase.isInitialized()) {
                        PuzzleListDatabase database = PuzzleListDatabase.getExistingInstance();
                        PuzzleItem puzzleItem = database.findPuzzleById(uuid);
                        if (puzzleItem != null) {
                            // -1 is the "no count" default. Any other count is stored as a pending
                            // reward; a count of 0 also clears the new mark and adds the puzzle to
                            // favourites.
                            int rewardCount = eventsManager.getRewardCount(-1);
                            if (rewardCount != -1) {
                                puzzleItem.setRewardPending(rewardCount);
                                if (rewardCount == 0) {
                                    puzzleItem.setNew(false);
                                    PuzzleListDatabase.getExistingInstance().addToFavouritePuzzles(puzzleItem);
                                }
                            }
                            Bundle bundle = new Bundle();
                            bundle.putString("eventName", eventsManager.getEventName());
                            AppUtils.logEvent(this, "InAppEventsManager", bundle);
                            openPuzzleCategory(puzzleItem);
                            eventConsumed = true;
                        }
                    }
                } else if (eventsManager.getType() == InAppEventsManager.EventType.singlePuzzle) {
                    String uuid = eventsManager.getPuzzleId();
                    if (uuid != null) {
                        // Builds the item from a completion record with zeroed fields.
                        // showPuzzleDetails still opens the dialog only for unlocked or free
                        // items, but the event counts as consumed either way.
                        PuzzleItem puzzleItem = PuzzleItem.create(new CompletionRecord(uuid, 0, 0, "", 0, false, 0, 0), this);
                        if (puzzleItem != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("eventName", eventsManager.getEventName());
                            AppUtils.logEvent(this, "InAppEventsManager", bundle);
                            showPuzzleDetails(puzzleItem);
                            eventConsumed = true;
                        }
                    }
                }
                InAppEventsManager.clear(); // clear after usage
            }
        } catch (Exception e) {
            eventConsumed = false;
            AppUtils.logException(e);
        }
        return eventConsumed;
    }

    /**
     * Shows an interstitial only if the launch extras request one, the database is not syncing,
     * and the ad is loaded and currently allowed. Any failure is only logged.
     */
    final void showInterstitialIfRequested(Bundle extras) {
        try {
            if (extras != null) {
                if (extras.get("showInterstitialAd") != null) {
                    boolean showInterstitialAd = extras.getBoolean("showInterstitialAd", false);
                    if (showInterstitialAd && !PuzzleListDatabase.getInstance(this).isSyncing()) {
                        if (rewardVideoAds != null) {
                            if (rewardVideoAds.isInterstitialLoaded() && rewardVideoAds.canShowInterstitial()) {
                                rewardVideoAds.showInterstitial(this);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }


    /**
     * Rejects a missing source or a coin plus star total that is not positive; the stars only pass
     * that gate and do not appear in the text. Example: 200 coins and 0 stars pass, the message
     * shows 200, and Positive grants 200 coins with a toast after 100 ms, animating 100 over 1000
     * ms.
     */
    private boolean showRemoteRewardNotification(final String source, final int coins, final int stars) {
        if (source == null || (coins + stars <= 0)) {
            return false;
        }
        final String title = getResources().getString(R.string.remote_reward_notification_title);
        String notification = getResources().getString(R.string.remote_reward_notification_desc).replace("XX", "<font color=#fad100>XX</font>");
        // Newlines are converted to <br /> because the placeholder has just been wrapped in an
        // HTML colour tag.
        notification = notification.replace("\n", "<br />");
        String message = notification.replace("XX", String.valueOf(coins));
        rewardNotificationDialog.reset();
        rewardNotificationDialog.setListener(new RewardDialog.Listener() {
            @Override
            public void onResult(String result, boolean allowLocalNotifications) {
                if (rewardNotificationDialog != null) {
                    if (result.equalsIgnoreCase("Positive")) {
                        // Besides granting the coins, every Positive result stores the
                        // notifications choice; a refusal is also recorded as a user property and
                        // logged.
                        showRewardCoins(coins, true, 100, false);
                        SettingManager.getInstance(PuzzleListActivity.this).putString("allowLocalNotifications", String.valueOf(allowLocalNotifications));
                        if (!allowLocalNotifications) {
                            AppUtils.setUserProperty(PuzzleListActivity.this, "allow_rewardNotification", String.valueOf(allowLocalNotifications));
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("allowNotifications", allowLocalNotifications);
                            AppUtils.logEvent(PuzzleListActivity.this, "own_notification_refused", bundle);
                        }
                    }
                    rewardNotificationDialog.dismiss();
                }
            }
            @Override
            public void onCancel() {}
        });
        rewardNotificationDialog.setIcon(R.drawable.ic_reward_with_star_white_48dp);
        rewardNotificationDialog.setTitle(title);
        rewardNotificationDialog.setMessage(message);
        rewardNotificationDialog.setPrimaryButton(R.string.collect_reward, R.drawable.ic_reward_with_star_gold_48dp);
        rewardNotificationDialog.setSecondaryButton(R.string.cancel, R.drawable.ic_clear_white_48dp);
        rewardNotificationDialog.applyBackground();
        rewardNotificationDialog.applyAnimation();
        rewardNotificationDialog.applyLayout();
        rewardNotificationDialog.show();
        playFeedback(25, "reward_granted");
        // Always returns true at this point, because the dialog has been shown.
        return true;
    }

    /**
     * Shows the booster offer only for exactly one new booster and only while no booster is
     * already active. Positive stores the active-booster flag and the notifications choice, then
     * plays the booster animation after 100 ms. It returns whether the dialog was shown.
     */
    private boolean showBoosterNotification(final String source, int newBooster) {
        boolean dialogShown = false;
        SettingManager settings = SettingManager.getInstance(this);
        boolean hasOneActiveBooster = settings.getBoolean("hasActiveRewardBooster", false);
        if (source != null && newBooster == 1 && !hasOneActiveBooster) {
            String title = getResources().getString(R.string.booster_notification_title);
            String description = getResources().getString(R.string.booster_notification_desc);
            rewardNotificationDialog.reset();
            rewardNotificationDialog.setListener(new RewardDialog.Listener() {
                @Override
                public void onResult(String result, boolean allowLocalNotifications) {
                    if (rewardNotificationDialog != null) {
                        if (result.equalsIgnoreCase("Positive")) {
                            SettingManager.getInstance(PuzzleListActivity.this).putString("hasActiveRewardBooster", "true");
                            SettingManager.getInstance(PuzzleListActivity.this).putString("allowLocalNotifications", String.valueOf(allowLocalNotifications));
                            if (!allowLocalNotifications) {
                                AppUtils.setUserProperty(PuzzleListActivity.this, "allow_rewardNotification", String.valueOf(allowLocalNotifications));
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("allowNotifications", allowLocalNotifications);
                                AppUtils.logEvent(PuzzleListActivity.this, "own_notification_refused", bundle);
                            }
                            showBoosterReceived(100);
                        }
                        rewardNotificationDialog.dismiss();
                    }
                }
                @Override
                public void onCancel() {}
            });
            rewardNotificationDialog.setIcon(R.drawable.ic_reward_with_star_white_48dp);
            rewardNotificationDialog.setTitle(title);
            rewardNotificationDialog.setDescription(description);
            rewardNotificationDialog.setPrimaryButton(R.string.collect_reward, R.drawable.ic_reward_with_star_gold_48dp);
            rewardNotificationDialog.setSecondaryButton(R.string.cancel, R.drawable.ic_clear_white_48dp);
            rewardNotificationDialog.applyBackground();
            rewardNotificationDialog.applyAnimation();
            rewardNotificationDialog.applyLayout();
            rewardNotificationDialog.show();
            playFeedback(25, "reward_granted");
            dialogShown = true;
        }
        return dialogShown;
    }

    /**
     * Works like showRemoteRewardNotification with the stage 1 texts: the same gate on source and
     * coin plus star total, the same coin grant and notification preference handling on Positive.
     */
    private boolean showStage1RewardNotification(final String source, final int coins, final int stars) {
        if (source == null || (coins + stars <= 0)) {
            return false;
        }
        String title = getResources().getString(R.string.stage1_notification_title);
        String notification = getResources().getString(R.string.stage1_notification_desc).replace("XX", "<font color=#fad100>XX</font>");
        notification = notification.replace("\n", "<br />");
        String message = notification.replace("XX", String.valueOf(coins));
        rewardNotificationDialog.reset();
        rewardNotificationDialog.setListener(new RewardDialog.Listener() {
            @Override
            public void onResult(String result, boolean allowLocalNotifications) {
                if (rewardNotificationDialog != null) {
                    if (result.equalsIgnoreCase("Positive")) {
                        showRewardCoins(coins, true, 100, false);
                        SettingManager.getInstance(PuzzleListActivity.this).putString("allowLocalNotifications", String.valueOf(allowLocalNotifications));
                        if (!allowLocalNotifications) {
                            AppUtils.setUserProperty(PuzzleListActivity.this, "allow_rewardNotification", String.valueOf(allowLocalNotifications));
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("allowNotifications", allowLocalNotifications);
                            AppUtils.logEvent(PuzzleListActivity.this, "own_notification_refused", bundle);
                        }
                    }
                    rewardNotificationDialog.dismiss();
                }
            }
            @Override
            public void onCancel() {}
        });
        rewardNotificationDialog.setIcon(R.drawable.ic_reward_with_star_white_48dp);
        rewardNotificationDialog.setTitle(title);
        rewardNotificationDialog.setMessage(message);
        rewardNotificationDialog.setPrimaryButton(R.string.collect_reward, R.drawable.ic_reward_with_star_gold_48dp);
        rewardNotificationDialog.setSecondaryButton(R.string.cancel, R.drawable.ic_clear_white_48dp);
        rewardNotificationDialog.applyBackground();
        rewardNotificationDialog.applyAnimation();
        rewardNotificationDialog.applyLayout();
        rewardNotificationDialog.show();
        playFeedback(25, "reward_granted");
        return true;
    }

    /**
     * The gate also counts the booster. Positive grants the coins after 100 ms, stores the
     * active-booster flag whatever newBooster was, and starts the booster animation at 450 ms so
     * it follows the coin animation.
     */
    private boolean showStage2RewardNotification(final String source, final int newBooster, final int coins, final int stars) {
        if (source == null || (newBooster + coins + stars <= 0)) {
            return false;
        }
        String title = getResources().getString(R.string.stage2_notification_title);
        String notification = getResources().getString(R.string.stage2_notification_desc).replace("XX", "<font color=#fad100>XX</font>");
        notification = notification.replace("\n", "<br />");
        String message = notification.replace("XX", String.valueOf(coins));
        // The literal word "Booster" in the text is coloured like the amount; a translated text
        // without that exact word stays uncoloured.
        message = message.replace("Booster", "<font color=#fad100>Booster</font>");
        rewardNotificationDialog.reset();
        rewardNotificationDialog.setListener(new RewardDialog.Listener() {
            @Override
            public void onResult(String result, boolean allowLocalNotifications) {
                if (rewardNotificationDialog != null) {
                    if (result.equalsIgnoreCase("Positive")) {
                        showRewardCoins(coins, true, 100, false);
                        SettingManager.getInstance(PuzzleListActivity.this).putString("hasActiveRewardBooster", "true");
                        SettingManager.getInstance(PuzzleListActivity.this).putString("allowLocalNotifications", String.valueOf(allowLocalNotifications));
                        if (!allowLocalNotifications) {
                            AppUtils.setUserProperty(PuzzleListActivity.this, "allow_rewardNotification", String.valueOf(allowLocalNotifications));
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("allowNotifications", allowLocalNotifications);
                            AppUtils.logEvent(PuzzleListActivity.this, "own_notification_refused", bundle);
                        }
                        showBoosterReceived(100 + 350);
                    }
                    rewardNotificationDialog.dismiss();
                }
            }
            @Override
            public void onCancel() {}
        });
        rewardNotificationDialog.setIcon(R.drawable.ic_reward_with_star_white_48dp);
        rewardNotificationDialog.setTitle(title);
        rewardNotificationDialog.setMessage(message);
        rewardNotificationDialog.setPrimaryButton(R.string.collect_reward, R.drawable.ic_reward_with_star_gold_48dp);
        rewardNotificationDialog.setSecondaryButton(R.string.cancel, R.drawable.ic_clear_white_48dp);
        rewardNotificationDialog.applyBackground();
        rewardNotificationDialog.applyAnimation();
        rewardNotificationDialog.applyLayout();
        rewardNotificationDialog.show();
        playFeedback(25, "reward_granted");
        return true;
    }

    /**
     * Shows a plain information message. It requires a non-null title, a non-empty body and an
     * existing dialog; an empty title is replaced by the info string. Only the OK button remains,
     * and any result just closes the dialog.
     */
    private boolean showMessageNotification(String msgTittle, String msgString) {
        if (msgTittle == null || msgString == null || msgString.length() == 0 || rewardNotificationDialog == null) {
            return false;
        }
        if (msgTittle.length() == 0) {
            msgTittle = getResources().getString(R.string.info);
        }
        rewardNotificationDialog.reset();
        rewardNotificationDialog.setListener(new RewardDialog.Listener() {
            @Override
            public void onResult(String result, boolean allowLocalNotifications) {
                // nothing to save
                if (rewardNotificationDialog != null) {
                    rewardNotificationDialog.dismiss();
                }
            }
            @Override
            public void onCancel() {
                // nothing to save
            }
        });
        rewardNotificationDialog.setIcon(R.drawable.ic_info_white_48dp);
        rewardNotificationDialog.setTitle(msgTittle);
        rewardNotificationDialog.setDescription(msgString);
        rewardNotificationDialog.setSecondaryButton(R.string.ok_with_space, R.drawable.ic_check_white_48dp);
        rewardNotificationDialog.applyAnimation();
        rewardNotificationDialog.hidePrimaryButton();
        rewardNotificationDialog.show();
        return true;
    }

    /**
     * Shows at most one prompt per call, in order: the first-launch tooltip, the rating or share
     * dialog, the login hint, the challenge hint, then the iOS announcement. Each step that
     * applies returns early, and the first two steps set the timestamp that spaces out later
     * dialogs.
     */
    final void showPeriodicPrompts() {
        try {
            boolean askUserToRate = SettingManager.getInstance(this).getBoolean("askUserToRate", true);
            boolean askUserToShare = SettingManager.getInstance(this).getBoolean("askUserToShare", true);
            int usageCount = SettingManager.getInstance(this).getInt("appUsageCounter", 0);
            long lastShared = SettingManager.getInstance(this).getLong("LastSharedTime", 0);
            long lastRated = SettingManager.getInstance(this).getLong("LastRateTime", 0);
            boolean allowTip = true;

            long lastDialog = SettingManager.getInstance(this).getLong("lastPeriodicDialogTime", 0);
            // first show hint to start playing puzzle
            if (usageCount <= 1) {
                if (layoutManager != null && recyclerView != null) {
                    if (!SettingManager.getInstance(this).getBoolean("startPlayingWelcomeHintSeen", false)) {
                        if (layoutManager.findFirstVisibleItemPosition() == 0) {
                            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(0);
                            if (holder instanceof PuzzleRowViewHolder) {
                                PuzzleItemViewHolder viewHolder = ((PuzzleRowViewHolder) holder).getItemViewHolder(0);
                                if (viewHolder != null && viewHolder.itemView != null) {
                                    long delay = viewHolder.isUnlocked() ? 50 : 550;
                                    if (showTooltip(viewHolder.itemView, delay, 4500)) {
                                        SettingManager.getInstance(this).putString("startPlayingWelcomeHintSeen", "true");
                                        allowTip = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (allowTip) {
                // 1000*60*60*5 is 18,000,000 ms, so rating and share dialogs are at least 5 hours
                // apart and start only after the fourth launch. Example: at count 35, which is
                // divisible by both 5 and 7, rating wins if the user never rated; at count 14 with
                // no share yet, the share dialog is offered.
                if (new Date().getTime() - lastDialog > 1000 * 60 * 60 * 5 && usageCount > 4) {
                    // rating dialog:
                    if (askUserToRate && usageCount % 5 == 0 && (lastRated == 0)) {
                        if (ratingDialog != null) {
                            if (promoController != null) {
                                SettingManager.getInstance(this).putString("lastPeriodicDialogTime", String.valueOf(new Date().getTime()));
                                ratingDialog.show();
                            }
                        }
                        // Returns even when the dialog or promoController is missing, so a
                        // matching count ends this call without showing anything.
                        return;
                    } else if (askUserToShare && ((lastShared == 0 && usageCount % 7 == 0) || (lastShared > 0 && usageCount % 14 == 0))) {
                        if (shareDialog != null) {
                            if (promoController != null) {
                                SettingManager.getInstance(this).putString("lastPeriodicDialogTime", String.valueOf(new Date().getTime()));
                                shareDialog.show();
                            }
                        }
                        return;
                    }
                }
                // The login hint applies while cloud is not ready and either play time is above
                // 4500 or a sync is running. It is shown at most three times, on even counts only,
                // and the counter increases only when canShowHint succeeds.
                if (puzzleManager != null && !puzzleManager.isCloudReady()) {
                    if (puzzleManager.getTotalPlayTime() > 4500 || puzzleManager.isSyncing()) {
                        int hintCount = SettingManager.getInstance(this).getInt("please_login_hint_count", 0);
                        if (hintCount < 3 && usageCount % 2 == 0 && canShowHint(150, 5000)) {
                            SettingManager.getInstance(this).putString("please_login_hint_count", String.valueOf(hintCount + 1));
                            return;
                        }
                    }

                }

                // After the fifth launch, players with more than 25 stars get the challenge hint
                // up to three times, counted only when it is actually shown.
                if (puzzleManager != null&&usageCount > 5) {
                    int stars = puzzleManager.getStarCount();
                    int challengeHintCount = SettingManager.getInstance(this).getInt("readyForChallengeHintCount", 0);
                    if (challengeHintCount < 3 && stars > 25 && canShowChallengeHint(450, 5000)) {
                        SettingManager.getInstance(this).putString("readyForChallengeHintCount", String.valueOf(challengeHintCount + 1));
                        return;
                    }
                }


                // iOS announcement dialog:
                if (puzzleManager != null && usageCount > 10) {
                    // The announcement needs more than 10 launches, an even count, the 5-hour gap
                    // since the last periodic dialog, the enable setting, fewer than 2 views and
                    // more than 259,200,000 ms (72 hours) since the last announcement. It updates
                    // all three timestamps and counters before showing.
                    if (new Date().getTime() - lastDialog > 1000 * 60 * 60 * 5) {
                        if (iosAnnouncementDialog != null && promoController != null) {
                            if (usageCount % 2 == 0) {
                                boolean showIosAnnouncement = SettingManager.getInstance(this).getBoolean("showIosAnnouncement", false);
                                int seenIosAnnouncementCount = SettingManager.getInstance(this).getInt("seenIosAnnouncementCount", 0);
                                long lastIosAnnouncementTime = SettingManager.getInstance(this).getLong("lastIosAnnouncementTime", 0);
                                if (showIosAnnouncement && seenIosAnnouncementCount < 2 && new Date().getTime() - lastIosAnnouncementTime > 259200000L) {
                                    SettingManager.getInstance(this).putString("seenIosAnnouncementCount", String.valueOf(seenIosAnnouncementCount + 1));
                                    SettingManager.getInstance(this).putString("lastPeriodicDialogTime", String.valueOf(new Date().getTime()));
                                    SettingManager.getInstance(this).putString("lastIosAnnouncementTime", String.valueOf(new Date().getTime()));
                                    iosAnnouncementDialog.show();
                                    return;
                                }
                            }
                        }
                    }
                }


            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Opens the category screen with the item's bundle and palette colour. Unlike the play
     * transition, this activity stays in the back stack.
     */
    private void openPuzzleCategory(PuzzleItem puzzleItem) {
        final Intent intent = new Intent(this, PuzzleCategoryActivity.class);
        intent.putExtra("PuzzleListSectionItem", puzzleItem.toBundle());
        intent.putExtra("paletteColor", puzzleItem.getPaletteColor());
        clearImageCache();
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
    }

    /**
     * Opens details only for unlocked or free items; other items are ignored here, and
     * onPuzzleClick routes them to the purchase dialog instead.
     */
    private void showPuzzleDetails(PuzzleItem puzzleItem) {
        if (puzzleItem.isUnlocked(true) || puzzleItem.getPrice() == 0) {
            puzzleItemDialog.setPuzzle(puzzleItem);
            puzzleItemDialog.show();
        }
    }

    private void showSolvedPuzzleDetails(PuzzleItem puzzleItem) {
        if (puzzleItem.isSolved()) {
            puzzleItemDialog.setPuzzle(puzzleItem);
            puzzleItemDialog.show();
        }
    }

    private void openHistory() {
        final Intent intent = new Intent(this, PuzzleHistoryActivity.class);
        clearImageCache();
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
    }

    /**
     * Does nothing for unlocked puzzles or prices of zero or less. The dialog is prepared first,
     * and showPurchase calls back with a boolean; the dialog itself appears only when that value
     * is true.
     */
    private void showPurchaseDialog(PuzzleItem puzzleItem) {
        if (puzzleItem.isUnlocked(true) || puzzleItem.getPrice() <= 0) {
            return;
        }
        if (AppUtils.isDebugMode()) {
            Toast.makeText(this, "showPuzzlePurchaseDialog -> " + puzzleItem.getTitle(), Toast.LENGTH_SHORT).show();
        }
        purchaseDialog.setPuzzle(puzzleItem);
        purchaseDialog.showPurchase(this, puzzleItem.getPrice(), R.string.purchase_this_puzzle, false, new ResultCallback() {
            @Override
            public void onResult(Object obj) {
                try {
                    if ((boolean) obj) {
                        purchaseDialog.show();
                    }
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
            }
        });
    }

    /**
     * Passes only the section uuid; the section screen must look up its own contents.
     */
    private void openSection(PuzzleSection puzzleSection) {
        final Intent intent = new Intent(this, PuzzleSectionActivity.class);
        intent.putExtra("SectionUUID", puzzleSection.getUuid());
        clearImageCache();
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
    }

    /**
     * Clears the active-reward flag and records the current uptime and wall-clock time as the new
     * offer times read by checkReturningReward, then fills the dialog. With a ready video it
     * offers 50 or 100 coins and shows the banner; otherwise it shows the 50-coin text and hides
     * the banner. canCancel false disables cancelling by an outside touch.
     */
    private void showReturningRewardDialog(boolean canCancel) {
        try {
            if (dailyRewardDialog != null) {
                if (!canCancel) {
                    dailyRewardDialog.setCanceledOnTouchOutside(false);
                }
                SettingManager.getInstance(this).putString("hasActiveReturningReward", String.valueOf(false));
                SettingManager.getInstance(this).putString("LastReturningRewardOfferTime", String.valueOf(SystemClock.elapsedRealtime()));
                SettingManager.getInstance(this).putString("LastReturningRewardOfferTimeAlt", String.valueOf(new Date().getTime()));
                if (rewardVideoAds.isVideoReady()) {
                    String hint = getResources().getString(R.string.daily_reward_message_with_video).replace("XX", "<font color=#fad100>XX</font>");
                    hint = hint.replace("YY", "<font color=#fad100>YY</font>");
                    hint = hint.replace("\n", "<br />");
                    hint = hint.replace("XX", String.valueOf(50));
                    hint = hint.replace("YY", String.valueOf(100));
                    // The return hint substitutes the configured interval directly; example: an
                    // interval of 24 turns "XX" into "24".
                    String returnIn = getResources().getString(R.string.daily_reward_return_interval).replace("XX", String.valueOf(ReturnIntervalConfig.getIntervalHours(this)));
                    String messageGold = "<font color=#fae85d>" + returnIn + "</font>";
                    String s50 = getResources().getString(R.string.collect_xx_coins).replace("XX", String.valueOf(50));
                    String s100 = getResources().getString(R.string.collect_xx_coins).replace("XX", String.valueOf(100));
                    dailyRewardDialog.setPrimaryButtonText(R.drawable.ic_ad_play_gold_48dp, s100);
                    dailyRewardDialog.setSecondaryButtonText(R.drawable.ic_one_coin_stacks_alt_48dp, s50);
                    dailyRewardDialog.setNegativeButtonRes(R.drawable.ic_clear_white_48dp, R.string.cancel);
                    dailyRewardDialog.setMessage(hint);
                    dailyRewardDialog.setSubMessage(messageGold);
                    dailyRewardDialog.showBanner();
                    dailyRewardDialog.resetPrimary();
                    dailyRewardDialog.resetBanner();
                    dailyRewardDialog.resetMessage();
                    dailyRewardDialog.resetAnimation();
                    trackEvent("rewarded_video_stats", "dailyRVideo_ready");
                } else {
                    String hint = getResources().getString(R.string.daily_reward_message_no_video).replace("XX", "<font color=#fad100>XX</font>");
                    hint = hint.replace("\n", "<br />");
                    hint = hint.replace("XX", String.valueOf(50));
                    String returnIn = getResources().getString(R.string.daily_reward_return_interval).replace("XX", String.valueOf(ReturnIntervalConfig.getIntervalHours(this)));
                    String messageGold = "<font color=#fae85d>" + returnIn + "</font>";
                    dailyRewardDialog.setPrimaryButtonRes(R.drawable.ic_ad_play_gold_48dp, R.string.collect_more_reward);
                    dailyRewardDialog.setSecondaryButtonRes(R.drawable.ic_puzzle_gold_coin_48dp, R.string.collect_reward);
                    dailyRewardDialog.setNegativeButtonRes(R.drawable.ic_clear_white_48dp, R.string.cancel);
                    dailyRewardDialog.setMessage(hint);
                    dailyRewardDialog.setSubMessage(messageGold);
                    dailyRewardDialog.hideBanner();
                    dailyRewardDialog.resetPrimary();
                    dailyRewardDialog.resetSecondary();
                    dailyRewardDialog.resetMessage();
                    dailyRewardDialog.resetAnimation();
                }
                // Clearing the pending flag here lets the dialog's video button start a new
                // request even if an earlier one never reported back.
                rewardVideoPending = false;
                dailyRewardDialog.setRewardLevel(9, 10);
                dailyRewardDialog.show();
                playFeedback(25, "reward_granted");
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Stops early when gallery access was denied before and the storage permission is still not
     * granted. Otherwise each crop gets a new random image uuid and the price, and the crop screen
     * starts after 300 ms.
     */
    private void openCropImage(String imageSourcePath, int actionPrice) {
        if(CropImageActivity.galleryPermissionDenied && !PermissionChecker.isGranted(this, PermissionChecker.STORAGE_READ_REQUEST)){
            AppUtils.logWarning("PuzzleListActivity", "StorageReadPermission Missing!");
            return;
        }
        final Intent intent = new Intent(this, CropImageActivity.class);
        intent.putExtra("imageSource", imageSourcePath);
        intent.putExtra("imageUUID", UUID.randomUUID().toString());
        intent.putExtra("actionPrice", actionPrice);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clearImageCache();
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
            }
        }, 300);
    }

    /**
     * Calls back true only after the review flow launched and completed. Every other path reports
     * false: an SDK below Lollipop, reviews not allowed, a non-zero counter, a null manager,
     * request or result, an unsuccessful task, or an exception. The callback on the rating dialog
     * falls back to promoController on false.
     */
    private void requestInAppReview(final ResultCallback resultCallback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                int inAppReviewCounter = SettingManager.getInstance(this).getInt("inAppReviewCounter", 0);
                boolean allowInAppReview = SettingManager.getInstance(this).getBoolean("allowInAppReview", false);
                // Both settings must be in place: allowInAppReview must have been stored as true,
                // and the counter must be 0; the rating listener sets it to 10 after the first
                // success.
                if (allowInAppReview && inAppReviewCounter == 0) {
                    final ReviewManager reviewManager = ReviewManagerFactory.create(this);
                    if (reviewManager != null) {
                        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
                        if (request != null) {
                            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                                @Override
                                public void onComplete(Task<ReviewInfo> task) {
                                    try {
                                        if (task != null) {
                                            if (task.isSuccessful()) {
                                                AppUtils.logWarning("PuzzleListActivity", "ReviewManager request isSuccessful: true");
                                                ReviewInfo reviewInfo = task.getResult();
                                                if (reviewInfo != null) {
                                                    Task<Void> flow = reviewManager.launchReviewFlow(PuzzleListActivity.this, reviewInfo);
                                                    if (flow != null) {
                                                        flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(Task<Void> task) {
                                                                if (resultCallback != null) {
                                                                    resultCallback.onResult(true);
                                                                }
                                                                AppUtils.logWarning("PuzzleListActivity", "ReviewManager ReviewFlow onComplete");
                                                            }
                                                        });
                                                    } else {
                                                        if (resultCallback != null) {
                                                            resultCallback.onResult(false);
                                                        }
                                                    }
                                                } else {
                                                    if (resultCallback != null) {
                                                        resultCallback.onResult(false);
                                                    }
                                                }
                                            } else {
                                                AppUtils.logWarning("PuzzleListActivity", "ReviewManager request isSuccessful: false");
                                                if (resultCallback != null) {
                                                    resultCallback.onResult(false);
                                                }
                                            }
                                        } else {
                                            if (resultCallback != null) {
                                                resultCallback.onResult(false);
                                            }
                                        }
                                    } catch (Exception e) {
                                        if (resultCallback != null) {
                                            resultCallback.onResult(false);
                                        }
                                        AppUtils.logException(e);
                                    }
                                }
                            });
                        } else {
                            if (resultCallback != null) {
                                resultCallback.onResult(false);
                            }
                        }
                    } else {
                        if (resultCallback != null) {
                            resultCallback.onResult(false);
                        }
                    }
                } else {
                    if (resultCallback != null) {
                        resultCallback.onResult(false);
                    }
                }
            } catch (Exception e) {
                if (resultCallback != null) {
                    resultCallback.onResult(false);
                }
                AppUtils.logException(e);
            }
        } else {
            if (resultCallback != null) {
                resultCallback.onResult(false);
            }
        }
    }


    /**
     * Posts a single-item insert notice at the given view position; the section id and data size
     * play no part in it.
     */
    @Override
    public void onItemAdded(String sectionId, final int viewPosition, final int dataSize) {
        try {
            if (puzzleManager != null) {
                if (adapter != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (AppUtils.isDebugMode()) {
                                    showToast("notifyItemInserted");
                                }
                                AppUtils.logInfo("PuzzleListActivity", "onSectionAdded " + String.valueOf(viewPosition));
                                adapter.notifyItemInserted(viewPosition);
                            } catch (Exception e) {
                                AppUtils.logException(e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }



    /**
     * Shows a new sort dialog. A chosen order is applied on a separate thread and then announced
     * through onDataReset, which posts the full adapter refresh. The dialog is dismissed after 250
     * ms whether or not the sort has finished.
     */
    public void showPuzzlePackDialog(){
        puzzlePackDialog = new PuzzlePackDialog(this, new PuzzlePackDialog.Listener() {
            @Override
            public void onSortSelected(final SortOrder sortOrder) {
                if (sortOrder != null&&adapter != null) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                adapter.applySort(sortOrder);
                                onDataReset();
                            } catch (Exception e) {
                                AppUtils.logException(e);
                            }
                        }
                    });
                    thread.start();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(puzzlePackDialog != null){
                                puzzlePackDialog.dismiss();
                            }
                        }
                    }, 250);

                } else {
                    // With no order or no adapter, only the field is cleared; the dialog itself is
                    // not dismissed.
                    puzzlePackDialog = null;
                }
            }
        });
        puzzlePackDialog.show();
    }

    /**
     * Posts a single-item removal notice at the given view position, in the same way as
     * onItemAdded.
     */
    @Override
    public void onItemRemoved(String sectionId, final int viewPosition, final int dataSize) {
        try {
            if (puzzleManager != null) {
                if (adapter != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (AppUtils.isDebugMode()) {
                                    showToast("notifyItemRemoved");
                                }
                                AppUtils.logInfo("PuzzleListActivity", "notifyItemRemoved " + String.valueOf(viewPosition));
                                adapter.notifyItemRemoved(viewPosition);
                            } catch (Exception e) {
                                AppUtils.logException(e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Items with sub items open their category. For a single puzzle the order matters: solved
     * comes first, so a solved crop item shows its details; then crop sources, then unlocked or
     * free items, and finally the purchase dialog.
     */
    @Override
    public void onPuzzleClick(PuzzleItem puzzleItem) {
        if (puzzleItem.getSubItems().size() == 0) {
            if (puzzleItem.isSolved()) {
                showSolvedPuzzleDetails(puzzleItem);
            } else if (puzzleItem.getImageSource().length() > 0) {
                handleCropAction(puzzleItem);
            } else if (puzzleItem.isUnlocked(true) || puzzleItem.getPrice() == 0) {
                showPuzzleDetails(puzzleItem);
            } else {
                showPurchaseDialog(puzzleItem);
            }
        } else {
            openPuzzleCategory(puzzleItem);
        }
    }

    /**
     * Without a promo, or without a promoController, back behaves normally; otherwise the promo
     * controller takes over the back press.
     */
    @Override
    public void onBackPressed() {
        if (!AppUtils.shouldShowPromo(true)) {
            super.onBackPressed();
            return;
        }
        if (promoController != null) {
            promoController.onBackPressedPromo(false, true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Switches the adapter to the layout for the new orientation and redraws every row, since the
     * row layout depends on it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adapter != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                adapter.applyPortraitLayout(this);
            } else {
                adapter.applyLandscapeLayout(this);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns right after the base setup if the activity is not valid. Loading is delayed by 300
     * ms, and launch extras are passed only on a fresh start, so notification and ad requests are
     * not replayed after recreation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isActivityValid()) {
            return;
        }
        super.setContentView(R.layout.activity_puzzle_list);
        super.setHeaderTitle(R.string.app_name);
        super.setHeaderIcon(R.drawable.ic_puzzle_piece_crown_cut_out_alt);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initAdsAndLoad(savedInstanceState == null ? getIntent().getExtras() : null);
            }
        }, 300);
    }

    /**
     * Pending handler callbacks are removed first so no delayed step runs against the billing
     * helper, ads or database released below. The listener is unregistered before the database
     * reference is dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (billingHelper != null) {
            billingHelper.release();
            billingHelper = null;
        }
        if (rewardVideoAds != null) {
            rewardVideoAds.reset();
            rewardVideoAds = null;
        }
        if (puzzleManager != null) {
            // removing listener
            puzzleManager.removeDataChangedListener(this);
            puzzleManager = null;
        }
        clearImageCache();
    }


    /**
     * Calls refreshPuzzleList when the database's server time is more than 12 hours away from now.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (needsRefresh()) {
            refreshPuzzleList();
        }
    }

    /**
     * Only deletable items get the prompt. The dialog's listener captures the item from the long
     * click that created it; since the field is cleared after each result or cancel, the next long
     * click builds a new one. Positive removes the puzzle by id everywhere.
     */
    @Override
    public void onPuzzleLongClick(final PuzzleItem puzzleItem) {
        if (puzzleItem.isDeletable() && puzzleManager != null) {
            if (deleteDialog == null) {
                deleteDialog = new MessageDialog(this, true, new MessageDialog.Listener() {
                    @Override
                    public void onResult(String result) {
                        if (deleteDialog != null) {
                            if (result.equalsIgnoreCase("Positive")) {
                                puzzleManager.removePuzzleEverywhere(puzzleItem.getPuzzleId());
                            }
                            deleteDialog.dismiss();
                            deleteDialog = null;
                        }
                    }
                    @Override
                    public void onCancel() {
                        deleteDialog = null;
                    }
                });
            }
            deleteDialog.setContent(R.string.please_confirm, R.drawable.ic_highlight_off_white_48dp,
                    R.string.agree_to_delete_list_item,
                    R.string.yes_sure, R.drawable.ic_check_gold_48dp,
                    R.string.cancel, R.drawable.ic_clear_white_48dp,
                    -1, -1);
            deleteDialog.show();
        }
    }

    /**
     * Posts a single-item change notice at the given view position, in the same way as the insert
     * and remove callbacks.
     */
    @Override
    public void onItemUpdated(String sectionId, final int viewPosition, final int dataSize) {
        try {
            if (puzzleManager != null) {
                if (adapter != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (AppUtils.isDebugMode()) {
                                    showToast("notifyItemChanged");
                                }
                                AppUtils.logInfo("PuzzleListActivity", "onSectionChanged " + String.valueOf(viewPosition));
                                adapter.notifyItemChanged(viewPosition);
                            } catch (Exception e) {
                                AppUtils.logException(e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Plays click feedback, then compares the uuid case-insensitively: the fixed history uuid
     * opens the history screen, and every other section opens the section screen.
     */
    @Override
    public void onSectionClick(PuzzleSection puzzleSection) {
        playFeedback(50, "button_click");
        if (puzzleSection.getUuid().equalsIgnoreCase("E777052E-BE76-49E8-B994-5A06544D138B")) {
            // special section for history
            openHistory();
        } else {
            openSection(puzzleSection);
        }
    }

    /**
     * Posts a full adapter refresh. It is called both by the database and by the sort thread in
     * showPuzzlePackDialog, which is why the refresh is posted rather than run inline.
     */
    @Override
    public void onDataReset() {
        try {
            if (puzzleManager != null) {
                if (adapter != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (AppUtils.isDebugMode()) {
                                    showToast("notifyDataSetChanged");
                                }
                                AppUtils.logInfo("PuzzleListActivity", "onMajorChange");
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                AppUtils.logException(e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }


    /**
     * Empties the shared image cache. It is called before every switch to another screen and from
     * onDestroy.
     */
    private void clearImageCache() {
        ImageCache.getInstance(this).clear();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }




}
