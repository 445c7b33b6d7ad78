/*
 * Builds a fixed-size PuzzleListItemView tile per puzzle and binds it through
 * PuzzleItemViewHolder. Clicks go to the PuzzleListListener: a tap on a tile opens the puzzle,
 * while both a long press and the tile's own click callback go to onPuzzleLongClick. The items
 * list is used as given, not copied, so changes made to it by its owner appear after the usual
 * adapter notification.
 */
package app.puzzle.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import tek.games.net.jigsawpuzzle.R;

import app.progress.PuzzleItem;

/**
 * Puzzle tiles of one section, for a horizontal row of the list (horizontalRow true: tiles get
 * margins and flip through alternate thumbnails) or for a section grid (the grid adds its own
 * spacing).
 */
public class PuzzleItemAdapter extends RecyclerView.Adapter<PuzzleItemViewHolder> {

	private final List<PuzzleItem> items;
	private final int cellWidth;
	private final int cellHeight;
	private final boolean horizontalRow;
	private final Context context;
	private final PuzzleListListener listener;

	public PuzzleItemAdapter(List<PuzzleItem> items, int cellWidth, int cellHeight, boolean horizontalRow,
	                         Context context, PuzzleListListener listener) {
		this.items = items;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.horizontalRow = horizontalRow;
		this.context = context;
		this.listener = listener;
	}

	@NonNull
	@Override
	public PuzzleItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		PuzzleListItemView view = new PuzzleListItemView(context, cellWidth, cellHeight, horizontalRow);
		RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(cellWidth, cellHeight);
		if (horizontalRow) {
			// Only row tiles get the margin, on all four sides, around the cellWidth by cellHeight
			// size.
			int margin = (int) context.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp);
			params.setMargins(margin, margin, margin, margin);
		}
		view.setLayoutParams(params);
		return new PuzzleItemViewHolder(view, horizontalRow);
	}

	@Override
	public void onBindViewHolder(@NonNull PuzzleItemViewHolder holder, int position) {
		final PuzzleItem item = items.get(position);
		// The holder's bind also wires the tile's internal callbacks; the image-URL and load-state
		// callbacks are ignored here.
		holder.bind(item, new PuzzleListItemView.ItemListener() {
			// only the tile's delete button reports a click
			@Override
			public void onItemClick(PuzzleItem clickedItem) {
				if (listener != null) {
					// The tile's click is sent to onPuzzleLongClick, the same handler a long press
					// uses.
					listener.onPuzzleLongClick(clickedItem);
				}
			}

			@Override
			public void onImageUrl(String imageUrl) {
			}

			@Override
			public void onLoadState(boolean loadFailed, boolean checkProgress, int dominantColor) {
			}
		});
		// Listeners are set again on every bind so each one captures the item now at this
		// position.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onPuzzleClick(item);
				}
			}
		});
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (listener != null) {
					listener.onPuzzleLongClick(item);
				}
				// Returns true so the long press is consumed and no ordinary click follows it.
				return true;
			}
		});
	}

	@Override
	public void onViewRecycled(@NonNull PuzzleItemViewHolder holder) {
		super.onViewRecycled(holder);
		// Clears the holder's item and the tile so a reused view starts empty.
		holder.recycle();
	}

	@Override
	public int getItemCount() {
		// A null list shows as an empty row.
		return items != null ? items.size() : 0;
	}
}
