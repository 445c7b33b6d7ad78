package com.google.android.gms.ads;

/** Stand-in for com.google.android.gms.ads.ResponseInfo (Google Mobile Ads): no response details. */
public final class ResponseInfo {
    private ResponseInfo() {
    }
}
