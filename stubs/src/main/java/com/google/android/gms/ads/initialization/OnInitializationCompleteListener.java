package com.google.android.gms.ads.initialization;

/** Stand-in for com.google.android.gms.ads.initialization.OnInitializationCompleteListener (Google Mobile Ads). */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
