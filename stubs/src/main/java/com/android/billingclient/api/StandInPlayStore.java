package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Play Store behind the billing client (not a class of the real library). It lists
 * the app's coin packs with their store prices (its stand-in of the Play Console listing) and keeps
 * the user's owned, unconsumed purchases in memory. The user never pays: a purchase flow ends
 * cancelled, unless a test's own call to {@link #approveNextPurchase()} lets the next one complete.
 * A completed purchase carries no Play signature, so no licence key check accepts it.
 */
public final class StandInPlayStore {
    private static final Map<String, Object[]> LISTING = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean approveNext = false;

    static {
        list("1k_coins_v1", "1,000 coins", 990000L);
        list("3k_coins_v1", "3,000 coins", 2950000L);
        list("5k_coins_v1", "5,000 coins", 4950000L);
        list("10k_coins_v1", "10,000 coins", 8890000L);
        list("15k_coins_no_ads_v1", "15,000 coins, no ads", 13350000L);
        list("30k_coins_no_ads_v1", "30,000 coins, no ads", 25250000L);
        list("50k_coins_no_ads_v1", "50,000 coins, no ads", 39590000L);
        list("1.5k_coins_sale_v1", "1,500 coins", 990000L);
        list("3k_coins_sale_v1", "3,000 coins", 1890000L);
        list("5k_coins_sale_v1", "5,000 coins", 2990000L);
        list("10k_coins_sale_v1", "10,000 coins", 4990000L);
        list("15k_coins_no_ads_sale_v1", "15,000 coins, no ads", 7990000L);
        list("30k_coins_no_ads_sale_v1", "30,000 coins, no ads", 14990000L);
        list("50k_coins_no_ads_sale_v1", "50,000 coins, no ads", 22990000L);
    }

    private StandInPlayStore() {
    }

    private static void list(String sku, String title, long priceMicros) {
        LISTING.put(sku, new Object[]{title, priceMicros});
    }

    /** A test's own call: the next purchase flow completes as paid. */
    public static synchronized void approveNextPurchase() {
        approveNext = true;
    }

    public static synchronized void reset() {
        approveNext = false;
        owned.clear();
    }

    static synchronized List<SkuDetails> details(List<String> skus) {
        List<SkuDetails> result = new ArrayList<>();
        // Every price is formatted for the US, in dollars, whatever the device's locale, while the
        // Play Store shows the user's own currency; for example, 990000 micros gives 990000 /
        // 1000000.0 = 0.99, shown as $0.99.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        for (String sku : skus) {
            Object[] entry = LISTING.get(sku);
            if (entry == null) {
                continue;
            }
            long micros = (Long) entry[1];
            try {
                JSONObject json = new JSONObject()
                        .put("productId", sku)
                        .put("title", entry[0])
                        .put("price", format.format(micros / 1000000.0))
                        .put("price_currency_code", "USD");
                result.add(new SkuDetails(json.toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    /** Runs the purchase flow; the purchase when the user paid, else null. */
    static synchronized Purchase purchase(String packageName, SkuDetails skuDetails) {
        if (!approveNext) {
            return null;
        }
        approveNext = false;
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.STANDIN-" + UUID.randomUUID())
                    .put("packageName", packageName)
                    .put("productIds", new JSONArray().put(skuDetails.getSku()))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("acknowledged", false);
            Purchase purchase = new Purchase(json.toString(), "");
            owned.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized List<Purchase> owned() {
        return new ArrayList<>(owned);
    }

    static synchronized boolean consume(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                owned.remove(purchase);
                return true;
            }
        }
        return false;
    }
}
