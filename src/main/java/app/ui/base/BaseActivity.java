/*
 * Subclasses pass their own layout to setContentView, which inflates the shell, binds every
 * header, banner, overlay, message and tooltip view, places the screen's layout inside the shell's
 * content panel, wires the header buttons and fills both counters. All other view methods depend
 * on that binding, so they must run after setContentView. A main-thread handler carries the
 * delayed message and tooltip hides and the delayed hints, and onDestroy clears it. shownCoins
 * holds the number on screen so coin updates can count from it. Flying items are temporary
 * ImageViews added to the shell root and removed when their animation ends.
 */
package app.ui.base;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Random;

import app.ads.RewardVideoAds;
import app.core.AppUtils;
import app.core.SettingManager;
import app.progress.PuzzleListDatabase;
import dialogs.MessageDialog;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Shell of every main screen: the header (title, icon, booster and coin counters, challenges and
 * help buttons), the reward banner strip, the loading overlay, messages, hints and the coin and
 * item animations. The screen's own layout goes below the header.
 */
public class BaseActivity extends OrientationLockActivityBase {

    // Named, not imported: the screen extends this class.
    private static final String ACHIEVEMENTS_SCREEN = "tek.games.net.jigsawpuzzle.ui.activities.AchievementsAndRewardsActivity";

    /**
     * Both are created in onCreate only when isActivityValid passes; otherwise they stay null.
     */
    protected PromoController promoController;
    protected ExitPrompt exitPrompt;

    /**
     * Carries every delayed hide and hint of this screen; onDestroy removes all of its callbacks
     * at once so none runs on a destroyed screen.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Supplies the random start offset of each flying item.
     */
    private final Random random = new Random();

    private FrameLayout shellRoot;
    private LinearLayout headerPanel;
    private ImageView headerIcon;
    private LabelView headerTitle;
    private LinearLayout coinCounterPanel;
    private LabelView coinCounterLabel;
    private LinearLayout boosterCounterPanel;
    private LabelView boosterCounterLabel;
    private CompositeButton achievementsButton;
    private CompositeButton helpButton;
    private LinearLayout bannerPanel;
    private ImageView bannerVideoIcon;
    private FrameLayout loadingOverlay;
    private LabelView timedMessageLabel;
    private LabelView tooltipLabel;
    /**
     * Run when the tooltip is tapped; each hint replaces it as it shows, with null for hints that
     * have no action.
     */
    private Runnable tooltipAction;

    /**
     * Starts true because the header is visible after inflation; it stops showToolbar and
     * hideToolbar from restarting an animation that is already in that direction.
     */
    private boolean toolbarShown = true;
    /**
     * -1 means no balance has been shown yet, so the first update writes the number directly
     * instead of counting from -1.
     */
    private int shownCoins = -1;
    private ValueAnimator coinCounterAnimator;
    /**
     * Kept as one instance so showMessage can remove the pending hide before posting a new one;
     * otherwise an earlier message's timer would cut a later message short.
     */
    private final Runnable hideTimedMessage = new Runnable() {
        @Override
        public void run() {
            if (timedMessageLabel != null) timedMessageLabel.setVisibility(View.GONE);
        }
    };
    private final Runnable hideTooltip = new Runnable() {
        @Override
        public void run() {
            if (tooltipLabel != null) tooltipLabel.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An invalid activity returns before the prompt helpers exist, so promoController and
        // exitPrompt stay null for it.
        if (!isActivityValid()) {
            return;
        }
        promoController = new PromoController(this);
        exitPrompt = new ExitPrompt(this);
    }

    /**
     * Puts the screen's layout under the header.
     */
    @Override
    public void setContentView(int layoutResID) {
        // The shell layout, not layoutResID, becomes the window content, and every view field is
        // bound here; before this call those fields are null, and header, hint and animation
        // methods would fail.
        super.setContentView(R.layout.activity_base_shell);
        shellRoot = findViewById(R.id.shellRoot);
        headerPanel = findViewById(R.id.pnlHeader);
        headerIcon = findViewById(R.id.imgHeaderIcon);
        headerTitle = findViewById(R.id.lblHeaderTitle);
        coinCounterPanel = findViewById(R.id.pnlCoinCounter);
        coinCounterLabel = findViewById(R.id.lblCoinCount);
        boosterCounterPanel = findViewById(R.id.pnlBoosterCounter);
        boosterCounterLabel = findViewById(R.id.lblBoosterCount);
        achievementsButton = findViewById(R.id.btnHeaderAchievements);
        helpButton = findViewById(R.id.btnHeaderHelp);
        bannerPanel = findViewById(R.id.pnlBannerStrip);
        bannerVideoIcon = findViewById(R.id.imgBannerVideo);
        loadingOverlay = findViewById(R.id.pnlLoadingOverlay);
        timedMessageLabel = findViewById(R.id.lblTimedMessage);
        tooltipLabel = findViewById(R.id.lblTooltip);
        // attachToRoot true adds the screen's views directly into the shell's content panel under
        // the header.
        getLayoutInflater().inflate(layoutResID, findViewById(R.id.pnlShellContent), true);

        // Compared by class name so the challenges screen never shows a button that would open
        // itself.
        if (getClass().getName().equals(ACHIEVEMENTS_SCREEN)) {
            achievementsButton.setVisibility(View.GONE);
        }
        achievementsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playFeedback(25L, "button_click");
                // The target is named as a string through setClassName, using the same constant as
                // the check above.
                startActivity(new Intent().setClassName(BaseActivity.this, ACHIEVEMENTS_SCREEN));
                overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
            }
        });
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playFeedback(25L, "button_click");
                showDialogMessage(getString(R.string.help_message_shell), null);
            }
        });
        tooltipLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tooltip hides before its action runs, so an action that opens something new
                // does not leave the tooltip on top.
                tooltipLabel.setVisibility(View.GONE);
                if (tooltipAction != null) tooltipAction.run();
            }
        });
        // Both counters are filled at once without animation; shownCoins becomes the real balance
        // here, so later animated updates have a starting number.
        updateCoinCounter(false);
        updateBoosterCounter(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // coinCounterLabel is null until setContentView has run. The balance is read again from
        // the database on every resume, without animation.
        if (coinCounterLabel != null) {
            updateCoinCounter(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending hides and hints, then cancels the count animation so its listener stops
        // writing to the label.
        uiHandler.removeCallbacksAndMessages(null);
        if (coinCounterAnimator != null) {
            coinCounterAnimator.cancel();
        }
        super.onDestroy();
    }

    // ---- header ----

    public void setHeaderTitle(int stringRes) {
        headerTitle.setText(stringRes);
    }

    public void setHeaderIcon(int drawableRes) {
        headerIcon.setImageResource(drawableRes);
    }

    protected void setToolbarElevation(int elevation) {
        headerPanel.setElevation(elevation);
    }

    protected void setHeaderButtonVisibility(int visibility) {
        helpButton.setVisibility(visibility);
    }

    protected void showToolbar() {
        if (!toolbarShown) {
            toolbarShown = true;
            // Made visible before sliding back, because a finished hideToolbar left the header
            // GONE.
            headerPanel.setVisibility(View.VISIBLE);
            headerPanel.animate().translationY(0).setDuration(250).withEndAction(null).start();
        }
    }

    /**
     * Slides the header up out of sight.
     */
    protected void hideToolbar() {
        if (toolbarShown) {
            toolbarShown = false;
            // toolbarShown flips at once, so a showToolbar during this slide reverses it; the
            // header moves up by its own height and is set GONE at the end so its space is given
            // back to the layout below.
            headerPanel.animate().translationY(-headerPanel.getHeight()).setDuration(250).withEndAction(new Runnable() {
                @Override
                public void run() {
                    headerPanel.setVisibility(View.GONE);
                }
            }).start();
        }
    }

    // ---- loading overlay ----

    protected void setLoadingVisibility(int visibility) {
        // The same overlay is also switched by setViewMode and setPurchaseBusy; whichever of the
        // three is called last decides.
        loadingOverlay.setVisibility(visibility);
    }

    /**
     * Mode 0 shows the screen's content (the loading overlay goes away); any other mode covers it
     * with the loading overlay.
     */
    protected void setViewMode(int mode) {
        loadingOverlay.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
    }

    // ---- messages ----

    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(int stringRes) {
        Toast.makeText(this, stringRes, Toast.LENGTH_SHORT).show();
    }

    /**
     * A message bar over the bottom of the screen for durationMs.
     */
    protected void showMessage(int stringRes, long durationMs) {
        timedMessageLabel.setText(stringRes);
        timedMessageLabel.setVisibility(View.VISIBLE);
        // The pending hide is removed so the timer restarts from the newest message: message A for
        // 3000 ms, then B 1000 ms later for 3000 ms, hides at 4000 ms, not 3000 ms.
        uiHandler.removeCallbacks(hideTimedMessage);
        uiHandler.postDelayed(hideTimedMessage, durationMs);
    }

    /**
     * A message dialog with one OK button; onClosed receives the answer ("Neutral", or null when
     * the dialog is cancelled) once it is closed.
     */
    protected void showDialogMessage(String message, final ResultCallback onClosed) {
        // A one-element array lets the listener reach the dialog it belongs to, since the dialog
        // is not yet assigned when the listener is created.
        final MessageDialog[] holder = new MessageDialog[1];
        holder[0] = new MessageDialog(this, false, new MessageDialog.Listener() {
            @Override
            public void onResult(String result) {
                holder[0].dismiss();
                if (onClosed != null) onClosed.onResult(result);
            }

            @Override
            public void onCancel() {
                // A cancel reports null without calling dismiss, unlike an answer.
                if (onClosed != null) onClosed.onResult(null);
            }
        });
        holder[0].setContent(R.string.info, R.drawable.ic_info_white_48dp, R.string.info,
                -1, -1, -1, -1, R.string.ok_with_space, R.drawable.ic_check_white_48dp);
        holder[0].setMessage(message);
        holder[0].applyStyle();
        holder[0].applyDefaults();
        holder[0].show();
    }

    // ---- hints ----

    private boolean showHint(final View anchor, final String text, long delayMs, final int durationMs, final Runnable action) {
        // Returns false without scheduling anything when the anchor is missing or not visible, the
        // screen is finishing or the shell is not built; true only means a hint was posted, and
        // the hint is still dropped if the screen is finishing when it runs.
        if (anchor == null || isFinishing() || tooltipLabel == null || anchor.getVisibility() != View.VISIBLE) {
            return false;
        }
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                // Positions are read when the hint runs, not when it is posted, so they reflect
                // the layout after the delay.
                int[] rootPos = new int[2];
                int[] anchorPos = new int[2];
                shellRoot.getLocationInWindow(rootPos);
                anchor.getLocationInWindow(anchorPos);
                tooltipLabel.setText(text);
                tooltipAction = action;
                // Window positions minus the root's position give offsets inside shellRoot, which
                // is what the tooltip's translation is measured from.
                float x = anchorPos[0] - rootPos[0];
                float maxX = shellRoot.getWidth() - getResources().getDimensionPixelSize(R.dimen.tooltip_width_shell);
                // Clamped so the tooltip stays inside the root: with a root 1080 px wide and a
                // tooltip 600 px wide, maxX is 480, an anchor at x 700 puts it at 480, and a
                // negative x puts it at 0.
                tooltipLabel.setTranslationX(Math.max(0, Math.min(x, maxX)));
                // The tooltip's top sits on the anchor's bottom edge.
                tooltipLabel.setTranslationY(anchorPos[1] - rootPos[1] + anchor.getHeight());
                tooltipLabel.setVisibility(View.VISIBLE);
                // A newer hint restarts the hide timer, so an earlier hint's timer cannot hide it
                // early.
                uiHandler.removeCallbacks(hideTooltip);
                uiHandler.postDelayed(hideTooltip, durationMs);
            }
        }, delayMs);
        return true;
    }

    /**
     * The welcome tooltip under a puzzle tile.
     */
    protected boolean showTooltip(View anchor, long delayMs, int durationMs) {
        return showHint(anchor, getString(R.string.start_playing_hint_shell), delayMs, durationMs, null);
    }

    /**
     * The "sign in to keep your progress" hint under the coin counter; a tap on it signs in.
     */
    protected boolean canShowHint(int delayMs, int durationMs) {
        // Tapping this hint starts the sign-in of exitPrompt.
        return showHint(coinCounterPanel, getString(R.string.login_hint_shell), delayMs, durationMs, new Runnable() {
            @Override
            public void run() {
                exitPrompt.signIn();
            }
        });
    }

    /**
     * The "ready for a challenge" hint under the challenges button.
     */
    protected boolean canShowChallengeHint(int delayMs, int durationMs) {
        return showHint(achievementsButton, getString(R.string.challenge_hint_shell), delayMs, durationMs, null);
    }

    // ---- feedback and animations ----

    protected void playFeedback(long vibrateMs, String eventName) {
        ClickFeedback.play(this, vibrateMs, eventName);
    }

    /**
     * Coins fly from the anchor to the coin counter, or from the counter to the anchor when
     * reverse is set.
     */
    protected void animateCoins(View anchor, int coinCount, long durationMs, boolean reverse) {
        // Capped at 20 images, so a reward of 500 coins still adds only 20 views.
        flyItems(anchor, coinCounterPanel, Math.min(coinCount, 20), R.drawable.ic_coin_shell, durationMs, reverse);
    }

    protected void animateBooster(View anchor, int count, int durationMs) {
        // The panel is made visible first because updateBoosterCounter keeps it GONE while no
        // booster is active.
        boosterCounterPanel.setVisibility(View.VISIBLE);
        flyItems(anchor, boosterCounterPanel, count, R.drawable.ic_booster_shell, durationMs, false);
    }

    /**
     * Items of the given drawable fly from the anchor to the challenges button.
     */
    protected void showFlyingItemsAnimation(View anchor, int count, int drawableRes, long durationMs) {
        flyItems(anchor, achievementsButton, count, drawableRes, durationMs, false);
    }

    private void flyItems(View anchor, View target, int count, int drawableRes, long durationMs, boolean reverse) {
        // Nothing is drawn for a zero or negative count or before the shell is built.
        if (anchor == null || target == null || shellRoot == null || count <= 0) return;
        int[] rootPos = new int[2];
        int[] anchorPos = new int[2];
        int[] targetPos = new int[2];
        shellRoot.getLocationInWindow(rootPos);
        anchor.getLocationInWindow(anchorPos);
        target.getLocationInWindow(targetPos);
        int size = getResources().getDimensionPixelSize(R.dimen.flying_item_size_shell);
        // Each point is the centre of its view minus half an item, relative to shellRoot: an
        // anchor at window x 300 and 200 px wide, a root at x 0 and 40 px items give fromX = 300 +
        // 100 - 20 = 380.
        float fromX = anchorPos[0] - rootPos[0] + anchor.getWidth() / 2f - size / 2f;
        float fromY = anchorPos[1] - rootPos[1] + anchor.getHeight() / 2f - size / 2f;
        float toX = targetPos[0] - rootPos[0] + target.getWidth() / 2f - size / 2f;
        float toY = targetPos[1] - rootPos[1] + target.getHeight() / 2f - size / 2f;
        // Reversing swaps only the two points, so coins then leave the counter and land on the
        // anchor.
        if (reverse) {
            float x = fromX, y = fromY;
            fromX = toX;
            fromY = toY;
            toX = x;
            toY = y;
        }
        // Item i starts i × stagger later and runs durationMs - i × stagger, so all items land
        // together at durationMs: 1000 ms and 5 items give a stagger of 100 ms, and the last item
        // starts at 400 ms and runs 600 ms. Stagger stays below half the duration, and the max
        // with 1 only matters when durationMs is 0.
        long stagger = count > 1 ? durationMs / (2L * count) : 0;
        for (int i = 0; i < count; i++) {
            final ImageView item = new ImageView(this);
            item.setImageResource(drawableRes);
            shellRoot.addView(item, new FrameLayout.LayoutParams(size, size));
            // Each item starts up to half its size away from the start point on both axes, so the
            // items do not stack on one spot.
            item.setTranslationX(fromX + random.nextInt(size) - size / 2f);
            item.setTranslationY(fromY + random.nextInt(size) - size / 2f);
            item.animate().translationX(toX).translationY(toY).setStartDelay(i * stagger)
                    .setDuration(Math.max(1L, durationMs - i * stagger))
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // Each item removes itself when it lands, so the views do not pile up
                            // in the root.
                            shellRoot.removeView(item);
                        }
                    }).start();
        }
    }

    /**
     * Shows the wallet's coin balance; with animate the number counts up or down to it.
     */
    protected void updateCoinCounter(boolean animate) {
        // Skipped before setContentView or before the database exists.
        if (coinCounterLabel == null || !PuzzleListDatabase.isInitialized()) return;
        final int coins = PuzzleListDatabase.getExistingInstance().getCoinBalance();
        // A running count is cancelled, and shownCoins holds the last number it wrote, so the new
        // count continues from where the old one stopped.
        if (coinCounterAnimator != null) coinCounterAnimator.cancel();
        // The number is written directly when animation is off, when nothing was shown yet (-1) or
        // when the balance is unchanged.
        if (!animate || shownCoins < 0 || shownCoins == coins) {
            shownCoins = coins;
            coinCounterLabel.setText(String.valueOf(coins));
            return;
        }
        // For example, shownCoins 120 and a balance of 170 make the label count 120, 121, … 170
        // over 600 ms.
        coinCounterAnimator = ValueAnimator.ofInt(shownCoins, coins);
        coinCounterAnimator.setDuration(600);
        coinCounterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shownCoins = (Integer) animation.getAnimatedValue();
                coinCounterLabel.setText(String.valueOf(shownCoins));
            }
        });
        coinCounterAnimator.start();
    }

    /**
     * The booster counter shows the active reward booster, if any.
     */
    protected void updateBoosterCounter(boolean animate) {
        if (boosterCounterPanel == null || !SettingManager.hasInstance()) return;
        // The counter only knows whether a booster is active, so it shows "1" or "0", and the
        // panel is hidden when there is none.
        boolean active = SettingManager.getInstance(this).getBoolean("hasActiveRewardBooster", false);
        boosterCounterLabel.setText(active ? "1" : "0");
        boosterCounterPanel.setVisibility(active ? View.VISIBLE : View.GONE);
        // The pulse plays only on an animated update while a booster is active.
        if (animate && active) {
            boosterCounterPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pulse_shell));
        }
    }

    // ---- purchase state ----

    /**
     * The loading overlay covers the screen while a purchase is busy.
     */
    protected void setPurchaseBusy(boolean busy) {
        loadingOverlay.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    /**
     * A completed screen reports RESULT_OK to its caller.
     */
    protected void setComplete(boolean complete) {
        // Any value other than true reports RESULT_CANCELED.
        setResult(complete ? RESULT_OK : RESULT_CANCELED);
    }

    // ---- banner strip and ads ----

    /**
     * The reward banner under the header. animate slides it in or out; introTime makes it pulse.
     */
    protected void showBanner(final int visibility, View.OnClickListener onClick, boolean animate, boolean introTime) {
        if (bannerPanel == null) return;
        // The click listener is replaced on every call, hiding included.
        bannerPanel.setOnClickListener(onClick);
        // A running fade is cancelled and the alpha restored, so a show during a fade-out leaves
        // the banner fully opaque.
        bannerPanel.animate().cancel();
        bannerPanel.setAlpha(1f);
        if (visibility == View.VISIBLE) {
            bannerPanel.setVisibility(View.VISIBLE);
            // introTime takes precedence over animate; a shown banner gets either the pulse or the
            // slide, never both.
            if (introTime) {
                bannerPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pulse_shell));
            } else if (animate) {
                bannerPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_down_shell));
            }
            return;
        }
        // Any hide clears the video icon, so showRewardVideoAd must be called again after the
        // banner returns.
        bannerVideoIcon.setVisibility(View.GONE);
        // The banner fades only when it is visible; a banner that is already hidden just takes the
        // new visibility.
        if (animate && bannerPanel.getVisibility() == View.VISIBLE) {
            bannerPanel.animate().alpha(0f).setDuration(250).withEndAction(new Runnable() {
                @Override
                public void run() {
                    bannerPanel.setVisibility(visibility);
                    // Alpha is restored after the visibility is applied, so the next show is
                    // opaque without needing another animation.
                    bannerPanel.setAlpha(1f);
                }
            }).start();
        } else {
            bannerPanel.setVisibility(visibility);
        }
    }

    /**
     * Marks the reward banner with the video icon: a rewarded video is ready for more coins.
     */
    protected void showRewardVideoAd() {
        // The icon is only shown on a visible banner; a hidden banner leaves it unchanged.
        if (bannerVideoIcon != null && bannerPanel.getVisibility() == View.VISIBLE) {
            bannerVideoIcon.setVisibility(View.VISIBLE);
        }
    }

    protected void showInterstitialAd() {
        RewardVideoAds ads = RewardVideoAds.getInstance(this);
        // isSyncing() answers whether the user bought ad-free play.
        if (!PuzzleListDatabase.getInstance(this).isSyncing() && ads.isInterstitialLoaded() && ads.canShowInterstitial()) {
            ads.showInterstitial(this);
        }
    }

    /**
     * Loads a rewarded video (and interstitial) when none is ready.
     */
    protected void refreshAdState() {
        RewardVideoAds ads = RewardVideoAds.getInstance(this);
        if (!ads.isVideoReady()) {
            // A load starts only when no video is ready, with no callback, so this screen is not
            // told when it finishes.
            ads.load(this, null);
        }
    }

    protected String getAdPlacement() {
        // Each subclass reports its own simple class name, with no code of its own.
        return getClass().getSimpleName();
    }

    // ---- data ----

    /**
     * Refreshes the catalogue, purchases and progress from the game server; the list follows
     * through the database's change listeners.
     */
    protected void refreshPuzzleList() {
        // Does nothing before the database is initialised.
        if (!PuzzleListDatabase.isInitialized()) return;
        PuzzleListDatabase.getInstance(this).refreshAllDataFromRemoteSource(new ResultCallback() {
            @Override
            public void onResult(Object result) {
                // The result is ignored; the callback only triggers the counter, which is moved to
                // the main thread because it touches views, and counts up or down to the new
                // balance.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateCoinCounter(true);
                    }
                });
            }
        }, null);
    }
}
