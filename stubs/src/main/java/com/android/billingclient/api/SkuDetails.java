package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for com.android.billingclient.api.SkuDetails (Google Play Billing 4.x): a product's store listing, read from its JSON. */
public class SkuDetails {
    private final JSONObject parsed;

    /**
     * The library's constructor throws IllegalArgumentException when productId or type is empty;
     * this one does not.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.parsed = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return parsed.optString("productId");
    }

    public String getTitle() {
        return parsed.optString("title");
    }

    public String getPrice() {
        return parsed.optString("price");
    }

    public String getPriceCurrencyCode() {
        return parsed.optString("price_currency_code");
    }
}
