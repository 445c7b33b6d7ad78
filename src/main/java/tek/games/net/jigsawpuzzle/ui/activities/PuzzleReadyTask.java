/*
 * Switches the crop screen to its ready-to-play state once a built puzzle is stored. It retitles
 * the header, hides the price and pre-purchase buttons, and fades in the post-purchase buttons
 * with a Play handler. It then opens the puzzle dialog, changing the activity's package-private
 * fields directly.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.view.View;
import android.view.animation.AlphaAnimation;

import tek.games.net.jigsawpuzzle.R;

import app.progress.PuzzleItem;

/**
 * Simple runnable task to transition the UI to a puzzle ready for play state
 */
class PuzzleReadyTask implements Runnable {

    final CropImageActivity activity;
    final PuzzleItem item;

    @Override
    public void run() {
        activity.setHeaderTitle(R.string.ready_to_play);
        activity.setHeaderIcon(R.drawable.ic_check_white_48dp);
        activity.categoryPriceHolder.setVisibility(View.GONE);
        activity.prePurchaseButtonHolder.setVisibility(View.GONE);
        activity.playNowButton.setOnClickListener(null);
        // Play reopens the same dialog through PlayClickListener, which reads this task's activity
        // and item.
        activity.playNowButton.setOnClickListener(new PlayClickListener(this));

        AlphaAnimation animFadeIn = new AlphaAnimation(0.0f, 1.0f);
        animFadeIn.setDuration(400);
        activity.postPurchaseButtonHolder.startAnimation(animFadeIn);
        activity.postPurchaseButtonHolder.setVisibility(View.VISIBLE);

        activity.showPuzzleDialog(item);
    }

    PuzzleReadyTask(CropImageActivity _activity, PuzzleItem _item) {
        activity = _activity;
        item = _item;
    }
}
