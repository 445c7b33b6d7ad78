/*
 * Every result reaches the single listener given to startConnection, and each callback checks it
 * first, so once endConnection has nulled it late responses are dropped. Failures pass through
 * reportError with a fixed error key plus the client's response code and debug message. Both
 * purchase paths sort purchases the same way: PURCHASED and PENDING are reported and other states
 * are ignored, and the flag on the pending callback separates a new order (true) from one found at
 * startup (false).
 */
package billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Play Billing for the coin shop: connects, loads the SKU details of the shop's product ids, then
 * reports owned purchases, so a screen has its prices before any earlier purchase reaches it.
 * Purchases are only handed on; the screen has them verified by the server before it grants and
 * consumes them.
 */
@SuppressWarnings("deprecation")
public class BillingManager implements PurchasesUpdatedListener {

	public interface BillingListener {
		void onPendingPurchaseOrderReceived(Purchase purchase, boolean isPurchase);
		void onUnconsumedPurchaseFound(Purchase purchase);
		void onPurchaseOrderReceived(Purchase purchase);
		void onPurchaseItemConsumed(Purchase purchase);
		void onSkuDetailsReceived(List<SkuDetails> skus);
		void onBillingError(int responseCode, String errorMessage, String debugErrorMsg);
	}

	/**
	 * Null until startConnection, so isReady and consumePurchase see no connection before it.
	 */
	private BillingClient billingClient;
	private BillingListener listener;
	/**
	 * Only used for the SKU details query.
	 */
	private ArrayList<String> productIds;

	/**
	 * The public key is the app's store key; purchases are checked by the server, not on the
	 * device.
	 */
	public void startConnection(Context context, ArrayList<String> productIds, String publicKey, BillingListener listener) {
		this.listener = listener;
		this.productIds = productIds;
		// The client is built with this object as its purchase listener, so orders from
		// launchPurchaseFlow come back through onPurchasesUpdated; enabling pending purchases lets
		// PENDING orders arrive at all.
		billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) querySkuDetails();
				else reportError(billingResult, "billing_setup_failed");
			}

			@Override
			public void onBillingServiceDisconnected() {
				// A disconnect is reported as an error with an empty debug message; no
				// reconnection is attempted here.
				if (BillingManager.this.listener != null)
					BillingManager.this.listener.onBillingError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "billing_service_disconnected", "");
			}
		});
	}

	public boolean isReady() {
		return billingClient != null && billingClient.isReady();
	}

	private void querySkuDetails() {
		SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(productIds).setType(BillingClient.SkuType.INAPP).build();
		billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				if (listener == null) return;
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					listener.onSkuDetailsReceived(skuDetailsList);
					// Owned purchases are queried only after the SKU details succeed, so a failed
					// SKU query also means no owned purchases are reported.
					queryPurchases();
				}
				else reportError(billingResult, "sku_details_failed");
			}
		});
	}

	private void queryPurchases() {
		billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
				if (listener == null) return;
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					reportError(billingResult, "query_purchases_failed");
					return;
				}
				for (Purchase purchase : purchases) {
					if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
						listener.onUnconsumedPurchaseFound(purchase);
					else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
						listener.onPendingPurchaseOrderReceived(purchase, false);
				}
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, SkuDetails skuDetails) {
		// With no SKU details the listener gets ITEM_UNAVAILABLE and the billing client is never
		// used.
		if (skuDetails == null) {
			if (listener != null) listener.onBillingError(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "item_unavailable", "no sku details");
			return;
		}
		BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
		BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
		// Only the launch result is checked here; the purchase outcome arrives later in
		// onPurchasesUpdated.
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
			reportError(billingResult, "purchase_flow_failed");
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		if (listener == null) return;
		// An OK result with a null list reports nothing at all.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
					listener.onPurchaseOrderReceived(purchase);
				else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
					listener.onPendingPurchaseOrderReceived(purchase, true);
			}
		}
		else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
			reportError(billingResult, "purchase_canceled");
		else reportError(billingResult, "purchase_failed");
	}

	public void consumePurchase(final Purchase purchase) {
		// Skipped without any error when the client is not connected.
		if (!isReady()) return;
		ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
		billingClient.consumeAsync(params, new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
				if (listener == null) return;
				// The listener receives the purchase object that was passed in, not the token
				// returned by the response.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
					listener.onPurchaseItemConsumed(purchase);
				else reportError(billingResult, "consume_failed");
			}
		});
	}

	public void endConnection() {
		// The listener is cleared before the client ends, so callbacks raised while ending are
		// dropped.
		listener = null;
		if (billingClient != null) billingClient.endConnection();
	}

	private void reportError(BillingResult billingResult, String errorMessage) {
		if (listener != null) listener.onBillingError(billingResult.getResponseCode(), errorMessage, billingResult.getDebugMessage());
	}
}
