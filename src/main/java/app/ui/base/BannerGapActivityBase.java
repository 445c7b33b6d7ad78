/*
 * A base activity that chooses a theme before the window is built and sends the user to the intro
 * loading screen when the puzzle list database is not ready. For a PuzzlePlayActivity, onCreate
 * reads a banner gap from settings, adjusts it with computeBannerGap from the combined ad CTR, and
 * maps the result to a phone or tablet banner-gap theme. The activityValid and initialized flags
 * are read by subclasses through the protected getters. Pending settings are flushed on pause and
 * destroy, and the base context is wrapped with LocaleWrapper.
 */
package app.ui.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;

import app.core.AppUtils;
import app.core.ScreenWidthType;
import app.core.SettingManager;
import app.core.TabletChecker;
import app.core.LocaleWrapper;

import app.progress.PuzzleListDatabase;

public class BannerGapActivityBase extends FragmentActivity {

    private boolean initialized = false, activityValid = true;

    // Moves the gap up or down depending on the stored CTR thresholds and the combined ad CTR.
    private int computeBannerGap(Context context, int currentGap, int gapLarge, int gap) {
        // Starts from the caller's gap, so the gap comes back unchanged when the database is not
        // initialized or no threshold matches.
        int gapResult = currentGap;
        if (PuzzleListDatabase.isInitialized()) {
            // A null context counts as a phone.
            boolean isTablet = (context != null && AppUtils.isTablet(context));
            int highSideCTR = SettingManager.getInstance(context).getInt("highSideAdsCTR", isTablet ? 500 : 400);
            int higherSideCTR = SettingManager.getInstance(context).getInt("higherSideAdsCTR", isTablet ? 700 : 600);
            int lowSideCTR = SettingManager.getInstance(context).getInt("lowSideAdsCTR", 100);
            double combinedCtr = PuzzleListDatabase.getExistingInstance().getCombinedCtr();
            // Thresholds are compared with the CTR times 100, so the phone default of 400 needs
            // a CTR above 4.0. A threshold of 0 or less turns this branch off, and only a gap
            // already equal to gap is raised.
            if (highSideCTR > 0) {
                // On tablets highSideCTR only switches the check on or off; the comparison uses
                // higherSideCTR. With the tablet default of 700, the CTR must be above 7.0.
                if (isTablet) {
                    if (combinedCtr * 100 > higherSideCTR && gapResult == gap) {
                        return gapLarge;
                    }
                } else {
                    if (combinedCtr * 100 > highSideCTR && gapResult == gap) {
                        return gapLarge;
                    }
                }
            }
            // Reached only when no raise happened. A CTR of 0 never lowers the gap; with the
            // default 100, a CTR of 0.5 (50) turns gapLarge into gap.
            if (lowSideCTR > 0) {
                if (combinedCtr > 0 && combinedCtr * 100 < lowSideCTR && gapResult == gapLarge) {
                    gapResult = gap;
                }
            }
        }
        return gapResult;
    }

    private void navigateToSplashScreen() {
        try {
            AppUtils.logDebug("FragmentAllScreenActivityBase", "navigateToSplashScreen");
            // Cleared before the redirect so subclasses can check isActivityValid and skip their
            // own setup.
            activityValid = false;
            Intent splashIntent = new Intent(BannerGapActivityBase.this, IntroLoadingActivity.class);
            // CLEAR_TOP together with finishAffinity closes this task's activities, leaving the
            // intro screen in front.
            splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(splashIntent);
            ActivityCompat.finishAffinity(BannerGapActivityBase.this);
        } catch (Exception ex) {
            // Failures are only logged, so onCreate carries on normally.
            AppUtils.logException(ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initialized = AppUtils.checkFlag(initialized);

        AppUtils.prepareWindow(this);
        if (!initialized)
            AppUtils.applyWindowFlags(this);

        // Only the puzzle play screen gets a banner-gap theme. Other activities get the tablet
        // theme on tablets and otherwise keep their declared theme.
        if (this instanceof PuzzlePlayActivity) {

            ScreenWidthType screenWidthType = ScreenWidthType.fromString(SettingManager.getInstance(this).getString("currentScreenWidthType", ScreenWidthType.UNKNOWN.toString()));
            // Wide screen types start from a gap of 15 and all other types from 10.
            int defaultBannerGap = (
                    screenWidthType == ScreenWidthType.WIDEST ||
                            screenWidthType == ScreenWidthType.WIDER ||
                            screenWidthType == ScreenWidthType.WIDE
            ) ? 15 : 10;
            int bannerGap = SettingManager.getInstance(this).getInt("puzzlePLayBannerInventoryGap", defaultBannerGap);
            // A stored value below the default is raised to it. For example, a stored 5 on a WIDE
            // screen becomes 15.
            bannerGap = Math.max(defaultBannerGap, bannerGap);
            // Example: a phone with gap 10 and a CTR of 4.5 gives 450 > 400, so the gap becomes 15
            // and the XLarge theme is used. A WIDE screen at 15 with a CTR of 0.5 drops to 10.
            bannerGap = computeBannerGap(this,
                    bannerGap,
                    15,
                    10);
            // On tablets an unmatched gap falls back to AppThemeTablet. On phones an unmatched gap
            // sets no theme.
            if (TabletChecker.isTablet(this)) {
                if (bannerGap == 15) {
                    this.setTheme(R.style.AppThemeTabletBannerGapXLarge);
                } else if (bannerGap == 10) {
                    this.setTheme(R.style.AppThemeTabletBannerGapLarge);
                } else if (bannerGap == 5) {
                    this.setTheme(R.style.AppThemeTabletBannerGap);
                } else {
                    this.setTheme(R.style.AppThemeTablet);
                }
            } else {
                if (bannerGap == 15) {
                    this.setTheme(R.style.AppThemeBannerGapXLarge);
                } else if (bannerGap == 10) {
                    this.setTheme(R.style.AppThemeBannerGapLarge);
                } else if (bannerGap == 5) {
                    this.setTheme(R.style.AppThemeBannerGap);
                }
            }
        } else if (TabletChecker.isTablet(this)) {
            this.setTheme(R.style.AppThemeTablet);
        }
        // The redirect is only started here; super.onCreate still runs afterwards.
        if (!PuzzleListDatabase.isInitialized()) {
            navigateToSplashScreen();
        }
        // Called last so each setTheme above takes effect when the window is created.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleWrapper.wrap(base));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Flushes only when a SettingManager already exists.
        if (SettingManager.hasInstance())
            SettingManager.getInstance(this).flush();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (SettingManager.hasInstance())
            SettingManager.getInstance(this).flush();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplies the window flags on every resume while initialized is false.
        if (!initialized)
            AppUtils.applyWindowFlags(this);
    }

    /**
     * False once a redirect to the splash screen has been started.
     */
    protected boolean isActivityValid() {
        return activityValid;
    }

    protected boolean getInitialized() {
        return initialized;
    }

}
