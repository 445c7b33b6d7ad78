/*
 * onRateDismissed opens the store listing only when no in-app review took place, trying the store
 * app first and then the web page. onShareRequested shares the listing's web address with the
 * share text and saves when it happened. onBackPressedPromo asks the host screen for an
 * interstitial and then may finish it.
 */
package app.ui.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.util.Date;

import app.core.AppUtils;
import app.core.SettingManager;
import tek.games.net.jigsawpuzzle.R;

/**
 * Rate, share and back-button prompts of a screen.
 */
public class PromoController {

    private final BaseActivity activity;

    public PromoController(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * The listing's web address built from the package name, used for the browser fallback and in
     * the share text.
     */
    private String getStoreUrl() {
        return "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
    }

    /**
     * When the in-app review did not run, the store page is opened instead.
     */
    public void onRateDismissed(boolean rated) {
        if (rated) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getStoreUrl())));
            } catch (ActivityNotFoundException ex) {
                AppUtils.logException(ex);
            }
        }
    }

    /**
     * Opens the share sheet with the store link and records the time for the periodic prompts.
     */
    public void onShareRequested() {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text_shell) + " " + getStoreUrl());
            activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_us_shell)));
            // Saved as epoch milliseconds in string form, only after the chooser has started; a
            // failure before this line records nothing.
            SettingManager.getInstance(activity).putString("LastSharedTime", String.valueOf(new Date().getTime()));
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Back button: unless skipAd, the interstitial is shown when one is ready (not for an ad-free
     * player); with finishOnBack the screen closes.
     */
    public void onBackPressedPromo(boolean skipAd, boolean finishOnBack) {
        if (!skipAd) {
            // The interstitial is requested before finish, so it opens while the screen is still
            // alive.
            activity.showInterstitialAd();
        }
        if (finishOnBack) {
            activity.finish();
        }
    }
}
