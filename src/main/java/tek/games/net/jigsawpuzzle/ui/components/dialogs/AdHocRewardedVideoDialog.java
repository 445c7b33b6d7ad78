/*
 * Drives the shop's rewarded-video panel from two inputs: setVideoAvailability tracks the ad, and
 * setCollectRewardButton holds the coins still to be collected. updateViews derives everything
 * shown from these. A positive coin amount shows the collect button; otherwise the watch button
 * shows, dimmed until the ad is LOADED. Taps go to the RewardVideoListener passed to show. Until
 * show is called, the watch and collect buttons do nothing.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import tek.games.net.jigsawpuzzle.R;

/**
 * In-screen panel of the shop: "watch a video" first, then "collect N coins" once the video has
 * paid its reward. The amount is 200 coins, or 300 on sale.
 */
@SuppressWarnings("deprecation")
public class AdHocRewardedVideoDialog extends LinearLayout {

	public enum VideoAvailability { LOADING, LOADED, FAILED, OPENED, WATCHED, COLLECTED }

	public interface RewardVideoListener {
		void onRewardCollected(int coins);
		void onWatchVideo(int coins);
		void onDismissed();
		void onShowMessage(int msgId);
	}

	private TextView messageText;
	private Button watchButton;
	private Button collectButton;
	private RewardVideoListener listener;
	/**
	 * Starts as LOADING, so the panel shows the loading message until the ad reports.
	 */
	private VideoAvailability availability = VideoAvailability.LOADING;
	private int rewardCoins = 200;
	/**
	 * Coins earned but not yet collected; any value above zero switches the panel to the collect
	 * button.
	 */
	private int collectCoins = 0;

	public AdHocRewardedVideoDialog(Context context) {
		super(context);
		init(context);
	}

	public AdHocRewardedVideoDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_adhoc_video_shop, this, true);
		messageText = findViewById(R.id.txtAdHocVideoMessage);
		watchButton = findViewById(R.id.btnAdHocVideoWatch);
		collectButton = findViewById(R.id.btnAdHocVideoCollect);

		watchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener == null) return;
				// A tap while the ad is not loaded shows a message instead of starting the video.
				if (availability == VideoAvailability.LOADED) listener.onWatchVideo(rewardCoins);
				else listener.onShowMessage(R.string.reward_video_not_available);
			}
		});
		collectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener == null || collectCoins <= 0) return;
				// The amount is read and cleared before the listener runs, so a second tap cannot
				// pay the same reward twice.
				int coins = collectCoins;
				collectCoins = 0;
				listener.onRewardCollected(coins);
			}
		});
		findViewById(R.id.btnAdHocVideoClose).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				close();
			}
		});
		updateViews();
	}

	/**
	 * Videos need a connection, so none is offered while the device is offline.
	 */
	public static boolean isVideoAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Having no connectivity service counts as being offline.
		if (manager == null) return false;
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	public void setSale(boolean onSale) {
		// Redraws at once, since the amount appears in the message text.
		rewardCoins = onSale ? 300 : 200;
		updateViews();
	}

	public void show(RewardVideoListener listener) {
		this.listener = listener;
		updateViews();
		setVisibility(VISIBLE);
	}

	public void close() {
		setVisibility(GONE);
		// The panel hides before the listener hears, and the listener stays set for a later show.
		if (listener != null) listener.onDismissed();
	}

	public void setCollectRewardButton(int coins) {
		collectCoins = coins;
		// The string's XX placeholder is replaced by the coin count; a count of zero hides the
		// collect button again.
		collectButton.setText(getResources().getString(R.string.adhoc_video_collect_shop).replace("XX", String.valueOf(coins)));
		updateViews();
	}

	/**
	 * LOADING, LOADED, FAILED and OPENED follow the ad; WATCHED and COLLECTED follow the reward, so
	 * a reload after the video closes keeps the collect button until the coins are collected.
	 */
	public void setVideoAvailability(VideoAvailability availability) {
		// COLLECTED clears the pending coins and hides the panel, but unlike close it does not
		// call onDismissed.
		if (availability == VideoAvailability.COLLECTED) {
			collectCoins = 0;
			setVisibility(GONE);
		}
		else if (availability != VideoAvailability.WATCHED) this.availability = availability;
		updateViews();
	}

	private void updateViews() {
		boolean watched = collectCoins > 0;
		int msgId;
		// Pending coins take precedence over the ad state, and OPENED falls through to the loading
		// message.
		if (watched) msgId = R.string.adhoc_video_watched_shop;
		else if (availability == VideoAvailability.LOADED) msgId = R.string.adhoc_video_watch_shop;
		else if (availability == VideoAvailability.FAILED) msgId = R.string.reward_video_not_available;
		else msgId = R.string.adhoc_video_loading_shop;
		// XX in every message becomes the offered reward, not the pending coins.
		messageText.setText(getResources().getString(msgId).replace("XX", String.valueOf(rewardCoins)));
		watchButton.setAlpha(availability == VideoAvailability.LOADED ? 1f : 0.4f);
		watchButton.setVisibility(watched ? GONE : VISIBLE);
		collectButton.setVisibility(watched ? VISIBLE : GONE);
	}
}
