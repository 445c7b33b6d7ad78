/*
 * Middle step of the alternate-thumbnail chain: after the first alternate image loads, it loads a
 * randomly picked sub-item's image into the second alternate view and hands off to
 * FlipIntervalCallback.
 */
package app.puzzle.list;

import java.util.Random;

import app.progress.PuzzleItem;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

class NextThumbnailCallback implements ResultCallback {

    final ThumbnailLoadCallback thumbnailCallback;

    NextThumbnailCallback(ThumbnailLoadCallback thumbnailCallback) {
        this.thumbnailCallback = thumbnailCallback;
    }

    @Override
    public void onResult(Object result) {
        // The bound is size minus one, so the pick covers every sub-item but the last, which
        // already went into thumbnailAlt1; with 4 sub-items nextInt(3) yields 0 to 2.
        // ThumbnailLoadCallback starts this chain only with more than one sub-item, so the bound
        // is at least 1.
        int index = new Random().nextInt(thumbnailCallback.item.getSubItems().size() - 1);
        PuzzleItem alternateItem = thumbnailCallback.item.getSubItems().get(index);
        String alternateImageUrl = alternateItem.getImageUrl(thumbnailCallback.itemView.context, false, false);
        thumbnailCallback.itemView.loadThumbnail(
            thumbnailCallback.itemView.thumbnailAlt2,
            alternateImageUrl,
            false,
            false,
            alternateItem.isFlippable(),
            false,
            thumbnailCallback.animate,
            thumbnailCallback.listener,
            new FlipIntervalCallback(this));
    }
}
