package com.android.billingclient.api;

/** Stand-in for com.android.billingclient.api.BillingResult (Google Play Billing 4.x). */
public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    /**
     * Unlike the library, which offers BillingResult.newBuilder(), this stub has no builder, so
     * only this package can make one.
     */
    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
