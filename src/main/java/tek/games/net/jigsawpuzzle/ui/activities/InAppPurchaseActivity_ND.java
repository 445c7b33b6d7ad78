/*
 * Runs a coin shop screen. It shows a grid of coin packs: a free reward-video pack and paid packs,
 * with a separate priced set when the launching intent flags a sale. It connects to Play Billing
 * for those product ids and turns billing callbacks into server-verified coin grants. onCreate
 * waits 50 ms, then calls initialize, which builds shopItems first, then binds views, starts
 * billing and loads a reward video; later steps all read that list. New and unconsumed purchases
 * both pass through handlePurchase, verifyPurchase and grantPurchase, and the billingReady flag,
 * set only once SKU details arrive, gates both buying and granting.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.RewardVideoAds;
import api.ApiClient;
import app.ui.base.BaseActivity;
import billing.BillingManager;
import app.core.AppUtils;
import app.core.SettingManager;
import app.progress.PuzzleListDatabase;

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
import tek.games.net.jigsawpuzzle.ui.components.dialogs.AdHocRewardedVideoDialog.VideoAvailability;

@SuppressWarnings("deprecation")
public class InAppPurchaseActivity_ND extends BaseActivity implements BillingManager.BillingListener, CoinItemClickListener {

    /**
     * Built with no Looper argument, this handler posts to the thread that creates the activity,
     * so the delayed grant, reward and initialize runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    private RecyclerView itemList;
    private LabelView versionLabel;
    private CompositeButton restoreButton;
    private ImageView leftSaleLogo, rightSaleLogo;
    private AdHocRewardedVideoDialog rewardVideoDialog;

    private BillingManager billingHelper;
    /**
     * One list is shared by the adapter, the billing product-id list and SKU matching; items are
     * changed in place through setAvailable and updateFromSku, and refreshItems then redraws the
     * grid.
     */
    private List<CoinItem> shopItems = new ArrayList<>();

    private GridLayoutManager layoutManager;
    private CoinItemAdapter itemAdapter;
    private RewardVideoAds adManager;

    private PuzzleListDatabase userData;
    /**
     * Set to true only in onSkuDetailsReceived while the helper reports ready, and cleared in
     * onDestroy; both onCoinItemClick and handlePurchase refuse paid items while it is false.
     */
    private boolean billingReady = false;
    /**
     * Set by grantPurchase and read by onBackPressed to decide whether to show the exit prompt.
     */
    private boolean purchaseMade = false;
    /**
     * Keeps the exit prompt to one showing per activity instance, so a second back press after the
     * prompt always finishes.
     */
    private boolean exitPromptShown = false;
    /**
     * loadRewardVideo only proceeds while this is at most 5, and it grows only when a load
     * succeeds with a ready video. Starting from 0, six successful loads are allowed, since the
     * sixth raises it to 6 and later calls are skipped until onDestroy resets it.
     */
    private int videoLoadAttempts = 0;

    /**
     * The order is required: the adapter built in bindViews wraps shopItems, and
     * startBillingConnection reads its product ids from the same list. Any exception in these
     * steps is logged and the activity finishes instead of showing a half-built shop.
     */
    private void initialize(boolean saleIsOn){
        try{
            buildShopItems(saleIsOn);
            bindViews(saleIsOn);
            startBillingConnection();
            loadRewardVideo();
        }catch(Exception e){
            AppUtils.logError("InAppPurchaseActivity", e.getMessage());
            AppUtils.logException(e);
            finish();
        }
    }

    private void startBillingConnection(){
        // The value from getSecretSeed is handed to the billing helper as its public key argument.
        String publicKey = SettingManager.getInstance(this).getSecretSeed();
        ArrayList<String> productIds = new ArrayList<>();
        // Every shop item's id is sent, the free items included, so the billing query covers the
        // whole visible list.
        for(CoinItem x : shopItems){
            productIds.add(x.getProductId());
        }
        // A fresh helper is created on each call, with this activity serving as both the context
        // and the listener for all billing callbacks.
        billingHelper = new BillingManager();
        billingHelper.startConnection(this, productIds, publicKey, this);
    }

    /**
     * Appends to shopItems without clearing it, so it relies on being called once per activity; a
     * second call would duplicate every card.
     */
    private void buildShopItems(boolean saleIsOn){
        //CreateShopItems
        int freeWithAdsCoins = isAdHocVideosEnabled() ? 200 : 30;
        String withAds = "+" + String.valueOf(freeWithAdsCoins);

        // The localized free text, upper-cased, is the price label for every free item.
        String str_free = getResources().getString(R.string.free).toUpperCase();
        if(!saleIsOn){

            //not On Sale - Items
            shopItems.add(new CoinItem("free_coins_reward_video", withAds, freeWithAdsCoins, false, R.drawable.gold_coin_1_3_video, 0, str_free, false));
            shopItems.add(new CoinItem("free_coins_app_install", "Offer wall", 30 /* coins */, false, R.drawable.gold_coin_1_3_google_play, 0, str_free, false));
            shopItems.add(new CoinItem("free_coins_facebook_share", "+150", 150 /* coins */, false, R.drawable.gold_coin_1_3_facebook, 0, str_free, false));
            // The dollar strings are local defaults; onSkuDetailsReceived later passes the store's
            // price to updateFromSku for each id the store returns.
            shopItems.add(new CoinItem("1k_coins_v1", "+1,000", 1000 /* coins */, false, R.drawable.gold_coin_1k, 0, "$0.99", true));
            shopItems.add(new CoinItem("3k_coins_v1", "+3,000", 3000 /* coins */, false, R.drawable.gold_coin_3k, 0, "$2.95", true));
            shopItems.add(new CoinItem("5k_coins_v1", "+5,000", 5000 /* coins */, false, R.drawable.gold_coin_5k, 0, "$4.95", true));
            shopItems.add(new CoinItem("10k_coins_v1", "+10,000", 10000 /* coins */, false, R.drawable.gold_coin_10k, 10, "$8.89", true));
            // The fourth argument is true only for the no_ads packs.
            shopItems.add(new CoinItem("15k_coins_no_ads_v1", "+15,000", 15000 /* coins */, true, R.drawable.gold_coin_15k, 10, "$13.35", true));
            shopItems.add(new CoinItem("30k_coins_no_ads_v1", "+30,000", 30000 /* coins */, true, R.drawable.gold_coin_30k, 15, "$25.25", true));
            shopItems.add(new CoinItem("50k_coins_no_ads_v1", "+50,000", 50000 /* coins */, true, R.drawable.gold_coin_50k, 20, "$39.59", true));
        }else{
            //On Sale - Items
            int rewardVideoCoins = isAdHocVideosEnabled() ? 300 : 50;
            String saleWithAds = "+" + String.valueOf(rewardVideoCoins);
            shopItems.add(new CoinItem("free_coins_reward_video", saleWithAds, rewardVideoCoins, false, R.drawable.gold_coin_1_3_video, 100, str_free, false));
            // Sale ids end in _sale_v1 and differ from the regular ids. handlePurchase only
            // searches shopItems, so a purchase is matched to an item only while the list it
            // belongs to is loaded.
            shopItems.add(new CoinItem("1.5k_coins_sale_v1", "+1,500", 1500 /* coins */, false, R.drawable.gold_coin_1k, 40, "$0.99", true));
            shopItems.add(new CoinItem("3k_coins_sale_v1", "+3,000", 3000 /* coins */, false, R.drawable.gold_coin_3k, 40, "$1.89",true));
            shopItems.add(new CoinItem("5k_coins_sale_v1", "+5,000", 5000 /* coins */, false, R.drawable.gold_coin_5k, 40, "$2.99",true));
            shopItems.add(new CoinItem("10k_coins_sale_v1", "+10,000", 10000 /* coins */, false, R.drawable.gold_coin_10k, 40, "$4.99",true));
            shopItems.add(new CoinItem("15k_coins_no_ads_sale_v1", "+15,000", 15000 /* coins */, true, R.drawable.gold_coin_15k, 40, "$7.99", true));
            shopItems.add(new CoinItem("30k_coins_no_ads_sale_v1", "+30,000", 30000 /* coins */, true, R.drawable.gold_coin_30k, 40, "$14.99", true));
            shopItems.add(new CoinItem("50k_coins_no_ads_sale_v1", "+50,000", 50000 /* coins */, true, R.drawable.gold_coin_50k, 40, "$22.99", true));
        }
    }

    private void bindViews(boolean saleIsOn){

        //User Interface
        itemList = findViewById(R.id.coinPurchaseItems);
        versionLabel = findViewById(R.id.txtAppVersion);
        restoreButton = findViewById(R.id.btnRestoreProgress);
        leftSaleLogo = findViewById(R.id.imgLeftSaleLogo);
        rightSaleLogo = findViewById(R.id.imgRightSaleLogo);
        rewardVideoDialog = findViewById(R.id.adHocRewardedVideoDialog);

        // Four columns in landscape or on a tablet, otherwise two; onConfigurationChanged applies
        // the same rule when the orientation changes.
        final int colSpan = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || AppUtils.isTablet(InAppPurchaseActivity_ND.this) ? 4 : 2;
        // The gap is 10 dp on tablets and 7 dp on phones, converted to pixels for the item
        // decoration below.
        final int space = AppUtils.dpToPx(InAppPurchaseActivity_ND.this, AppUtils.isTablet(InAppPurchaseActivity_ND.this) ? 10 : 7);


        //Inventory List
        itemList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Each side gets half the gap, so two neighbouring cards end up a full gap apart.
                // With integer division an odd pixel count loses one: 21 px gives 10 px per side
                // and a 20 px gap between cards.
                outRect.top = space / 2;
                outRect.bottom = space / 2;
                outRect.right = space / 2;
                outRect.left = space / 2;
            }
        });
        layoutManager = new GridLayoutManager(this, colSpan, LinearLayoutManager.VERTICAL, false);
        itemList.setLayoutManager(layoutManager);
        itemList.setHasFixedSize(true);
        // The adapter is given the same shopItems list instance, so in-place item changes show up
        // after a notify.
        itemAdapter = new CoinItemAdapter(shopItems, this, this);
        itemList.setAdapter(itemAdapter);

        //Text - App-version, Restore Button
        versionLabel.setText(AppUtils.getVersionName(this));
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playFeedback(50, "button_click");
                // The restore request syncs purchases and progress from the cloud account; see
                // restoreProgress.
                restoreProgress();
            }
        });

        //Left/Right Sale Banner
        if(saleIsOn){
            leftSaleLogo.setVisibility(View.VISIBLE);
            rightSaleLogo.setVisibility(View.VISIBLE);
        }else{
            leftSaleLogo.setVisibility(View.GONE);
            rightSaleLogo.setVisibility(View.GONE);
        }

        //Ad-Hoc Video Dialog
        rewardVideoDialog.setSale(saleIsOn);
        rewardVideoDialog.setVisibility(View.GONE);

    }

    /**
     * Credits the pack right away, consumes the purchase, then on the handler 100 ms later shows
     * the thank-you message and coin animation when verificationRequired is set. It always
     * refreshes the coin counter and reports true to the callback. The purchased_paid_item
     * property is set synchronously, before that runnable runs, and is set for the debug test item
     * too.
     */
    private void grantPurchase(final CoinItem item, final Purchase purchase, final boolean verificationRequired, final boolean isPreviousPurchase, final ResultCallback callback){

        int coins = item.getCoins();
        // No_ads packs are credited through grantGems and also tag the user with the
        // purchased_ads_free property; every other pack goes through grantCoins.
        if(item.isAdsFree()){
            userData.grantGems(coins);
            AppUtils.setUserProperty(InAppPurchaseActivity_ND.this, "purchased_ads_free", "true");
        }else{
            userData.grantCoins(coins);
        }
        // Set before consuming, so a back press after any grant in this session can trigger the
        // cloud-sync exit prompt.
        purchaseMade = true;
        //consume after coins granted.
        billingHelper.consumePurchase(purchase);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // isPreviousPurchase picks the wording for a purchase recovered by
                // onUnconsumedPurchaseFound versus a fresh order.
                if(verificationRequired){
                    if(isPreviousPurchase){
                        showMessage(R.string.thanks_for_purchase_previous, 3500);
                    }else{
                        showMessage(R.string.thanks_for_purchase, 3500);
                    }
                    playFeedback(75, "coin_purchase");
                    // The animation scales with the pack. A 5000 pack animates 100 coins after 850
                    // ms, a 50000 pack 200 coins after 950 ms, and a 1000 pack fails the >1000
                    // test, so it animates 50 coins after 750 ms.
                    long delay = coins > 10000 ? 950 : coins > 1000 ? 850 : 750;
                    animateCoins(itemList, coins > 10000 ? 200 : coins > 1000 ? 100 : coins > 100 ? 50 : 25, delay, false);
                }
                updateCoinCounter(true);
                if(callback != null){
                    callback.onResult(true);
                }
            }
        }, 100);

        AppUtils.setUserProperty(InAppPurchaseActivity_ND.this, "purchased_paid_item", "true");
    }

    //Load Adhoc Video
    private void loadRewardVideo(){
        // Failures are caught and logged, so a failed ad load never interrupts shop setup in
        // initialize.
        try{
            // adManager becomes null in onDestroy, so late callbacks that ask for a reload after
            // the screen closes do nothing here.
            if(adManager != null && shopItems != null && videoLoadAttempts <= 5){
                this.rewardVideoDialog.setVideoAvailability(VideoAvailability.LOADING);
                // The ad manager is reset before every load request, clearing whatever it held
                // from the previous video.
                adManager.reset();
                adManager.load(this, new RewardVideoAds.RewardedVideoListener() {
                    @Override
                    public void onAdFailed() {
                        // A failed load disables the reward-video card so it can't be tapped for a
                        // missing ad.
                        setRewardVideoEnabled(false);
                        rewardVideoDialog.setVideoAvailability(VideoAvailability.FAILED);
                    }

                    @Override
                    public void onAdLoaded() {
                        // The load is counted toward videoLoadAttempts only if the manager also
                        // reports the video as ready.
                        if(adManager != null && adManager.isVideoReady()){
                            setRewardVideoEnabled(true);
                            rewardVideoDialog.setVideoAvailability(VideoAvailability.LOADED);
                            videoLoadAttempts++;
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        // The card is disabled once the ad opens, so it can't be tapped again
                        // while a video is playing.
                        setRewardVideoEnabled(false);
                        rewardVideoDialog.setVideoAvailability(VideoAvailability.OPENED);
                    }
                });
            }
        }catch(Exception e){
            AppUtils.logException(e);
        }
    }

    //RewardVideo
    private void showRewardVideo(final CoinItem item){
        try{
            if(adManager.isVideoReady()){
                final int coins = item.getCoins();
                adManager.show(this, coins, new RewardVideoAds.RewardedVideoRewardListener() {
                    @Override
                    public void onRewardFailed(Exception e) {
                        showToast(R.string.unable_to_load_reward_video);
                        loadRewardVideo();
                    }

                    @Override
                    public void onRewardEarned() {
                        userData.awardCoins(coins);
                        //purchase stats
                        logPurchaseEvent("in_app_billing", "on_reward_Video_watched", item);
                        //video stats.
                        logEvent("rewarded_video_stats", "adhocRVideo_watched");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The "XX" placeholder in the string resource is replaced with the
                                // amount, for example "30" for the standard non-sale pack.
                                String message = getResources().getString(R.string.reward_video_coin_earned).replace("XX", String.valueOf(coins));
                                showDialogMessage(message, new ResultCallback() {
                                    @Override
                                    public void onResult(Object result) {
                                        playFeedback(50, "coin_purchase");
                                        animateCoins(itemList, coins, 700, false);
                                        updateCoinCounter(true);
                                    }
                                });
                            }
                        }, 100);
                    }

                    @Override
                    public void onClosed() {
                        loadRewardVideo();
                    }
                });
            }else{
                showToast(R.string.reward_video_not_available);
                loadRewardVideo();
            }
        }catch(Exception e){
            AppUtils.logException(e);
        }
    }

    //RewardVideo Dialog
    private void showRewardVideoDialog(final CoinItem item){
        if(adManager.isVideoReady()){
            if(rewardVideoDialog.getVisibility() != View.VISIBLE){
                this.rewardVideoDialog.show(new AdHocRewardedVideoDialog.RewardVideoListener() {
                    @Override
                    public void onRewardCollected(final int coins) {
                        // The amount comes from the dialog callback, not from item.getCoins, so
                        // the dialog decides what is paid out.
                        userData.awardCoins(coins);
                        //purchase stats
                        logPurchaseEvent("in_app_billing", "on_reward_Video_watched", item);
                        //video stats.
                        logEvent("rewarded_video_stats", "adhocRVideo_watched");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String message = getResources().getString(R.string.reward_video_coin_earned).replace("XX", String.valueOf(coins));
                                showToast(message);
                                playFeedback(50, "coin_purchase");
                                // The coins animate out of the dialog rather than the grid, and
                                // COLLECTED is set last, after the counter update.
                                animateCoins(rewardVideoDialog, coins, 700, false);
                                updateCoinCounter(true);
                                rewardVideoDialog.setVideoAvailability(VideoAvailability.COLLECTED);
                            }
                        }, 100);
                    }

                    @Override
                    public void onWatchVideo(final int coins) {
                        try{
                            if(adManager.isVideoReady()){
                                adManager.show(InAppPurchaseActivity_ND.this, coins, new RewardVideoAds.RewardedVideoRewardListener() {
                                    @Override
                                    public void onRewardFailed(Exception e) {
                                        showToast(R.string.unable_to_load_reward_video);
                                        loadRewardVideo();
                                    }

                                    @Override
                                    public void onRewardEarned() {
                                        if(rewardVideoDialog != null){
                                            // The reward is held in the dialog until collected;
                                            // nothing is credited at this point.
                                            rewardVideoDialog.setCollectRewardButton(coins);
                                            rewardVideoDialog.setVideoAvailability(VideoAvailability.WATCHED);
                                        }
                                    }

                                    @Override
                                    public void onClosed() {
                                        loadRewardVideo();
                                    }
                                });
                            }else{
                                showToast(R.string.reward_video_not_available);
                                loadRewardVideo();
                            }
                        }catch(Exception e){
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
            }else{
                this.rewardVideoDialog.close();
            }
        }else{
            showToast(R.string.reward_video_not_available);
            loadRewardVideo();
        }
    }

    private void setLoadingVisible(boolean b){
        if(b){
            setLoadingVisibility(View.INVISIBLE);
        }else{
            setLoadingVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the UI thread through runOnUiThread. It hands the adapter the same list and rebinds
     * every card, and it is synchronized on the activity so overlapping refreshes from several
     * callbacks run one at a time.
     */
    private synchronized void refreshItems(){

        try{
            this.itemAdapter.setItems(shopItems);
            this.itemAdapter.notifyDataSetChanged();
        }catch(Exception e){
            AppUtils.logException(e);
        }
    }

    /**
     * Sends the purchase JSON, signature, device id, product id and token to
     * ApiClient.verifyReceipt. A true result goes on to grantPurchase; a false result, a server
     * error or a thrown exception all report false to the callback. The loading indicator and user
     * messages appear only when verificationRequired is set.
     */
    private void verifyPurchase(final CoinItem item, final Purchase purchase, final boolean verificationRequired, final boolean isPreviousPurchase, final ResultCallback callback){

        if(verificationRequired){
            setLoadingVisible(true);
        }

        try{
            String productId = item.getProductId();
            // The device id comes from getAndroidId, which falls back to a fixed value when no id
            // can be read.
            String androidId = getAndroidId();
            String signature = purchase.getSignature();
            final String originalJson = purchase.getOriginalJson();
            ApiClient.verifyReceipt(originalJson, signature, androidId, productId, purchase.getPurchaseToken(), "", false, new ApiClient.BooleanCallback() {
                @Override
                public void onError(Exception e) {
                    if(verificationRequired)
                        hideLoading();
                    logPurchaseEvent("in_app_billing", "purchase_verification_error_server", item);
                    //purchase stays unconsumed and is verified again on the next connection.
                    if(verificationRequired){
                        showMessage(R.string.unable_to_verify_purchase, 6000);
                    }
                    if(callback != null){
                        callback.onResult(false);
                    }
                }

                @Override
                public void onResult(boolean success) {
                    if(verificationRequired)
                        hideLoading();
                    if(success){
                        // The grant runs before the success event is logged, so the coins are
                        // credited even if logging fails.
                        grantPurchase(item, purchase, verificationRequired, isPreviousPurchase, callback);
                        logPurchaseEvent("in_app_billing", "on_product_purchased_success", item);
                    }else{
                        if(verificationRequired){
                            showToast(R.string.purchase_verification_failed_1);
                        }
                        if(callback != null){
                            callback.onResult(false);
                        }
                        logPurchaseEvent("in_app_billing", "purchase_verification_failed_server", item);
                    }
                }

            });

        }catch(Exception e){
            // This path repeats the onError handling but logs a separate unexpected_error event,
            // which tells local exceptions apart from server failures.
            AppUtils.logException(e);
            if(verificationRequired){
                hideLoading();
            }
            if(verificationRequired){
                showMessage(R.string.unable_to_verify_purchase, 6000);
            }
            if(callback != null){
                callback.onResult(false);
            }
            logPurchaseEvent("in_app_billing", "purchase_verification_unexpected_error", item);
        }
    }

    /**
     * Every event here carries only the action string in its bundle.
     */
    private void logEvent(String category, String action){
        Bundle params = new Bundle();
        params.putString("action", action);
        AppUtils.logEvent(this.getApplicationContext(), category, params);
    }

    /**
     * A null item is skipped silently. The logged price is whatever the item holds at that moment:
     * the local default or the store price written by updateFromSku.
     */
    private void logPurchaseEvent(String category, String action, CoinItem item){
        if(item != null){
            Bundle params = new Bundle();
            params.putString("purchase_item_price", item.getPrice());
            params.putString("purchase_item_id", item.getProductId());
            params.putString("action", action);
            AppUtils.logEvent(this.getApplicationContext(), category, params);
        }
    }

    /**
     * Requires a ready cloud account. The sync result must be a Boolean: true refreshes the
     * counter, false and non-Boolean results each show their own error text and log their own
     * event, so the two failure kinds can be told apart.
     */
    private void restoreProgress(){
        setLoadingVisible(false);
        if(userData.isCloudReady()){
            logEvent("in_app_billing", "restore_progress_request");
            userData.syncPurchasesAndProgress(new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    hideLoading();
                    if(result instanceof Boolean){
                        boolean success = (boolean)result;
                        if(success){
                            showToast(R.string.sync_completed);
                            updateCoinCounter(true);
                            logEvent("in_app_billing", "restore_progress_success");
                        }else{
                            showToast(R.string.unable_to_access_progress_data_1);
                            logEvent("in_app_billing", "restore_progress_error1");
                        }
                    }else{
                        showToast(R.string.unable_to_access_progress_data_2);
                        logEvent("in_app_billing", "restore_progress_error2");
                    }
                }
            });
        }else{
            hideLoading();
            showToast(R.string.login_first_to_restore_score);
            logEvent("in_app_billing", "restore_progress_request_not_auth");
        }
    }

    /**
     * With ad-hoc videos on and the dialog present, enabled is also ANDed with
     * AdHocRewardedVideoDialog.isVideoAvailable. Only the first reward-video item is flagged, and
     * nothing happens before bindViews creates the adapter. runOnUiThread lets ad callbacks call
     * this from any thread.
     */
    private void setRewardVideoEnabled(boolean enabled){
        try{
            if(this.isAdHocVideosEnabled()){
                if(rewardVideoDialog != null){
                    enabled = enabled && AdHocRewardedVideoDialog.isVideoAvailable(this);
                }
            }
            if(this.shopItems != null && itemAdapter != null){
                for(CoinItem item : this.shopItems){
                    if(item != null && item.getProductId().equalsIgnoreCase("free_coins_reward_video")){
                        item.setAvailable(enabled);
                        break;
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshItems();
                    }
                });
            }
        }catch(Exception e){
            AppUtils.logException(e);
        }
    }

    private void hideLoading(){
        setViewMode(0);
    }

    /**
     * Read fresh on every call, so the value can differ between buildShopItems and a later tap if
     * the setting changes in between.
     */
    private boolean isAdHocVideosEnabled(){
        return SettingManager.getInstance(this).getBoolean("adhocVideosFixFive", false);
    }

    /**
     * Guards billingReady, a null purchase and a null or empty id, matching ids case-insensitively
     * against shopItems. A purchase that arrives while billingReady is still false takes the last
     * branch: an invalid-product toast, a false callback, and no grant.
     */
    private void handlePurchase(final String productId, final Purchase purchase, final boolean verificationRequired, final boolean isPreviousPurchase, final ResultCallback callback){
        if(billingReady && productId != null && purchase != null && productId.length() > 0){

            CoinItem purchaseItem = null;
            for(CoinItem x : shopItems){
                if(productId.equalsIgnoreCase(x.getProductId())){
                    purchaseItem = x;
                    break;
                }
            }

            // In debug builds the store's test id is mapped to a one-coin item so the whole
            // verify-and-grant path can be exercised.
            if(AppUtils.isDebugMode() && productId.equalsIgnoreCase("android.test.purchased")){
                purchaseItem = new CoinItem("android.test.purchased", "1", 1, false, R.drawable.gold_coin_1, 0, "$0.01", true);
            }

            if(purchaseItem != null){
                verifyPurchase(purchaseItem, purchase, verificationRequired, isPreviousPurchase, callback);
            }else{
                if(verificationRequired){
                    showToast(R.string.invalid_product_purchase_1);
                }
                if(callback != null){
                    callback.onResult(false);
                }
                // The unmatched id is appended to the action string, so each unknown id appears as
                // its own event.
                logEvent("in_app_billing", "unknown_product_purchased" + " -> " + productId);
            }
        }else{
            if(verificationRequired){
                showToast(R.string.invalid_product_purchase_2);
            }
            if(callback != null){
                callback.onResult(false);
            }
            logEvent("in_app_billing", "unexpected_product_purchased");
        }
    }

    /**
     * Joins the values from both settings tables when they are non-empty; for example a null first
     * lookup and "abc" from the second give "abc". The default is returned when both lookups are
     * empty or an exception is thrown.
     */
    private String getAndroidId(){
        String androidId = "356927196"; //default id.

        try{
            String androidIdA = Settings.System.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            String androidIdB = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            String androidIdC = "";
            if(androidIdA != null && androidIdA.length() > 0){
                androidIdC += androidIdA;
            }

            if(androidIdB != null && androidIdB.length() > 0){
                androidIdC += androidIdB;
            }

            if(androidIdC.length() != 0){
                return androidIdC;
            }

        }catch(Exception e){
            AppUtils.logException(e);
        }

        return androidId;
    }


    @Override
    public void onPendingPurchaseOrderReceived(Purchase purchase, boolean isPurchase) {
        try{
            AppUtils.logDebug("InAppPurchaseActivity_ND", "onPendingPurchaseOrderReceived");
            if(isPurchase){
                showToast(R.string.your_purchase_is_currently_pending);
            }else{
                showToast(R.string.you_currently_have_pending_purchase);
            }
        }catch(Exception e){
            AppUtils.logException(e);
        }
    }

    /**
     * Dispatches on product id. The reward-video card picks the dialog or direct flow from the
     * ad-hoc setting, the offer-wall and share cards do nothing, and every other id starts the
     * store flow only when billingReady and the helper both agree billing is ready.
     */
    @Override
    public void onCoinItemClick(CoinItem item) {
        if(item != null){
            String productId =  item.getProductId();
            SkuDetails skuDetails = item.getSkuDetails();

            playFeedback(50, "button_click");

            if(productId.equalsIgnoreCase("free_coins_reward_video")){
                if(isAdHocVideosEnabled()){
                    showRewardVideoDialog(item);
                }else{
                    showRewardVideo(item);
                }
            }else if(productId.equalsIgnoreCase("free_coins_app_install")){
                // nothing to do
            }else if(productId.equalsIgnoreCase("free_coins_facebook_share")){
                // nothing to do
            }else if(billingReady && billingHelper.isReady()){
                // Launches with whatever SkuDetails the item holds at tap time; the result comes
                // back through onPurchaseOrderReceived or onPendingPurchaseOrderReceived.
                billingHelper.launchPurchaseFlow(InAppPurchaseActivity_ND.this, skuDetails);
                logPurchaseEvent("in_app_billing", "on_purchase_flow_start", item);
            }else{
                showMessage(R.string.iap_not_ready, 8000);
                logPurchaseEvent("in_app_billing", "unable_to_purchase_iap_not_available", item);
            }
        }
    }

    @Override
    public void onBillingError(int responseCode, String errorMessage, String debugErrorMsg) {
        try{
            AppUtils.logDebug("InAppPurchaseActivity_ND", "onBillingError " + errorMessage + " -> " + debugErrorMsg);
            if(AppUtils.isDebugMode()){
                showToast(errorMessage + " -> " + debugErrorMsg);
            }
        }catch(Exception e){
            AppUtils.logException(e);
        }
    }

    @Override
    public void onBackPressed() {

        // A null exitPrompt or userData skips the prompt and exits straight away.
        if(userData != null && exitPrompt != null){
            // The prompt shows only if something was granted in this session, the cloud account
            // isn't ready, and it hasn't been shown before.
            if(this.purchaseMade && !userData.isCloudReady() && !exitPromptShown){
                exitPromptShown = true;
                exitPrompt.showExitPrompt();
                return;
            }
        }

        finish();
        // The slide animation is applied after finish so the screen leaves to the right.
        overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(layoutManager != null && itemAdapter != null){
            boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            boolean isTablet = AppUtils.isTablet(this);
            final int colSpan = landscape || isTablet ? 4 : 2;
            layoutManager.setSpanCount(colSpan);
            itemAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any layout or field setup when the base class reports the activity as
        // invalid.
        if(!this.isActivityValid()){ return; }
        setContentView(R.layout.activity_in_app_purchase);
        super.setHeaderTitle(R.string.get_coins);
        super.setHeaderIcon(R.drawable.ic_three_coin_stacks_alt_48dp);
        super.setToolbarElevation(0);
        // userData and adManager are set here, before the posted initialize, because
        // loadRewardVideo and all grant paths rely on them.
        userData = PuzzleListDatabase.getInstance(this);
        adManager = RewardVideoAds.getInstance(this);
        // initialize runs 50 ms after onCreate, so views and billing are only set up once that
        // runnable has run.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean saleIsOn = false;
                try{
                    Bundle extras = InAppPurchaseActivity_ND.this.getIntent().getExtras();
                    // saleIsOn is read only when the extra is actually present, otherwise it stays
                    // false.
                    if(extras != null && extras.get("saleIsOn") != null){
                        saleIsOn = extras.getBoolean("saleIsOn", false);
                    }
                }catch(Exception e){
                    AppUtils.logException(e);
                }
                initialize(saleIsOn);
            }
        }, 50);

    }

    @Override
    protected void onDestroy() {
        // Closing the connection and clearing billingReady stops any later grant through
        // handlePurchase on this instance.
        if(billingHelper != null){
            billingHelper.endConnection();
            billingReady = false;
        }

        if(adManager != null){
            adManager.reset();
            // With adManager null, loadRewardVideo and onAdLoaded skip their work if ad callbacks
            // arrive after destruction.
            adManager = null;
        }

        videoLoadAttempts = 0;

        super.onDestroy();
    }

    @Override
    public void onSkuDetailsReceived(final List<SkuDetails> skus) {
        try{
            if(billingHelper.isReady()){
                billingReady = true;
                if(skus != null && shopItems != null && itemAdapter != null && skus.size() > 0 && shopItems.size() > 0){
                    for(SkuDetails sku : skus){
                        for(CoinItem item : shopItems){
                            if(sku.getSku().equalsIgnoreCase(item.getProductId())){
                                //Build Coin Item
                                item.updateFromSku(sku.getTitle(), sku.getPrice(), item.getLabel(), sku.getPriceCurrencyCode(), sku);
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
        }catch(Exception e){
            AppUtils.logException(e);
        }
    }

    @Override
    public void onPurchaseItemConsumed(Purchase purchase) {
        try{
            AppUtils.logDebug("InAppPurchaseActivity_ND", "onPurchaseItemConsumed-> " + purchase.getSkus().get(0));
            if(AppUtils.isDebugMode()){
                showToast("onPurchaseItemConsumed -> " + purchase.getSkus().get(0));
            }
        }catch(Exception e){
            AppUtils.logException(e);
        }
    }

    @Override
    public void onUnconsumedPurchaseFound(Purchase purchase) {
        try{
            AppUtils.logDebug("InAppPurchaseActivity_ND", "onUnconsumedPurchaseFound");
            handlePurchase(purchase.getSkus().get(0),  purchase, true, true, null);
        }catch(Exception e){
            AppUtils.logException(e);
        }
    }

    @Override
    public void onPurchaseOrderReceived(Purchase purchase) {
        try{
            AppUtils.logDebug("InAppPurchaseActivity_ND", "onPurchaseOrderReceived");
            handlePurchase(purchase.getSkus().get(0), purchase, true, false, null);
        }catch(Exception e){
            AppUtils.logException(e);
        }
    }
}
