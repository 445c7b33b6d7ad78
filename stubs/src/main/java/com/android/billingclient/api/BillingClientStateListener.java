package com.android.billingclient.api;

/** Stand-in for com.android.billingclient.api.BillingClientStateListener (Google Play Billing 4.x). */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
