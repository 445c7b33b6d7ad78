/*
 * Holds one section row: a title bar, an optional see-all or history link, and a horizontal list
 * of puzzle cells. bindSection fills in the title and icon and picks the link from the item count
 * and the section id. It then builds a fresh item adapter wrapped in fade-in and scale-in
 * animation adapters. refreshItems and getItemViewHolder reach into the cells of the horizontal
 * list that are on screen. The animated flag is set when a cell animation starts, and reset clears
 * it when the adapter recycles the row.
 */
package app.puzzle.list;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.security.SecureRandom;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

import app.core.AppUtils;
import app.progress.PuzzleSection;

@SuppressWarnings({"FieldCanBeLocal", "RedundantSuppression"})
public class PuzzleRowViewHolder extends RecyclerView.ViewHolder {

	private PuzzleItemAdapter itemAdapter;
	private LinearLayout titleRow;
	private ImageView titleIcon;
	private LabelView titleLabel;
	private LinearLayout seeAllRow;
	private LabelView seeAllLabel;
	private RecyclerView horizontalList;
	private LinearLayoutManager layoutManager;
	private LinearLayout sortPanel;
	private boolean animated = false;

	// Looks up the row's views once and gives the inner list a horizontal layout manager with
	// prefetch. Fixed size lets the inner list skip measuring itself again when its contents
	// change.
	public PuzzleRowViewHolder(@NonNull View itemView, PuzzleListAdapter adapter) {
		super(itemView);
		titleRow = itemView.findViewById(R.id.pnlRowTitle);
		titleIcon = itemView.findViewById(R.id.imgRowTitle);
		titleLabel = itemView.findViewById(R.id.txtRowTitle);
		seeAllRow = itemView.findViewById(R.id.pnlRowSeeAll);
		seeAllLabel = itemView.findViewById(R.id.txtRowSeeAll);
		sortPanel = itemView.findViewById(R.id.pnlSortSectionItems);
		horizontalList = itemView.findViewById(R.id.lstHorizontalRow);
		layoutManager = new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false);
		layoutManager.setItemPrefetchEnabled(true);

		horizontalList.setLayoutManager(layoutManager);
		horizontalList.setHasFixedSize(true);
		animated = false;
	}

	// Tries to start one cell animation among the visible cells. Each pass picks a random visible
	// position, which may repeat an earlier pick, and the loop stops at the first cell whose
	// tryAnimate returns true. With cells 4 to 6 on screen, up to three random draws from 4..6 are
	// made.
	public void refreshItems(int rowPosition) {
		try {
			if (layoutManager != null && horizontalList != null) {
				int first = layoutManager.findFirstVisibleItemPosition();
				int last = layoutManager.findLastVisibleItemPosition();

				for (int i = first; i <= last; i++) {
					SecureRandom rand = new SecureRandom();
					int index = rand.nextInt((last - first) + 1) + first;
					RecyclerView.ViewHolder holder = horizontalList.findViewHolderForAdapterPosition(index);
					if (holder instanceof PuzzleItemViewHolder) {
						if (((PuzzleItemViewHolder) holder).tryAnimate(rowPosition, index)) {
							animated = true;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	// Returns the cell holder only when itemIndex lies inside the visible range and is bound to a
	// cell holder. Otherwise, or on an exception, it returns null.
	public PuzzleItemViewHolder getItemViewHolder(int itemIndex) {
		try {
			if (layoutManager != null && horizontalList != null) {
				if (itemIndex > -1 && (layoutManager.findFirstVisibleItemPosition() <= itemIndex && layoutManager.findLastVisibleItemPosition() >= itemIndex)) {
					RecyclerView.ViewHolder holder = horizontalList.findViewHolderForAdapterPosition(itemIndex);
					if (holder instanceof PuzzleItemViewHolder) {
						return (PuzzleItemViewHolder) holder;
					}
				}
			}

		} catch (Exception e) {
			AppUtils.logException(e);
		}
		return null;
	}

	// maxCols is the column count the row is sized for. It decides whether a link is needed and
	// how many cells to prefetch.
	public void bindSection(Context context, PuzzleSection section, int cellWidth, int cellHeight, int maxCols, PuzzleListListener listener) {
		// When getBadgeResId finds a resource for the title, that string is shown; otherwise the
		// title text itself is used.
		int titleTextId = AppUtils.getBadgeResId(context, section.getTitle());
		if (titleTextId > 0) {
			titleLabel.setText(titleTextId);
		} else {
			titleLabel.setText(section.getTitle());
		}

		int sectionIconId = AppUtils.getDrawableResourceId(context, section.getIconName());
		if (sectionIconId > 0) {
			titleIcon.setImageResource(sectionIconId);
			titleIcon.setVisibility(View.VISIBLE);
		} else {
			titleIcon.setVisibility(View.GONE);
		}

		if (section.isTitleVisible()) {
			titleRow.setVisibility(View.VISIBLE);
		} else {
			titleRow.setVisibility(View.GONE);
		}

		int numberOfItems = section.getItems().size();
		String sectionId = section.getUuid();

		// The sort panel is hidden on every bind.
		sortPanel.setVisibility(View.GONE);

		// setup see all/history
		if (numberOfItems == 0 || numberOfItems <= maxCols + 1) {
			if (numberOfItems > 0 && sectionId.equalsIgnoreCase("E777052E-BE76-49E8-B994-5A06544D138B")) {
				seeAllLabel.setText(R.string.puzzle_history);
				seeAllRow.setVisibility(View.VISIBLE);
				seeAllRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onSeeAll(section, listener);
					}
				});
			} else {
				seeAllRow.setVisibility(View.GONE);
			}

		} else {
			// For longer sections, one id never shows a link and the history id shows its history
			// link. Another id hides the link at two items or fewer, and all other sections show
			// view all.
			if (numberOfItems > 0 && sectionId.equalsIgnoreCase("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1")) {
				seeAllRow.setVisibility(View.GONE);
			} else if (sectionId.equalsIgnoreCase("E777052E-BE76-49E8-B994-5A06544D138B")) {
				seeAllLabel.setText(R.string.puzzle_history);
				seeAllRow.setVisibility(View.VISIBLE);
				seeAllRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onSeeAll(section, listener);
					}
				});
			} else if (sectionId.equalsIgnoreCase("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B") && numberOfItems <= 2) {
				seeAllRow.setVisibility(View.GONE);
			} else {
				seeAllLabel.setText(R.string.view_all);
				seeAllRow.setVisibility(View.VISIBLE);
				seeAllRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onSeeAll(section, listener);
					}
				});
			}

		}

		// Prefetches one cell beyond the visible columns.
		layoutManager.setInitialPrefetchItemCount(maxCols + 1);

		// A new item adapter is built on each bind, so a recycled row never keeps the previous
		// section's adapter.
		itemAdapter = new PuzzleItemAdapter(section.getItems(), cellWidth, cellHeight, true, context, listener);
		// The item adapter is wrapped first in a 500 ms fade and then in a 300 ms scale starting
		// at 0.96. The list receives the outer scale adapter.
		AnimationAdapter alphaAdapter = new AlphaInAnimationAdapter(itemAdapter);
		alphaAdapter.setDuration(500);
		alphaAdapter.setFirstOnly(false);
		AnimationAdapter scaleAdapter = new ScaleInAnimationAdapter(alphaAdapter,0.96f);
		scaleAdapter.setDuration(300);
		scaleAdapter.setFirstOnly(false);
		horizontalList.setAdapter(scaleAdapter);
	}

	// Link clicks reach the listener as a section click; with a null listener they are ignored.
	private void onSeeAll(PuzzleSection section, PuzzleListListener listener) {
		if (listener != null) {
			listener.onSectionClick(section);
		}
	}

	public void reset() {
		animated = false;
	}
}
