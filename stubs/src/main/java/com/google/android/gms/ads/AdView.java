package com.google.android.gms.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads banner). A load is answered by
 * {@link StandInAdNetwork} on the main thread; a filled banner shows a plain "Ad" strip of the ad
 * size. As the real SDK does, it reads the IAB TCF consent the consent platform stored: without
 * storage consent (purpose 1) where GDPR applies, the ad is a limited one.
 */
public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean destroyed = false;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // Without an ad size or unit ID this stub reports a no-fill, while the SDK throws
        // IllegalStateException when either is unset before loadAd.
        final boolean fills = adSize != null && adUnitId != null && StandInAdNetwork.fills(adUnitId);
        StandInAdNetwork.answer(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (fills) {
                    showBanner();
                    if (adListener != null) {
                        adListener.onAdLoaded();
                    }
                } else if (adListener != null) {
                    adListener.onAdFailedToLoad(StandInAdNetwork.noFillError());
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
        removeAllViews();
    }

    private void showBanner() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String consents = prefs.getString("IABTCF_PurposeConsents", "");
        // Only the first character of IABTCF_PurposeConsents, which is purpose 1, is checked: with
        // gdprApplies 1, "0111" gives a limited ad and "1000" a normal one.
        boolean limited = prefs.getInt("IABTCF_gdprApplies", 0) == 1 && !consents.startsWith("1");
        TextView label = new TextView(getContext());
        label.setText(limited ? "Ad (limited)" : "Ad");
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.BLACK);
        label.setBackgroundColor(Color.rgb(255, 224, 130));
        removeAllViews();
        addView(label, new LayoutParams(dp(adSize.getWidth()), dp(adSize.getHeight()), Gravity.CENTER));
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
