/*
 * Runs once the primary thumbnail has loaded. It saves the view's dominant color for the puzzle
 * and, when the pack qualifies, starts the alternate-thumbnail chain that ends with the flipper
 * tagged as ready.
 */
package app.puzzle.list;

import app.core.BillingHelper;
import app.progress.PuzzleItem;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

class ThumbnailLoadCallback implements ResultCallback {

    final PuzzleListItemView itemView;
    final PuzzleItem item;
    final boolean animate;
    final PuzzleListItemView.ItemListener listener;

    ThumbnailLoadCallback(
        final PuzzleListItemView itemView,
        final PuzzleItem item,
        final boolean animate,
        final PuzzleListItemView.ItemListener listener
    ) {
        this.itemView = itemView;
        this.item = item;
        this.animate = animate;
        this.listener = listener;
    }

    /**
     * bindItem reads the color saved here on the next bind of the same puzzle, so palette
     * extraction runs only while no color is cached.
     */
    @Override
    public void onResult(Object result) {
        // cache the color for it
        BillingHelper.getInstance(itemView.context).cacheColor(item.getPuzzleId(), itemView.dominantColor);

        // load the alternate thumbnail if required
        int subItemsCount = item.getSubItems() == null ? 0 : item.getSubItems().size();
        // All four must hold: more than one sub-item (NextThumbnailCallback needs at least two),
        // alternate thumbnails enabled on the item, auto-flip on for the view, and an alternate
        // image view present.
        if (subItemsCount > 1 &&
                item.hasAlternateThumbnails() &&
                itemView.autoFlipEnabled &&
                itemView.thumbnailAlt1 != null) {

            // Takes the last sub-item, for example index 4 of 5; the random pick in
            // NextThumbnailCallback then draws from the rest.
            PuzzleItem alternateItem = item.getSubItems().get(subItemsCount - 1);
            String alternateImageUrl = alternateItem.getImageUrl(itemView.context, false, false);
            itemView.loadThumbnail(
                itemView.thumbnailAlt1,
                alternateImageUrl,
                false,
                false,
                alternateItem.isFlippable(),
                false,
                animate,
                listener,
                new NextThumbnailCallback(this));
        }
    }
}
