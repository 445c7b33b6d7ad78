/*
 * A list card for one puzzle or puzzle pack: it inflates its layout asynchronously, then shows
 * badges, price or pause state, history or pack progress, and loads the thumbnail with Glide.
 * bind() waits for inflation by storing the request in a PendingUpdate that the inflate callback
 * replays. The primary image load reports its URL and result through ItemListener and, on success,
 * triggers ThumbnailLoadCallback, which may chain two alternate images and tag the flipper so
 * tryStartFlipping can run. recycle() cancels loads and resets state before the card is reused.
 */
package app.puzzle.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.palette.graphics.Palette;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.lzyzsd.circleprogress.ArcProgress;

import java.util.List;

import app.analytics.Analytics;
import app.core.AppUtils;
import app.core.BillingHelper;
import app.progress.HistoryStats;
import app.progress.PuzzleItem;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

public class PuzzleListItemView extends FrameLayout {

    /**
     * Set to 0 by bindItem and recycle, and moved to 1 and then 2 or back to 0 by the primary load
     * in loadThumbnail.
     */
    public int getPrimaryImageLoadingState() {
        // 0 = not started or failed
        // 1 = loading
        // 2 = loaded/ready
        return primaryImageLoadingState;
    }

    /**
     * Callbacks for the list owner; each notify helper below skips the call when the listener is
     * null. onImageUrl fires when a primary load starts, and onLoadState fires when it ends, with
     * the checkProgress flag passed to loadThumbnail and the view's current dominant color.
     */
    public interface ItemListener {
        void onItemClick(PuzzleItem item);
        void onImageUrl(String imageUrl);
        void onLoadState(boolean loadFailed, boolean checkProgress, int dominantColor);
    }

    /**
     * Package-visible, like the flipper, alternate image views, dominant color and auto-flip flag,
     * so the callback classes can reach them directly.
     */
    Context context;
    /**
     * Latest bind() request made before inflation finished; it is replayed once the layout is
     * ready.
     */
    private PendingUpdate pendingUpdate;
    /**
     * Set only in the inflate callback, after setupUI has filled the view fields; until then
     * bind() stores its arguments instead.
     */
    private boolean inflated = false;
    ViewFlipper thumbnailFlipper;
    private ImageView thumbnail;
    /**
     * Targets of the two alternate images loaded by the callback chain.
     */
    ImageView thumbnailAlt1;
    ImageView thumbnailAlt2;
    /**
     * Zero means no color is known yet. It is read from the BillingHelper cache in bindItem or
     * computed from the primary bitmap's palette, then cached by ThumbnailLoadCallback.
     */
    int dominantColor = 0;
    private LinearLayout subItemsCountHolder;
    private TextView subItemsCountText;
    private LinearLayout badgeHolder;
    private ImageView badgeIcon;
    private TextView badgeText;
    private LinearLayout priceHolder;
    private TextView priceTagText;
    private ImageView priceUnitIcon;
    private LinearLayout progressHolder;
    private ArcProgress progressIndicator;
    private LinearLayout deleteHolder;
    private LinearLayout historyHolder;
    private LinearLayout historyDetailsHolder;
    private TextView totalCoinsText;
    private TextView totalStarsText;
    private LinearLayout packProgressHolder;
    private TextView packProgressText;

    /**
     * Target size for every Glide request, used both to build the URL and as the override size,
     * and the limit for sizing the history details panel.
     */
    private int thumbnailWidth = 0;
    private int thumbnailHeight = 0;
    /**
     * Gates both the alternate-thumbnail chain in ThumbnailLoadCallback and tryStartFlipping;
     * recycle sets it to false.
     */
    boolean autoFlipEnabled = false;
    private int primaryImageLoadingState = 0;

    /**
     * Only stores settings; no child views exist until inflate() completes, so an earlier bind()
     * is deferred.
     */
    public PuzzleListItemView(
        Context context, int thumbnailWidth, int thumbnailHeight, boolean autoFlipEnabled
    ) {
        super(context);

        setLayoutParams(
            new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        );

        this.context = context;
        pendingUpdate = null;
        this.thumbnailWidth = thumbnailWidth;
        this.thumbnailHeight = thumbnailHeight;
        this.autoFlipEnabled = autoFlipEnabled;
    }

    /**
     * Does nothing without a context; every call in this class passes a duration of 50.
     */
    private void logClick(long duration, String eventName) {
        if(context != null) {
            Analytics.getInstance(context).logEvent(eventName, duration);
        }
    }

    /**
     * Shows either history totals or pack progress and returns true when any history was shown;
     * bindItem uses that to turn off the progress check. Items without sub-items use one
     * HistoryStats, while packs use a list compared against the sub-item count. It returns false
     * when there is no history, or when an exception escapes the inner blocks, after logging it.
     */
    private boolean bindHistory(PuzzleItem item) {
        try {
            if(item.getSubItems() == null ||
                    item.getSubItems().size() <= 0) {
                HistoryStats history = item.getHistoryStats(true);
                if(history != null) {
                    // Single item with history: the totals panel is shown, and pack progress and
                    // details are hidden.
                    packProgressHolder.setVisibility(GONE);
                    historyHolder.setVisibility(VISIBLE);
                    historyDetailsHolder.setVisibility(GONE);

                    // A failure while filling texts or listeners is logged but still counts as
                    // history shown.
                    try {
                        totalCoinsText.setText(String.valueOf(history.getCoins()));
                        totalStarsText.setText(String.valueOf(history.getStars()));

                        // set click listener to toggle the details
                        historyHolder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(historyHolder != null &&
                                        historyDetailsHolder != null) {

                                    logClick(50, "button_click");

                                    // INVISIBLE keeps the totals panel's space while the details
                                    // panel animates in over it.
                                    historyHolder.setVisibility(INVISIBLE);
                                    Animation animation =
                                            AnimationUtils.loadAnimation(
                                                    context,
                                                    R.anim.game_video_bonus_anim);
                                    historyDetailsHolder.setVisibility(VISIBLE);
                                    historyDetailsHolder.startAnimation(animation);
                                }
                            }
                        });
                        historyDetailsHolder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(historyHolder != null &&
                                        historyDetailsHolder != null) {

                                    logClick(50, "button_click");

                                    AlphaAnimation fadeAniminationOut =
                                            new AlphaAnimation(1.0f, 0.0f);
                                    fadeAniminationOut.setDuration(500);
                                    historyDetailsHolder.startAnimation(fadeAniminationOut);


                                    // Without setting the panels at the end, the details would
                                    // return to full opacity once the fade ends. So the swap back
                                    // to totals happens only after the 500 ms fade.
                                    fadeAniminationOut.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            // after the animation is done, setup the stuff..
                                            historyHolder.setVisibility(VISIBLE);
                                            historyDetailsHolder.setVisibility(GONE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });
                                }
                            }
                        });
                    }
                    catch (Exception ex) {
                        AppUtils.logException(ex);
                    }

                    return true;
                }
                else {
                    // No history for a single item: all three panels are hidden and false keeps
                    // the progress check on.
                    packProgressHolder.setVisibility(GONE);
                    historyDetailsHolder.setVisibility(GONE);
                    historyHolder.setVisibility(GONE);

                    return false;
                }
            }
            else {

                List<HistoryStats> historyStats = item.getHistoryStatsList(true);

                if(historyStats != null &&
                        historyStats.size() > 0) {

                    // Fewer entries than sub-items means the pack is unfinished; for example, 3
                    // entries for 5 sub-items shows "3/5" on the counter.
                    if(historyStats.size() < item.getSubItems().size()) {
                        // this means not all the sub items are completed yet
                        packProgressHolder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(packProgressHolder != null &&
                                        historyDetailsHolder != null) {


                                    logClick(50, "button_click");

                                    // Tapping the pack counter swaps it for the details panel,
                                    // like the totals toggle in the single-item case.
                                    packProgressHolder.setVisibility(INVISIBLE);
                                    Animation animation =
                                            AnimationUtils.loadAnimation(
                                                    context,
                                                    R.anim.game_video_bonus_anim);
                                    historyDetailsHolder.setVisibility(VISIBLE);
                                    historyDetailsHolder.startAnimation(animation);
                                }
                            }
                        });
                        historyDetailsHolder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(packProgressHolder != null &&
                                        historyDetailsHolder != null) {

                                    logClick(50, "button_click");

                                    AlphaAnimation fadeAniminationOut =
                                            new AlphaAnimation(1.0f, 0.0f);
                                    fadeAniminationOut.setDuration(500);
                                    historyDetailsHolder.startAnimation(fadeAniminationOut);

                                    fadeAniminationOut.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        // Closing the details returns to the pack counter, not to
                                        // the totals panel.
                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            // after the animation is done, setup the stuff..
                                            packProgressHolder.setVisibility(VISIBLE);
                                            historyHolder.setVisibility(GONE);
                                            historyDetailsHolder.setVisibility(GONE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });
                                }
                            }
                        });

                        // set the pack progress details
                        packProgressText.setText(
                                String.valueOf(historyStats.size())
                                        + "/" +
                                        String.valueOf(item.getSubItems().size()));
                        // An unfinished pack starts on the counter, with totals and details
                        // hidden.
                        packProgressHolder.setVisibility(VISIBLE);
                        historyDetailsHolder.setVisibility(GONE);
                        historyHolder.setVisibility(GONE);
                    }
                    else {
                        // this means all the sub items are completed

                        // set click listener to toggle the details
                        historyHolder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(historyHolder != null &&
                                        historyDetailsHolder != null) {

                                    logClick(50, "button_click");

                                    historyHolder.setVisibility(INVISIBLE);
                                    Animation animation =
                                            AnimationUtils.loadAnimation(
                                                    context,
                                                    R.anim.game_video_bonus_anim);
                                    historyDetailsHolder.setVisibility(VISIBLE);
                                    historyDetailsHolder.startAnimation(animation);
                                }
                            }
                        });
                        historyDetailsHolder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(historyHolder != null &&
                                        historyDetailsHolder != null) {

                                    logClick(50, "button_click");

                                    AlphaAnimation fadeAniminationOut =
                                            new AlphaAnimation(1.0f, 0.0f);
                                    fadeAniminationOut.setDuration(500);
                                    historyDetailsHolder.startAnimation(fadeAniminationOut);


                                    fadeAniminationOut.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            // after the animation is done, setup the stuff..
                                            historyHolder.setVisibility(VISIBLE);
                                            packProgressHolder.setVisibility(GONE);
                                            historyDetailsHolder.setVisibility(GONE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });
                                }
                            }
                        });

                        // A finished pack starts on the totals panel, and closing the details
                        // returns to it.
                        packProgressHolder.setVisibility(GONE);
                        historyDetailsHolder.setVisibility(GONE);
                        historyHolder.setVisibility(VISIBLE);
                    }

                    // sum up the coins and stars of the completed sub items
                    try {
                        // Totals add up every entry; for example, entries of 10 coins and 3 stars
                        // plus 5 coins and 2 stars show 15 and 5. A failure here is logged and
                        // true is still returned.
                        int coins = 0;
                        int stars = 0;
                        for(HistoryStats stats : historyStats) {
                            coins += stats.getCoins();
                            stars += stats.getStars();
                        }

                        totalCoinsText.setText(String.valueOf(coins));
                        totalStarsText.setText(String.valueOf(stars));
                    }
                    catch (Exception ex) {
                        AppUtils.logException(ex);
                    }

                    return true;
                }
                else {
                    // A pack with a null or empty stats list hides all history panels and leaves
                    // the progress check on.
                    packProgressHolder.setVisibility(GONE);
                    historyDetailsHolder.setVisibility(GONE);
                    historyHolder.setVisibility(GONE);

                    return false;
                }
            }
        }
        catch (Exception ex) {
            // Any exception thrown outside the inner blocks is logged and yields false.
            AppUtils.logException(ex);
        }

        return false;
    }

    /**
     * Caches every child view from the inflated layout, sizes the history details panel, and hides
     * all overlay panels until bindItem decides what to show. It must run before bindItem, which
     * dereferences these fields.
     */
    private void setupUI(View view) {
        try {
            thumbnailFlipper = view.findViewById(R.id.pnlImgListItemThumbnailFlipper);
            thumbnail = view.findViewById(R.id.imgListItemThumbnail);
            thumbnailAlt1 = view.findViewById(R.id.imgListItemThumbnailAlt1);
            thumbnailAlt2 = view.findViewById(R.id.imgListItemThumbnailAlt2);
            subItemsCountHolder = view.findViewById(R.id.pnlListItemSubItemsCountHolder);
            subItemsCountText = view.findViewById(R.id.txtListItemSubItemsCount);
            badgeHolder = view.findViewById(R.id.pnlListItemBadgeHolder);
            badgeIcon = view.findViewById(R.id.imgListItemBadge);
            badgeText = view.findViewById(R.id.txtListItemBadge);
            priceHolder = view.findViewById(R.id.pnlListItemPriceHolder);
            priceTagText = view.findViewById(R.id.txtListItemPriceTag);
            priceUnitIcon = view.findViewById(R.id.imgListItemPriceUnit);
            progressHolder = view.findViewById(R.id.pnlGameProgressHolder);
            progressIndicator = view.findViewById(R.id.txtGameProgressIndicator);
            deleteHolder = view.findViewById(R.id.pnlListItemDeleteHolder);
            historyHolder = view.findViewById(R.id.pnlListItemHistoryHolder);
            historyDetailsHolder = view.findViewById(R.id.pnlListItemHistoryDetailsHolder);
            totalCoinsText = view.findViewById(R.id.txtListItemHistoryTotalCoins);
            totalStarsText = view.findViewById(R.id.txtListItemHistoryTotalStars);
            packProgressHolder = view.findViewById(R.id.pnlPuzzlePackProgressHolder);
            packProgressText = view.findViewById(R.id.txtPuzzlePackProgressCount);

            ViewGroup.LayoutParams paramsProgressDetails = historyDetailsHolder.getLayoutParams();
            // check if the details pnl width is bigger (accounting side paddings) than the thumbnail
            // if so then set the it's layout params
            if((thumbnailWidth - paramsProgressDetails.width) < (15 * thumbnailWidth) / 100 ||
                    (thumbnailHeight - paramsProgressDetails.height) < (15 * thumbnailHeight) / 100) {
                // Integer math: a 200 px wide thumbnail gives a margin of 30, and a 180 px panel
                // leaves 20, which is under 30. The panel then takes the full thumbnail size in
                // both dimensions, and either dimension falling short triggers this.
                paramsProgressDetails.width = thumbnailWidth;
                paramsProgressDetails.height = thumbnailHeight;
                historyDetailsHolder.setLayoutParams(paramsProgressDetails);
            }

            // All overlays start hidden; bindItem turns on the ones each item needs.
            priceHolder.setVisibility(GONE);
            subItemsCountHolder.setVisibility(GONE);
            badgeHolder.setVisibility(GONE);
            progressHolder.setVisibility(GONE);
            deleteHolder.setVisibility(GONE);
            packProgressHolder.setVisibility(GONE);
            historyHolder.setVisibility(GONE);
            historyDetailsHolder.setVisibility(GONE);
        }
        catch (Exception ex) {
            // A failure here leaves the later fields unset; bindItem's own catch then logs the
            // errors that follow.
            AppUtils.logException(ex);
        }
    }

    /**
     * Resets the card, then applies the sub-item count, badge, pause or price state, lock rules,
     * history and finally the primary thumbnail load. Order matters because later steps override
     * earlier visibility choices: pause hides the badge, and the lock rules hide price, count and
     * delete. It needs setupUI to have run, which bind() ensures.
     */
    private void bindItem(
        final PuzzleItem item,
        final boolean animateImage,
        final boolean cachedData,
        final boolean allowRetry,
        final ItemListener listener
    ) {
        try {
            // Reset before the new load; loadThumbnail sets 1 only once it actually starts.
            primaryImageLoadingState = 0;
            deleteHolder.setVisibility(GONE);
            historyHolder.setVisibility(GONE);
            historyDetailsHolder.setVisibility(GONE);

            // INVISIBLE rather than GONE keeps the arc's space; only a paused item with progress
            // makes it visible.
            progressHolder.setVisibility(INVISIBLE);
            progressIndicator.setProgress(0);

            packProgressHolder.setVisibility(GONE);

            // A reused card may still be flipping through the previous item's alternates, so it is
            // stopped and returned to the first child.
            if(thumbnailFlipper != null) {
                if (thumbnailFlipper.isFlipping() ||
                        thumbnailFlipper.getDisplayedChild() != 0) {
                    thumbnailFlipper.stopFlipping();
                    thumbnailFlipper.setDisplayedChild(0);
                }
            }

            // bind sub items count
            if(item.getSubItems() != null &&
                    item.getSubItems().size() > 0) {

                // Shows the pack size, for example 12 for twelve sub-items; a null or empty list
                // hides the counter.
                subItemsCountHolder.setVisibility(VISIBLE);
                subItemsCountText.setText(String.valueOf(item.getSubItems().size()));
            }
            else {
                subItemsCountHolder.setVisibility(GONE);
            }

            item.isFlippable();

            // bind badge
            if (item.getBadgeText().length() > 0) {
                // The offer icon is the default; it is replaced by the gift icon only for the
                // bonus badge string.
                badgeHolder.setVisibility(VISIBLE);
                badgeIcon.setBackgroundResource(R.drawable.ic_local_offer_white_48dp);
                // check to see if it's a string id
                int resId = AppUtils.getBadgeResId(context, item.getBadgeText());
                // A positive id means the badge text names a string resource, shown localized;
                // otherwise the raw text is shown.
                if (resId > 0) {
                    badgeText.setText(resId);
                    if (resId == R.string.bonus_badge) {
                        badgeIcon.setBackgroundResource(R.drawable.ic_card_giftcard_white_48dp);
                    }
                }
                else {
                    badgeText.setText(item.getBadgeText());
                }
            }
            else {
                badgeHolder.setVisibility(GONE);
            }

            // figure out if item is "paused" or not
            boolean continueCheckingProgress = true;
            // Paused items reuse the price panel for a paused label with a pause icon, hide the
            // badge, and turn off the progress check passed to the listener.
            if (item.isPaused()) {
                continueCheckingProgress = false;

                priceHolder.setVisibility(VISIBLE);
                priceTagText.setVisibility(VISIBLE);
                priceTagText.setText(R.string.paused);
                priceUnitIcon.setImageResource(R.drawable.ic_pause_white_48dp);
                badgeHolder.setVisibility(GONE);

                // A progress of 0 leaves the arc invisible; any positive value shows it.
                if (item.getProgress() > 0) {
                    progressHolder.setVisibility(VISIBLE);
                    progressIndicator.setProgress(item.getProgress());
                }
            } else {
                // For a priced item the first match wins, in this order: purchased, coin price,
                // ad-playable, free. For example, an unpurchased item priced 50 shows 50 with the
                // coin-stack icon.
                if (item.isPriced()) {
                    priceHolder.setVisibility(VISIBLE);
                    priceTagText.setVisibility(VISIBLE);

                    if (item.isPurchased(false)) {
                        priceTagText.setText(R.string.purchased);
                        priceUnitIcon.setImageResource(R.drawable.ic_check_white_48dp);
                        badgeHolder.setVisibility(GONE);
                    } else if (item.getPrice() > 0) {
                        priceTagText.setText(String.valueOf(item.getPrice()));
                        priceUnitIcon.setImageResource(R.drawable.ic_two_coin_stacks_alt_48dp);
                    } else if (item.isAdPlayable()) {
                        // Ad-playable items show only the ad icon, with the text removed from the
                        // layout.
                        priceTagText.setText("");
                        priceTagText.setVisibility(GONE);
                        priceUnitIcon.setImageResource(R.drawable.ic_ad_play_white_48dp);
                    } else {
                        priceTagText.setText(R.string.free);
                        priceUnitIcon.setImageResource(R.drawable.ic_one_coin_stacks_alt_48dp);
                    }
                } else {
                    priceHolder.setVisibility(GONE);
                }
            }

            // display delete button according to items "deletable" property
            if (item.isDeletable()) {
                // Only turned on here, since the reset at the top of the method hid it.
                deleteHolder.setVisibility(View.VISIBLE);
            }

            // if item is "locked", hide badge and price, and sub-item count
            if (!item.isUnlocked(true)) {
                // A locked item that is not ad-playable hides both badge and price. A locked,
                // ad-playable item that is not owned hides only the price, so its badge can still
                // show. Every locked item hides its count and delete button.
                if (!item.isAdPlayable()) {
                    badgeHolder.setVisibility(View.GONE);
                    priceHolder.setVisibility(View.GONE);
                }
                else if(!item.isOwned()) {
                    priceHolder.setVisibility(View.GONE);
                }

                subItemsCountHolder.setVisibility(View.GONE);
                deleteHolder.setVisibility(View.GONE);
            }

            // bind the history; an item with history skips the progress check
            if (bindHistory(item)) {
                // Items that show history report checkProgress as false to the listener.
                continueCheckingProgress = false;
            }

            // Zero when nothing is cached, which lets applyPalette compute a color for animated
            // loads.
            dominantColor = BillingHelper.getInstance(context).getCachedColor(item.getPuzzleId());

            // load the main thumbnail image
            String imageUrl = item.getImageUrl(context, cachedData, false);
            // The primary load reports to the listener and, on success, hands off to
            // ThumbnailLoadCallback. checkProgress is true only for selectable items that are
            // neither paused nor showing history.
            loadThumbnail(
                    thumbnail,
                    imageUrl,
                    true,
                    allowRetry,
                    item.isFlippable(),
                    (item.isSelectable() && continueCheckingProgress),
                    animateImage,
                    listener,
                    new ThumbnailLoadCallback(this, item, animateImage, listener));

            // A click on the delete button is reported through the listener's onItemClick with
            // this item.
            deleteHolder.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyItemClick(item, listener);
                }
            });

        } catch (Exception ex) {
            // Logs the thumbnail size and URL before the exception itself.
            AppUtils.logError("HorizontalViewHolder", "thumbnailWidth: " + thumbnailWidth + " thumbnailHeight: " + thumbnailHeight);
            if(item != null) {
                AppUtils.logError("HorizontalViewHolder", "getImageUrl: " + item.getThumbnailUrl());
            }
            AppUtils.logException(ex);
        }
    }

    /**
     * Called from the inflate callback before inflated is set; it replays the stored bind request,
     * if any.
     */
    private void applyPendingUpdate() {
        if (pendingUpdate != null) {
            bindItem(
                    pendingUpdate.item,
                    pendingUpdate.animateImage,
                    pendingUpdate.cachedData,
                    pendingUpdate.allowRetry,
                    pendingUpdate.listener);
        }
    }

    /**
     * Holds the arguments of one bind() call until inflation finishes; each new call replaces the
     * previous one.
     */
    public class PendingUpdate {
        PuzzleItem item;
        boolean animateImage;
        boolean cachedData;
        boolean allowRetry;
        ItemListener listener;

        public PendingUpdate(
                PuzzleItem item,
                boolean animateImage,
                boolean cachedData,
                boolean allowRetry,
                ItemListener listener
        ) {
            this.item = item;
            this.animateImage = animateImage;
            this.cachedData = cachedData;
            this.allowRetry = allowRetry;
            this.listener = listener;
        }

        /**
         * Drops the item and listener references when the card is recycled.
         */
        public void clear() {
            this.item = null;
            this.animateImage = false;
            this.cachedData = false;
            this.allowRetry = false;
            this.listener = null;
        }
    }

    /**
     * A null context, or an Activity that is destroyed or finishing, counts as dead; any other
     * non-null context counts as alive.
     */
    private boolean isContextAlive(Context context) {
        if (context != null) {
            if(context instanceof Activity) {
                Activity activity = (Activity) context;
                return !activity.isDestroyed() &&
                       !activity.isFinishing();
            }

            // assume says true if not an activity
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Loads the thumbnail image
     */
    final void loadThumbnail(
        final ImageView imageView,
        final String imageUrl,
        final boolean isPrimary,
        final boolean allowRetry,
        final boolean transform,
        final boolean checkProgress,
        final boolean animateImage,
        final ItemListener listener,
        final ResultCallback callback
    ) {
        // Returning here starts no load, so no listener or callback is notified and
        // primaryImageLoadingState keeps its value.
        if (!isContextAlive(context)) {
            return;
        }

        // Configure the request / response
        Priority priority = isPrimary ? ((imageUrl.toLowerCase().indexOf("http://") > -1 || imageUrl.toLowerCase().indexOf("https://") > -1) ? Priority.NORMAL : Priority.HIGH) : Priority.LOW;
        if (isPrimary) {
            primaryImageLoadingState = 1;
            notifyImageUrl(imageUrl, listener);
        }

        // Requests a bitmap at exactly the thumbnail size, caches both the source and the resized
        // result on disk, and fades it in with simple_fade_in when Glide sets the image itself.
        Glide
            .with(context)
            .load(AppUtils.buildThumbnailUrl(context, imageUrl, thumbnailWidth, thumbnailHeight))
            .asBitmap()
            .priority(priority)
            .override(thumbnailWidth, thumbnailHeight)
            .listener(new RequestListener<String, Bitmap>() {

                // Returning true tells Glide the failure is handled, so it takes no further action
                // on the target. The follow-up callback is never called on failure, so an
                // alternate-thumbnail chain stops here.
                @Override
                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {

                    if(isPrimary) {
                        primaryImageLoadingState = 0;
                        notifyLoadState(true, checkProgress, dominantColor, listener);
                        // With retry allowed, the failure is logged as a warning with the
                        // exception; otherwise only its message is logged at debug level.
                        if(allowRetry &&
                                e != null) {
                            AppUtils.logWarning("PuzzleListItemAsyncLayout", "thumbnail download retry failed", e);
                        }
                        else {
                            if(e != null &&
                                    e.getMessage() != null) {
                                AppUtils.logDebug("PuzzleListItemAsyncLayout", e.getMessage());
                            }
                        }
                    }

                    return true;
                }

                // The palette runs before notifyLoadState, so the listener receives a newly
                // computed color.
                @Override
                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {

                    if(isPrimary) {
                        primaryImageLoadingState = 2;
                        applyPalette(resource);
                        notifyLoadState(false, checkProgress, dominantColor, listener);
                    }

                    // Returning true tells Glide the bitmap was handled, so the transformed bitmap
                    // is set directly and Glide's fade animation does not run. Returning false
                    // lets Glide set the untransformed bitmap after the callback has already
                    // fired.
                    if (transform) {
                        // Apply the transformed image to the image view
                        imageView.setImageBitmap(ImageTransforms.transform(context, resource));
                        if (callback != null) {
                            callback.onResult(true);
                        }
                        return true;
                    }
                    else {
                        if (callback != null) {
                            callback.onResult(true);
                        }
                        // Allow Glide to continue with the normal processing of the bitmap
                        return false;
                    }
                }

                // Computes a color only for animated loads and only while none is cached
                // (dominantColor is 0). Without a dominant swatch, the fallback is black at alpha
                // 120.
                public void applyPalette(Bitmap bitmap) {
                    if(bitmap != null) {
                        if(animateImage &&
                                dominantColor == 0) {
                            Palette palette = Palette.from(bitmap).generate();
                            if(palette != null) {
                                dominantColor = palette.getDominantColor(Color.argb(120, 0, 0, 0));
                            }
                        }
                    }
                }
            })
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .animate(R.anim.simple_fade_in)
            .into(imageView);
    }

    /**
     * Binds at once when inflated; otherwise it replaces any earlier pending request, so only the
     * latest item is bound once inflation finishes.
     */
    public void bind(
        final PuzzleItem item,
        final boolean animateImage,
        final boolean cachedData,
        final boolean allowRetry,
        final ItemListener listener
    ) {
        if (inflated) {
            bindItem(item, animateImage, cachedData, allowRetry, listener);
        } else {
            pendingUpdate = new PendingUpdate(
                item,
                animateImage,
                cachedData,
                allowRetry,
                listener
            );
        }
    }

    /**
     * Starts the flipper only when the chain has tagged it CAN_FLIP, auto-flip is on, and it is
     * not already flipping; it returns true only when it started. rowPosition and index appear
     * only in the debug log.
     */
    public boolean tryStartFlipping(int rowPosition, int index) {
        try {
            if (thumbnailFlipper != null &&
                    thumbnailFlipper.getTag() != null &&
                    autoFlipEnabled &&
                    thumbnailFlipper.getTag().toString().equalsIgnoreCase("CAN_FLIP") &&
                    !thumbnailFlipper.isFlipping() &&
                    context != null) {

                // Fade animations are set on each start; the flip interval was already set by
                // FlipIntervalCallback.
                thumbnailFlipper.setInAnimation(context, R.anim.fade_in);
                thumbnailFlipper.setOutAnimation(context, R.anim.fade_out);
                thumbnailFlipper.startFlipping();

                AppUtils.logDebug("PuzzleListItemAsyncLayout", "startFlipping " + rowPosition + "-" + index);

                return true;
            }

            return false;
        }
        catch (Exception ex) {
            AppUtils.logException(ex);
        }

        return false;
    }

    /**
     * Prepares the card for reuse. It drops any pending bind and clears the flip tag, so
     * tryStartFlipping returns false until the chain runs again. It also cancels the Glide loads
     * on all three image views so late results do not land on the next item, and leaves
     * autoFlipEnabled false unless it is set again.
     */
    public void recycle() {
        if (pendingUpdate != null) {
            pendingUpdate.clear();
            pendingUpdate = null;
        }

        primaryImageLoadingState = 0;
        autoFlipEnabled = false;

        if (thumbnailFlipper != null) {
            thumbnailFlipper.setTag(null);
            thumbnailFlipper.stopFlipping();
            thumbnailFlipper.setDisplayedChild(0);
        }

        if (thumbnail != null) {
            Glide.clear(thumbnail);
            thumbnail.setImageBitmap(null);
        }

        if (thumbnailAlt1 != null) {
            Glide.clear(thumbnailAlt1);
            thumbnailAlt1.setImageBitmap(null);
        }

        if (thumbnailAlt2 != null) {
            Glide.clear(thumbnailAlt2);
            thumbnailAlt2.setImageBitmap(null);
        }
    }

    /**
     * Inflates the layout off the main thread; the finish callback runs on the main thread and
     * does all view setup there.
     */
    public final void inflate() {
        try {
            if (!inflated) {
                AsyncLayoutInflater inflater = new AsyncLayoutInflater(context);
                inflater.inflate(R.layout.puzzle_list_item_async_layout,
                        this,
                        new AsyncLayoutInflater.OnInflateFinishedListener() {
                            @Override
                            public void onInflateFinished(View view, int resid, ViewGroup parent) {

                                // setupUI must come before applyPendingUpdate because bindItem
                                // uses the fields it sets.
                                PuzzleListItemView.this.setupUI(view);
                                PuzzleListItemView.this.applyPendingUpdate();
                                PuzzleListItemView.this.inflated = true;
                                // AsyncLayoutInflater does not attach the inflated view to the
                                // parent, so it is added to this FrameLayout here.
                                parent.addView(view);
                            }
                        });
            }
        }
        catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * These helpers let every call site pass a null listener.
     */
    private void notifyItemClick(PuzzleItem item, final ItemListener listener) {
        if (listener != null) {
            listener.onItemClick(item);
        }
    }

    private void notifyLoadState(boolean loadFailed, boolean checkProgress, int dominantColor, final ItemListener listener) {
        if (listener != null) {
            listener.onLoadState(loadFailed, checkProgress, dominantColor);
        }
    }

    private void notifyImageUrl(String imageUrl, final ItemListener listener) {
        if (listener != null) {
            listener.onImageUrl(imageUrl);
        }
    }
}
