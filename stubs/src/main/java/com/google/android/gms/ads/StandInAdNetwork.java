package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Google Mobile Ads network (not a class of the real SDK). Every request fills,
 * answered on the main thread, unless a test has said that an ad unit, or every unit, has no fill.
 */
public final class StandInAdNetwork {
    private static final Set<String> noFillUnits = new HashSet<>();
    private static boolean noFillAll = false;

    private StandInAdNetwork() {
    }

    /** A test's own switch: every request then fails with ERROR_CODE_NO_FILL. */
    public static synchronized void setNoFillAll(boolean noFill) {
        noFillAll = noFill;
    }

    /** A test's own switch: requests for this ad unit fail with ERROR_CODE_NO_FILL. */
    public static synchronized void setNoFill(String adUnitId) {
        noFillUnits.add(adUnitId);
    }

    public static synchronized void reset() {
        noFillAll = false;
        noFillUnits.clear();
    }

    static synchronized boolean fills(String adUnitId) {
        return !noFillAll && !noFillUnits.contains(adUnitId);
    }

    static LoadAdError noFillError() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", MobileAds.ERROR_DOMAIN, null, null);
    }

    /** Answers a request as the network does: later, on the main thread. */
    static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
