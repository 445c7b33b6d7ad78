/*
 * Runs a coin shop: it builds a grid of free and paid coin items, connects billing for the paid
 * ones and loads a rewarded video for the free one. onCreate waits 50 ms, then initialize builds
 * shopItems, binds the views, starts billing and loads the video, in that order. Billing reads
 * product ids from shopItems, and the video load updates the dialog that bindViews looks up. When
 * billing returns product details, the prices are written into shopItems and billingReady is set.
 * Each purchase then flows through handlePurchase, verifyPurchase (a server check) and
 * grantPurchase, which credits the balance and consumes the purchase. shopItems is shared by the
 * adapter, the billing callbacks and the reward-video toggle, and each change to it is refreshed
 * on the UI thread.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.RewardVideoAds;
import app.core.AppUtils;
import app.core.SettingManager;
import app.progress.PuzzleListDatabase;
import app.ui.base.BaseActivity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CoinItem;
import tek.games.net.jigsawpuzzle.ui.components.CoinItemAdapter;
import tek.games.net.jigsawpuzzle.ui.components.CoinItemClickListener;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.AdHocRewardedVideoDialog;

import billing.BillingManager;

import api.ApiClient;

/**
 * The activity passes itself to BillingManager as the billing listener and to CoinItemAdapter as
 * the item click listener, so every callback in this class arrives here.
 */
public class InAppPurchaseActivity extends BaseActivity implements BillingManager.BillingListener, CoinItemClickListener {

	/**
	 * Set true in grantPurchase and never cleared; onBackPressed reads it to decide whether to
	 * show the exit prompt.
	 */
	private boolean purchaseMade = false;
	/**
	 * Counts loads that finished with a ready video, because onAdLoaded increments it only in that
	 * case; once it passes 5, loadRewardVideo does nothing, so at most six such loads happen per
	 * activity instance.
	 */
	private int videoLoadAttempts = 0;
	/**
	 * Set only by onSkuDetailsReceived while the helper is ready, and cleared in onDestroy;
	 * handlePurchase and onCoinItemClick refuse purchases while it is false.
	 */
	private boolean billingReady = false;
	/**
	 * Makes the exit prompt appear at most once; the next back press takes the finish branch.
	 */
	private boolean exitPromptShown = false;

	private RecyclerView itemList;
	private GridLayoutManager layoutManager;

	/**
	 * List order is grid order; the adapter, the billing callbacks and setRewardVideoEnabled all
	 * read or change this same list in place.
	 */
	private List<CoinItem> shopItems = new ArrayList<>();

	private RewardVideoAds adManager;
	private LabelView versionLabel;
	private PuzzleListDatabase userData;
	private CoinItemAdapter itemAdapter;
	private ImageView leftSaleLogo, rightSaleLogo;
	private BillingManager billingHelper;
	private CompositeButton restoreButton;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the activity (the
	 * main thread), so every postDelayed runnable here runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private AdHocRewardedVideoDialog rewardVideoDialog;


	/**
	 * If any step throws, the remaining steps are skipped, the error is logged and the activity
	 * finishes.
	 */
	private void initialize(final boolean onSale) {

		try {
			buildShopItems(onSale);
			bindViews(onSale);
			startBillingConnection();
			loadRewardVideo();

		} catch (Exception e) {
			AppUtils.logError("InAppPurchaseActivity", e.getMessage());
			AppUtils.logException(e);
			finish();
		}
	}

	private void startBillingConnection() {
		// The seed is handed to startConnection unchanged, alongside the product ids.
		String secretSeed;

		secretSeed = SettingManager.getInstance(this).getSecretSeed();
		// Ids are taken from every shop item, the free ones included, so buildShopItems must have
		// run before this.
		ArrayList<String> skuList = new ArrayList<>();
		for (CoinItem coinItem : shopItems)
			skuList.add(coinItem.getProductId());
		billingHelper = new BillingManager();
		billingHelper.startConnection(this, skuList, secretSeed, this);
	}

	/**
	 * Appends to shopItems without clearing it, so it must run only once per activity or items
	 * would repeat.
	 */
	private void buildShopItems(boolean onSale) {

		int coins;

		// The video reward is 200 coins when ad-hoc videos are enabled and 30 otherwise, giving
		// the label "+200" or "+30".
		coins = (isAdHocVideosEnabled()) ? 200 : 30;
		String videoReward = "+" + String.valueOf(coins);
		String freePrice = getResources().getString(R.string.free).toUpperCase();

		// The regular catalogue has three free items and seven paid packs; the sale catalogue has
		// one free item and seven paid packs.
		if (!onSale) {
			// The "free_coins_reward_video" id is matched in onCoinItemClick and
			// setRewardVideoEnabled, so it must stay the same in both branches.
			shopItems.add(new CoinItem("free_coins_reward_video", videoReward, coins, false,
					R.drawable.gold_coin_1_3_video, 0, freePrice, false));

			int freeCoins = 30;
			// onCoinItemClick returns without doing anything for this id and for the share id
			// below, so these tiles show but have no action.
			shopItems.add(new CoinItem("free_coins_app_install", "Offer wall", freeCoins,
					false, R.drawable.gold_coin_1_3_google_play, 0, freePrice, false));

			freeCoins = 150;
			shopItems.add(new CoinItem("free_coins_facebook_share", "+150", freeCoins, false,
					R.drawable.gold_coin_1_3_facebook, 0, freePrice, false));

			// Paid ids are matched case-insensitively against store SKUs in onSkuDetailsReceived
			// and handlePurchase; the price text shown here is replaced by the store price once
			// details arrive.
			shopItems.add(new CoinItem("1k_coins_v1", "+1,000", 1000, false,
					R.drawable.gold_coin_1k, 0, "$0.99", true));
			shopItems.add(new CoinItem("3k_coins_v1", "+3,000", 3000, false,
					R.drawable.gold_coin_3k, 0, "$2.95", true));
			shopItems.add(new CoinItem("5k_coins_v1", "+5,000", 5000, false,
					R.drawable.gold_coin_5k, 0, "$4.95", true));
			shopItems.add(new CoinItem("10k_coins_v1", "+10,000", 10000, false,
					R.drawable.gold_coin_10k, 10, "$8.89", true));

			// ad-free packs
			shopItems.add(new CoinItem("15k_coins_no_ads_v1", "+15,000", 15000, true,
					R.drawable.gold_coin_15k, 10, "$13.35", true));
			shopItems.add(new CoinItem("30k_coins_no_ads_v1", "+30,000", 30000, true,
					R.drawable.gold_coin_30k, 15, "$25.25", true));
			shopItems.add(new CoinItem("50k_coins_no_ads_v1", "+50,000", 50000, true,
					R.drawable.gold_coin_50k, 20, "$39.59", true));
		}
		else {
			// The sale video reward is 300 coins with ad-hoc videos, otherwise 50.
			coins = (isAdHocVideosEnabled()) ? 300 : 50;
			videoReward = "+" + String.valueOf(coins);
			shopItems.add(new CoinItem("free_coins_reward_video", videoReward, coins, false,
					R.drawable.gold_coin_1_3_video, 100, freePrice, false));

			coins = 1500;
			// Sale ids differ from the regular ones, so a purchase of a regular id reported while
			// the sale list is shown finds no matching item and is logged as an unknown product.
			shopItems.add(new CoinItem("1.5k_coins_sale_v1", "+1,500", coins, false,
					R.drawable.gold_coin_1k, 40, "$0.99", true));

			coins = 3000;
			shopItems.add(new CoinItem("3k_coins_sale_v1", "+3,000", coins, false,
					R.drawable.gold_coin_3k, 40, "$1.89", true));

			coins = 5000;
			shopItems.add(new CoinItem("5k_coins_sale_v1", "+5,000", coins, false,
					R.drawable.gold_coin_5k, 40, "$2.99", true));

			coins = 10000;
			shopItems.add(new CoinItem("10k_coins_sale_v1", "+10,000", coins, false,
					R.drawable.gold_coin_10k, 40, "$4.99", true));

            coins = 15000;
            shopItems.add(new CoinItem("15k_coins_no_ads_sale_v1", "+15,000", coins,
					true, R.drawable.gold_coin_15k, 40, "$7.99", true));

            coins = 30000;
            shopItems.add(new CoinItem("30k_coins_no_ads_sale_v1", "+30,000", coins,
					true, R.drawable.gold_coin_30k, 40, "$14.99", true));

            coins = 50000;
            shopItems.add(new CoinItem("50k_coins_no_ads_sale_v1", "+50,000", coins,
					true, R.drawable.gold_coin_50k, 40, "$22.99", true));
		}
	}

	private void bindViews(boolean onSale) {


		itemList = findViewById(R.id.coinPurchaseItems);
		versionLabel = findViewById(R.id.txtAppVersion);
		restoreButton = findViewById(R.id.btnRestoreProgress);
		leftSaleLogo = findViewById(R.id.imgLeftSaleLogo);
		rightSaleLogo = findViewById(R.id.imgRightSaleLogo);
		rewardVideoDialog = findViewById(R.id.adHocRewardedVideoDialog);

		// Each side gets half the spacing, so two neighbouring cells add up to the full gap, while
		// outer edges get only half. For example, 21 px gives 10 px per side (integer division)
		// and a 20 px gap.
		final int spacing = AppUtils.dpToPx(this, 7);
		itemList.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				outRect.top = spacing / 2;
				outRect.bottom = spacing / 2;
				outRect.right = spacing / 2;
				outRect.left = spacing / 2;
			}
		});

		// Four columns: the ten regular items fill two rows plus two cells of a third, and the
		// eight sale items fill exactly two rows.
		layoutManager = new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false);
		itemList.setLayoutManager(layoutManager);
		itemList.setHasFixedSize(true);
		// The adapter holds the same shopItems list, which is why refreshItems only needs to
		// notify it of changes.
		itemAdapter = new CoinItemAdapter(shopItems, this, this);
		itemList.setAdapter(itemAdapter);

		versionLabel.setText(AppUtils.getVersionName(this));
		restoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				playFeedback(50, "button_click");
				restoreProgress();
			}
		});

		// The two sale logos show only in sale mode.
		if (onSale) {
			leftSaleLogo.setVisibility(View.VISIBLE);
			rightSaleLogo.setVisibility(View.VISIBLE);
		}
		else {
			leftSaleLogo.setVisibility(View.GONE);
			rightSaleLogo.setVisibility(View.GONE);
		}

		// The dialog starts hidden; showRewardVideoDialog opens it, and a second tap on the video
		// item closes it.
		rewardVideoDialog.setSale(onSale);
		rewardVideoDialog.setVisibility(View.GONE);
	}

	/**
	 * Called only after server verification succeeds. Credits the balance first, then consumes the
	 * purchase.
	 */
	private void grantPurchase(final CoinItem coinItem, final Purchase purchaseOrder,
							   final boolean showMsg, final boolean previousPurchase,
							   final ResultCallback callback) {
		int coins;

		// prepare reward
		coins = coinItem.getCoins();
		// The credited amount comes from the catalogue item, not from the store. Ad-free items go
		// to grantGems and set a user property; all others go to grantCoins.
		if (coinItem.isAdsFree()) {
			userData.grantGems(coins);
			AppUtils.setUserProperty(this, "purchased_ads_free", "true");
		}
		else
			userData.grantCoins(coins);

		// The balance is credited before consumption is requested; the consumption result arrives
		// later in onPurchaseItemConsumed.
		purchaseMade = true;
		billingHelper.consumePurchase(purchaseOrder);

		// give friendly reward and coin animation to user
		final int finalCoins = coins;
		// UI feedback is posted 100 ms later on the main thread, after the balance has already
		// been credited.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (showMsg) {
					if (previousPurchase) showMessage(R.string.thanks_for_purchase_previous, 3500);
					else showMessage(R.string.thanks_for_purchase, 3500);
					playFeedback(75, "coin_purchase");

					// Animation timing and size grow with the amount. For example, 3000 coins
					// gives an 850 ms delay and 100 coins animated, 15000 gives 950 ms and 200,
					// exactly 1000 gives 750 ms and 50 (it is not above 1000), and a 1-coin test
					// item gives 25.
					long delay = 750;
					if (finalCoins > 10000) delay = 950;
					else if (finalCoins > 1000) delay = 850;
					animateCoins(itemList, (finalCoins > 10000) ? 200 : ((finalCoins > 1000) ? 100 : ((finalCoins > 100) ? 50 : 25)), delay, false);
				}

				// Runs even when showMsg is false; this is the only place the callback receives
				// TRUE.
				updateCoinCounter(true);
				if (callback != null) callback.onResult(Boolean.TRUE);
			}
		}, 100L);

		// Set for every granted item, the ad-free packs included.
		AppUtils.setUserProperty(this, "purchased_paid_item", "true");
	}

	private void loadRewardVideo() {

		try {
			// Does nothing after onDestroy has cleared adManager.
			if (adManager != null && shopItems != null) {

				// A failed load is not retried here; retries come only from the closed,
				// reward-failed and not-available paths, each still subject to this cap.
				if (videoLoadAttempts > 5) return;
				rewardVideoDialog.setVideoAvailability(AdHocRewardedVideoDialog.VideoAvailability.LOADING);
				// The previous listeners are dropped before each new load.
				adManager.reset();
				adManager.load(this, new RewardVideoAds.RewardedVideoListener() {

					@Override
					public void onAdLoaded() {
						// The item is enabled only if the manager also reports a video ready, so a
						// load callback without a ready video changes nothing.
						if (adManager != null && adManager.isVideoReady()) {
							setRewardVideoEnabled(true);
							rewardVideoDialog.setVideoAvailability(AdHocRewardedVideoDialog.VideoAvailability.LOADED);
							videoLoadAttempts++;
						}
					}

					@Override
					public void onAdFailed() {
						setRewardVideoEnabled(false);
						rewardVideoDialog.setVideoAvailability(AdHocRewardedVideoDialog.VideoAvailability.FAILED);
					}

					@Override
					public void onAdOpened() {
						// Disabling the item when the video opens keeps it from being tapped again
						// during playback.
						setRewardVideoEnabled(false);
						rewardVideoDialog.setVideoAvailability(AdHocRewardedVideoDialog.VideoAvailability.OPENED);
					}

				});
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	/**
	 * Used when ad-hoc videos are off: coins are credited directly on reward, then the success
	 * message appears in a dialog, and the animation and counter update run after that dialog
	 * returns.
	 */
	private void showRewardVideo(final CoinItem coinItem) {

		try {
			// When no video is ready, a toast is shown and a reload is started, so a later tap may
			// succeed.
			if (adManager.isVideoReady()) {
				final int rewardCoins = coinItem.getCoins();
				adManager.show(this, rewardCoins, new RewardVideoAds.RewardedVideoRewardListener() {

					@Override
					public void onRewardEarned() {
						final int rewardCoins = coinItem.getCoins();
						// Coins are credited inside the reward callback, before the delayed
						// message is shown.
						userData.awardCoins(rewardCoins);
						logPurchaseEvent("in_app_billing", "on_reward_Video_watched", coinItem);
						logEvent("rewarded_video_stats", "adhocRVideo_watched");

						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								String message = getResources().getString(R.string.reward_video_coin_earned).replace("XX", String.valueOf(rewardCoins));
								showDialogMessage(message, new ResultCallback() {
									@Override
									public void onResult(Object result) {
										playFeedback(50, "coin_purchase");
										animateCoins(itemList, rewardCoins, 700, false);
										updateCoinCounter(true);
									}
								});
							}
						}, 100L);
					}

					@Override
					public void onClosed() {
						// A new video is loaded after each close so the next tap can play one,
						// until the attempt cap is reached.
						loadRewardVideo();
					}

					@Override
					public void onRewardFailed(Exception e) {
						showToast(R.string.unable_to_load_reward_video);
						loadRewardVideo();
					}
				});
			}
			else {
				showToast(R.string.reward_video_not_available);
				loadRewardVideo();
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	/**
	 * Dialog flow: onWatchVideo plays the video, and its reward only arms the collect
	 * button. The dialog's own onRewardCollected then awards the coins. A second click while the
	 * dialog is visible hides it.
	 */
	private void showRewardVideoDialog(final CoinItem coinItem) {

		if (adManager.isVideoReady()) {

			if (rewardVideoDialog.getVisibility() != View.VISIBLE) {

				rewardVideoDialog.show(new AdHocRewardedVideoDialog.RewardVideoListener() {

					@Override
					public void onRewardCollected(final int rewardCoins) {
						// The amount comes from the dialog's callback argument, not from coinItem;
						// coinItem is used only for the logged event.
						userData.awardCoins(rewardCoins);
						logPurchaseEvent("in_app_billing", "on_reward_Video_watched", coinItem);
						logEvent("rewarded_video_stats", "adhocRVideo_watched");

						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								String message = getResources().getString(R.string.reward_video_coin_earned).replace("XX", String.valueOf(rewardCoins));
								showToast(message);

								playFeedback(50, "coin_purchase");
								// The coins animate from the dialog view rather than from the
								// grid.
								animateCoins(rewardVideoDialog, rewardCoins, 700, false);
								updateCoinCounter(true);
								rewardVideoDialog.setVideoAvailability(AdHocRewardedVideoDialog.VideoAvailability.COLLECTED);
							}
						}, 100L);
					}

					@Override
					public void onWatchVideo(final int rewardCoins) {

						try {
							// Readiness is checked again because the video may be gone by the time
							// the watch button is pressed.
							if (adManager.isVideoReady()) {
								adManager.show(InAppPurchaseActivity.this, rewardCoins, new RewardVideoAds.RewardedVideoRewardListener() {

									@Override
									public void onRewardEarned() {
										// Earning the reward only updates the dialog; no coins are
										// credited until onRewardCollected runs.
										if (rewardVideoDialog != null) {
											rewardVideoDialog.setCollectRewardButton(rewardCoins);
											rewardVideoDialog.setVideoAvailability(AdHocRewardedVideoDialog.VideoAvailability.WATCHED);
										}
									}

									@Override
									public void onClosed() {
										loadRewardVideo();
									}

									@Override
									public void onRewardFailed(Exception e) {
										showToast(R.string.unable_to_load_reward_video);
										loadRewardVideo();
									}
								});
							}
							else {
								showToast(R.string.reward_video_not_available);
								loadRewardVideo();
							}
						} catch (Exception e) {
							AppUtils.logException(e);
						}
					}

					@Override
					public void onDismissed() {

					}

					@Override
					public void onShowMessage(int msgId) {
						showToast(msgId);
					}

				});
			}
			else {
				rewardVideoDialog.close();
			}
		}
		else {
			showToast(R.string.reward_video_not_available);
			loadRewardVideo();
		}
	}

	/**
	 * Clears the loading state with setViewMode(0); every verification and restore outcome ends
	 * here.
	 */
	private void hideLoading() {
		setViewMode(0);
	}

	/**
	 * verifyPurchase passes true and restoreProgress passes false; both later call hideLoading.
	 */
	private void setLoadingVisible(boolean visible) {
		if (visible) {
			setLoadingVisibility(View.INVISIBLE);
		}
		else {
			setLoadingVisibility(View.VISIBLE);
		}
	}

	/**
	 * Re-passes the same list to the adapter and redraws everything. Callers reach it through
	 * runOnUiThread, and any exception is only logged.
	 */
	private synchronized void refreshItems() {

		try {
			itemAdapter.setItems(shopItems);
			itemAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	/**
	 * The loading state and messages appear only when showMsg is true. The callback gets FALSE on
	 * every failure path. The purchase is then never consumed, because only grantPurchase
	 * consumes it.
	 */
	private void verifyPurchase(final CoinItem coinItem, final Purchase purchaseOrder,
								final boolean showMsg, final boolean previousPurchase,
								final ResultCallback callback) {
		String productId;
		String signature, accountId, purchaseToken;

		if (showMsg) setLoadingVisible(true);
		try {
			final boolean showLoading = showMsg;
			productId = coinItem.getProductId();

			// The account id comes from getAndroidId, which always returns a non-empty string.
			accountId = getAndroidId();
			signature = purchaseOrder.getSignature();
			String originalJson1 = purchaseOrder.getOriginalJson();
			purchaseToken = purchaseOrder.getPurchaseToken();
			String originalJson2 = "";

			// The result arrives asynchronously; only an exception raised while making this call
			// reaches the catch block below.
			ApiClient.verifyReceipt(originalJson1, signature, accountId, productId, purchaseToken,
					originalJson2, false, new ApiClient.BooleanCallback() {
						@Override
						public void onError(Exception e) {
							if (showLoading) hideLoading();
							if (showLoading) showMessage(R.string.unable_to_verify_purchase, 6000);
							if (callback != null) callback.onResult(Boolean.FALSE);
							final String verificationErrorReport = "purchase_verification_error_server";
							logPurchaseEvent("in_app_billing", verificationErrorReport, coinItem);
						}

						@Override
						public void onResult(boolean success) {
							if (showLoading) hideLoading();
							if (success) {
								// grantPurchase is called before the success event is logged, and
								// the callback is completed through it.
								grantPurchase(coinItem, purchaseOrder, showLoading, previousPurchase, callback);
								final String verifyOkReport = "on_product_purchased_success";
								logPurchaseEvent("in_app_billing", verifyOkReport, coinItem);
							}
							else {
								if (showLoading) {
									showToast(R.string.purchase_verification_failed_1);
								}
								if (callback != null) callback.onResult(Boolean.FALSE);
								String verifyFailReport = "purchase_verification_failed_server";
								logPurchaseEvent("in_app_billing", verifyFailReport, coinItem);
							}
						}
					});
		} catch (Exception e) {
			AppUtils.logException(e);
			if (showMsg) hideLoading();
			if (showMsg) showMessage(R.string.unable_to_verify_purchase, 6000);
			if (callback != null) callback.onResult(Boolean.FALSE);
			String purchaseFrozenReport = "purchase_verification_unexpected_error";
			logPurchaseEvent("in_app_billing", purchaseFrozenReport, coinItem);
		}
	}

	private void logEvent(String category, String action) {

		Bundle reportBundle = new Bundle();

		reportBundle.putString("action", action);
		AppUtils.logEvent(getApplicationContext(), category, reportBundle);
	}

	/**
	 * Nothing is logged when coinItem is null; price and id come from the item as it is currently
	 * stored.
	 */
	private void logPurchaseEvent(String category, String action, CoinItem coinItem) {
		Bundle reportBundle;

		if (coinItem != null) {
			reportBundle = new Bundle();

			reportBundle.putString("purchase_item_price", coinItem.getPrice());
			reportBundle.putString("purchase_item_id", coinItem.getProductId());
			reportBundle.putString("action", action);
			AppUtils.logEvent(getApplicationContext(), category, reportBundle);
		}
	}

	private void restoreProgress() {
		setLoadingVisible(false);

		// Restoring needs a ready cloud session; without one, the loading state is cleared at once
		// and the user is asked to log in.
		if (userData.isCloudReady()) {
			logEvent("in_app_billing", "restore_progress_request");

			userData.syncPurchasesAndProgress(new ResultCallback() {
				@Override
				public void onResult(Object result) {
					hideLoading();

					// Results are sorted three ways: TRUE counts as success, FALSE as error1, and
					// anything else, null included, as error2.
					if (result instanceof Boolean) {
						if ((Boolean) result) {
							showToast(R.string.sync_completed);
							updateCoinCounter(true);

							logEvent("in_app_billing", "restore_progress_success");
						}
						else {
							showToast(R.string.unable_to_access_progress_data_1);

							logEvent("in_app_billing", "restore_progress_error1");
						}
					}
					else {
						showToast(R.string.unable_to_access_progress_data_2);

						logEvent("in_app_billing", "restore_progress_error2");
					}
				}
			});
		}
		else {
			hideLoading();
			showToast(R.string.login_first_to_restore_score);

			logEvent("in_app_billing", "restore_progress_request_not_auth");
		}
	}

	/**
	 * Disabling always applies. Enabling can be vetoed by isVideoAvailable, but only in ad-hoc mode
	 * once the dialog is bound.
	 */
	private void setRewardVideoEnabled(boolean enabled) {

		try {
			if (isAdHocVideosEnabled()) {
				if (rewardVideoDialog != null) {
					if (enabled && !AdHocRewardedVideoDialog.isVideoAvailable(this)) {
						enabled = false;
					}
				}
			}

			// Returns early if the adapter does not exist yet; the availability flag is then left
			// unchanged.
			if (shopItems == null || itemAdapter == null) return;
			for (CoinItem coinItem : shopItems) {
				// Only the first item with the video id is updated, which suits each catalogue
				// having exactly one.
				if (coinItem != null && coinItem.getProductId().equalsIgnoreCase("free_coins_reward_video")) {
					coinItem.setAvailable(enabled);
					break;
				}
			}
			// runOnUiThread runs the refresh immediately when already on the UI thread and posts
			// it otherwise.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshItems();
				}
			});
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	/**
	 * Rejects all purchases until onSkuDetailsReceived has set billingReady. A product id not found
	 * in shopItems (matched case-insensitively) is reported as unknown and never verified.
	 */
	private void handlePurchase(final String itemId, final Purchase purchaseOrder,
								final boolean showMsg, final boolean previousPurchase,
								final ResultCallback callback) {
		boolean invalidProduct;
		CoinItem selectedItem;

		invalidProduct = false;
		// Checks run in order: billing readiness, then null arguments, then an empty id; any
		// failure skips the lookup entirely.
		if (!billingReady) invalidProduct = true;
		else if (itemId == null || purchaseOrder == null) invalidProduct = true;
		else if (itemId.length() <= 0) invalidProduct = true;

		if (!invalidProduct) {
			selectedItem = null;

			for (CoinItem coinItem : shopItems) {
				if (itemId.equalsIgnoreCase(coinItem.getProductId())) {
					selectedItem = coinItem;
					break;
				}
			}
			// In debug mode the test id replaces the lookup result with a 1-coin item, so test
			// purchases reach verification.
			if (AppUtils.isDebugMode()) {
				if (itemId.equalsIgnoreCase("android.test.purchased"))
					selectedItem = new CoinItem("android.test.purchased", "1", 1, false, R.drawable.gold_coin_1, 0, "$0.01", true);
			}

			if (selectedItem != null) verifyPurchase(selectedItem, purchaseOrder, showMsg, previousPurchase, callback);
			else {
				if (showMsg) {
					showToast(R.string.invalid_product_purchase_1);
				}
				if (callback != null) callback.onResult(Boolean.FALSE);

				final String category = "in_app_billing";
				// The unknown id is appended to the logged action text.
				final String errorReport = "unknown_product_purchased -> " + itemId;
				logEvent(category, errorReport);
			}
		}
		else {
			if (showMsg) {
				showToast(R.string.invalid_product_purchase_2);
			}
			if (callback != null) callback.onResult(Boolean.FALSE);

			final String category = "in_app_billing";
			final String errrorReport = "unexpected_product_purchased";
			logEvent(category, errrorReport);
		}
	}

	private boolean isAdHocVideosEnabled() {
		// Read on every call, so a changed setting applies to the next reward amount, click or
		// availability check.
		return SettingManager.getInstance(this).getBoolean("adhocVideosFixFive", false);
	}

	private String getAndroidId() {
		// This default is kept if the reads throw, and it is also used when both reads return null
		// or empty.
		String androidId = "356927196";
		String deviceId1, deviceId2;

		try {
			deviceId1 = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			deviceId2 = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

			// Both non-empty reads are concatenated; for example, both returning "abc" yields
			// "abcabc".
			androidId = "";
			if (deviceId1 != null && deviceId1.length() > 0) androidId += deviceId1;
			if (deviceId2 != null && deviceId2.length() > 0) androidId += deviceId2;
			if (androidId.length() == 0) androidId = "356927196";
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		return androidId;
	}

	@Override
	public void onPendingPurchaseOrderReceived(final Purchase purchaseOrder, final boolean isPurchase) {
		try {
			AppUtils.logDebug("InAppPurchaseActivity", "onPendingPurchaseOrderReceived");

			if (isPurchase) {
				showToast(R.string.your_purchase_is_currently_pending);
			}
			else {
				showToast(R.string.you_currently_have_pending_purchase);
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	@Override
	public void onCoinItemClick(final CoinItem coinItem) {
		if (coinItem != null) {
			String itemId;
			SkuDetails skuDetails;

			itemId = coinItem.getProductId();
			skuDetails = coinItem.getSkuDetails();

			playFeedback(50, "button_click");

			// load rewarded video?
			if (itemId.equalsIgnoreCase("free_coins_reward_video")) {
				if (isAdHocVideosEnabled()) showRewardVideoDialog(coinItem);
				else showRewardVideo(coinItem);
				return;
			}

			// app install?
			if (itemId.equalsIgnoreCase("free_coins_app_install")) {
				return;
			}

			// facebook share?
			if (itemId.equalsIgnoreCase("free_coins_facebook_share")) {
				return;
			}

			// start purchase flow
			if (billingReady && billingHelper.isReady()) {
				billingHelper.launchPurchaseFlow(this, skuDetails);
				logPurchaseEvent("in_app_billing", "on_purchase_flow_start", coinItem);
			}
			else {
				showMessage(R.string.iap_not_ready, 8000);
				logPurchaseEvent("in_app_billing", "unable_to_purchase_iap_not_available", coinItem);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The prompt appears only once, and only after a purchase in this session while the cloud
		// session is not ready; otherwise the activity closes with a slide animation.
		if (userData != null && exitPrompt != null && purchaseMade && !userData.isCloudReady() && !exitPromptShown) {
			exitPromptShown = true;
			exitPrompt.showExitPrompt();
		}
		else {
			finish();
			overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops setup entirely when isActivityValid fails. No views or billing are created in that
		// case.
		if (!isActivityValid()) return;

		setContentView(R.layout.activity_in_app_purchase);
		super.setHeaderTitle(R.string.get_coins);
		super.setHeaderIcon(R.drawable.ic_three_coin_stacks_alt_48dp);
		super.setToolbarElevation(0);

		// Both singletons are fetched before the delayed initialize, which relies on them.
		userData = PuzzleListDatabase.getInstance(this);
		adManager = RewardVideoAds.getInstance(this);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				boolean onSale = false;

				try {
					Bundle bundle = getIntent().getExtras();
					if (bundle != null) {
						// The sale flag is read only when the extra "saleIsOn" is present; a
						// missing or unreadable extra means the regular catalogue.
						if (bundle.get("saleIsOn") != null)
							onSale = bundle.getBoolean("saleIsOn", false);
					}
				} catch (Exception e) {
					AppUtils.logException(e);
				}

				initialize(onSale);
			}
		}, 50L);
	}

	@Override
	protected void onDestroy() {

		// Ending the connection also clears billingReady, so any late click or purchase callback
		// is refused.
		if (billingHelper != null) {
			billingHelper.endConnection();
			billingReady = false;
		}
		if (adManager != null) {
			// Clearing adManager makes later loadRewardVideo calls do nothing.
			adManager.reset();
			adManager = null;
		}
		videoLoadAttempts = 0;
		super.onDestroy();
	}

	@Override
	public void onUnconsumedPurchaseFound(final Purchase purchase) {
		try {
			AppUtils.logDebug("InAppPurchaseActivity", "onUnconsumedPurchaseFound");
			// An earlier unconsumed purchase goes through the same verification. It uses the
			// "previous purchase" thank-you text and has no callback. Only the first element is
			// used.
			handlePurchase(purchase.getSkus().get(0), purchase, true, true, null);
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	@Override
	public void onPurchaseOrderReceived(final Purchase purchase) {
		try {
			AppUtils.logDebug("InAppPurchaseActivity", "onPurchaseOrderReceived");
			// A new purchase uses the standard thank-you text and passes no callback.
			handlePurchase(purchase.getSkus().get(0), purchase, true, false, null);
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	@Override
	public void onPurchaseItemConsumed(final Purchase purchase) {
		try {
			// Only logs the consumed SKU, plus a toast in debug mode; the balance was already
			// credited in grantPurchase.
			AppUtils.logDebug("InAppPurchaseActivity", "onPurchaseItemConsumed-> " + purchase.getSkus().get(0));
			if (AppUtils.isDebugMode()) showToast("onPurchaseItemConsumed -> " + purchase.getSkus().get(0));
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	@Override
	public void onSkuDetailsReceived(final List<SkuDetails> skuDetailsList) {
		try {
			// billingReady is set even when the list is empty, so purchases are then allowed while
			// prices stay at their catalogue text.
			if (billingHelper.isReady()) {
				billingReady = true;
				if (skuDetailsList != null && shopItems != null && itemAdapter != null) {

					if (skuDetailsList.size() > 0 && shopItems.size() > 0) {
						// Each SKU updates at most one item, the first id match ignoring case;
						// items with no matching SKU keep their catalogue price and no SkuDetails.
						for (int k = 0; k < skuDetailsList.size(); k++) {
							SkuDetails skuDetails = skuDetailsList.get(k);
							for (int i = 0; i < shopItems.size(); i++) {
								CoinItem coinItem = shopItems.get(i);
								if (skuDetails.getSku().equalsIgnoreCase(coinItem.getProductId())) {
									// The item keeps its own label; the store supplies the title,
									// price, currency code and the SkuDetails later used to launch
									// the purchase flow.
									coinItem.updateFromSku(skuDetails.getTitle(), skuDetails.getPrice(), coinItem.getLabel(), skuDetails.getPriceCurrencyCode(), skuDetails);
									break;
								}
							}
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshItems();
							}
						});
					}
				}
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	@Override
	public void onBillingError(final int responseCode, final String errorTitle, final String errorMessage) {
		try {
			AppUtils.logDebug("InAppPurchaseActivity", "onBillingError " + errorTitle + " -> " + errorMessage);
			if (AppUtils.isDebugMode()) {
				showToast(errorTitle + " -> " + errorMessage);
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

}
