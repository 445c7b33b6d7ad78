/*
 * Shows one section as a vertical grid of puzzle cells and reports scrolling to a shared listener.
 * bindSection filters items for one section id and adds a spacing decoration on the first bind
 * only. It then installs a new grid layout manager and item adapter, sized from the array the
 * section adapter computed. When scrolling stops, handleScrollState tells the listener whether the
 * grid's first item is fully visible.
 */
package app.puzzle.list;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;

import app.progress.PuzzleItem;
import app.progress.PuzzleSection;

@SuppressWarnings({"FieldCanBeLocal", "RedundantSuppression"})
public class PuzzleSectionViewHolder extends RecyclerView.ViewHolder {

	public interface StartPositionListener {
		void setAtStart(boolean value);
	}

	private PuzzleItemAdapter adapter;
	private RecyclerView recyclerView;
	private GridLayoutManager layoutManager;
	private RecyclerView.ItemDecoration decoration = null;
	private StartPositionListener scrollListener;
	private boolean loading = false;

	// The scroll listener is added once per holder, here in the constructor, and stays through
	// every later bind.
	public PuzzleSectionViewHolder(@NonNull View itemView, StartPositionListener listener) {
		super(itemView);

		if (recyclerView == null) {
			recyclerView = itemView.findViewById(R.id.puzzleSection);
			scrollListener = listener;
			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
					super.onScrollStateChanged(recyclerView, newState);
					handleScrollState(recyclerView, newState);
				}
			});
		}
	}

	// Reacts only when scrolling settles. Before the first bind layoutManager is null and nothing
	// is reported. A first completely visible position of 0 means the grid is at its start.
	private void handleScrollState(@NonNull RecyclerView recyclerView, int newState) {
		if (newState == RecyclerView.SCROLL_STATE_IDLE) {
			if (layoutManager != null && scrollListener != null) {
				int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
				if (pos == 0) {
					scrollListener.setAtStart(true);
				} else {
					scrollListener.setAtStart(false);
				}
			}
		}
	}

	// spacing holds columns, cell width, cell height and padding, in that order.
	public void bindSection(Context context, PuzzleSection section, int[] spacing, PuzzleListListener listener) {
		List<PuzzleItem> sectionItems = new ArrayList<>();

		// Items whose image source is cameraCrop or galleryCrop are left out for this id. Other
		// sections bind their own item list directly, not a copy.
		if (section.getUuid().equalsIgnoreCase("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B")) {
			for (PuzzleItem item : section.getItems()) {
				String imageSource = item.getImageSource();
				if (!imageSource.equalsIgnoreCase("cameraCrop") && !imageSource.equalsIgnoreCase("galleryCrop")) {
					sectionItems.add(item);
				}
			}
		} else {
			sectionItems = section.getItems();
		}

		// the decoration is added once and keeps the spacing of the first bind
		if (decoration == null) {
			decoration = new RecyclerView.ItemDecoration() {
				@Override
				public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
					// Each cell gets the padding on its left and right and twice that below.
					outRect.bottom = spacing[3] * 2;
					outRect.left = spacing[3];
					outRect.right = spacing[3];
				}
			};
			recyclerView.addItemDecoration(decoration);
		}

		int numberOfColumns = spacing[0];
		int cellWidth = spacing[1];
		int cellHeight = spacing[2];

		// A new grid manager on each bind applies this section's column count.
		layoutManager = new GridLayoutManager(context, numberOfColumns, RecyclerView.VERTICAL, false);

		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);

		adapter = new PuzzleItemAdapter(sectionItems, cellWidth, cellHeight, false, context, listener);
		recyclerView.setAdapter(adapter);
	}

	public void clearLoading() {
		loading = false;
	}
}
