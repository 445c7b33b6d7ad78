/*
 * Wraps one PuzzleListItemView tile, remembering the bound item and its listener so a failed image
 * can be bound again later. autoFlip, fixed at creation, is reapplied on every bind.
 */
package app.puzzle.list;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.progress.PuzzleItem;

/**
 * Holds one PuzzleListItemView tile. The tile's layout is inflated once, when the holder is
 * created.
 */
public class PuzzleItemViewHolder extends RecyclerView.ViewHolder {

	private final PuzzleListItemView itemLayout;
	private final boolean autoFlip;
	private PuzzleItem item;
	private PuzzleListItemView.ItemListener itemListener;

	public PuzzleItemViewHolder(@NonNull PuzzleListItemView itemLayout, boolean autoFlip) {
		super(itemLayout);
		this.itemLayout = itemLayout;
		this.autoFlip = autoFlip;
		// Done in the constructor, so a holder reused for many positions inflates its layout only
		// once.
		itemLayout.inflate();
	}

	public void bind(PuzzleItem item, PuzzleListItemView.ItemListener listener) {
		this.item = item;
		this.itemListener = listener;
		// recycle() turns auto-flip off, so it is set again for every bind
		itemLayout.autoFlipEnabled = autoFlip;
		itemLayout.bind(item, true, true, false, listener);
	}

	public boolean isUnlocked() {
		return item != null && item.isUnlocked(true);
	}

	// A thumbnail whose load failed is bound again with retry on; otherwise the tile starts
	// flipping through its alternate thumbnails when they are ready.
	public boolean tryAnimate(int rowPosition, int index) {
		if (item == null) {
			return false;
		}
		// A loading state of 0 triggers a fresh bind with the last listener, and this call reports
		// false so the caller can try again later.
		if (itemLayout.getPrimaryImageLoadingState() == 0) {
			itemLayout.bind(item, true, true, true, itemListener);
			return false;
		}
		// Returns tryStartFlipping's answer about whether flipping began for this row and index.
		return itemLayout.tryStartFlipping(rowPosition, index);
	}

	public void recycle() {
		itemLayout.recycle();
		item = null;
	}
}
