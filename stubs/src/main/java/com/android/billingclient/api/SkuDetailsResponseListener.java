package com.android.billingclient.api;

import java.util.List;

/** Stand-in for com.android.billingclient.api.SkuDetailsResponseListener (Google Play Billing 4.x). */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
