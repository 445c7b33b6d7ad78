/*
 * Supplies one row per puzzle section to a vertical RecyclerView and sizes each row's cells from
 * the list's measured width and height. configure reads resource-based sizes on its first call,
 * and it refreshes the list dimensions, the orientation flag and the row height on every call.
 * onBindViewHolder adjusts the section's column count for device type and orientation. It asks
 * computeRowSize for a cell width and height and passes them to the row holder. applySort reorders
 * items inside the shared section objects, either restoring default order or moving completed
 * items last.
 */
package app.puzzle.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.perf.metrics.Trace;

import java.util.Date;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;

import app.perf.PerfMonitor;
import app.core.AppUtils;
import app.progress.PuzzleItem;
import app.progress.PuzzleSection;

@SuppressWarnings({"FieldCanBeLocal", "RedundantSuppression"})
public class PuzzleListAdapter extends RecyclerView.Adapter<PuzzleRowViewHolder> {

	private Context context;
	private PuzzleListListener listener;
	private List<PuzzleSection> sections;
	private int width = 0;
	private int height = 0;
	private int itemPadding = 0;
	private int minItemWidth = 0;
	private float aspectRatio = 0f;
	private int titleBarHeight = 0;
	private int rowHeight = 0;
	private boolean isTablet = false;
	private boolean isLandscape = false;

	public PuzzleListAdapter(List<PuzzleSection> data, SortOrder initialSortOrder,
	                         int listWidth, int listHeight,
	                         Context context, PuzzleListListener listener) {
		// The list is kept by reference, so sorting changes the same section objects the caller
		// holds.
		this.sections = data;
		this.context = context;
		this.listener = listener;
		configure(context, listWidth, listHeight);
		// Any order other than DEFAULT is applied once here; with DEFAULT the sections stay in the
		// order they were passed in.
		if (initialSortOrder != SortOrder.DEFAULT) {
			applySort(initialSortOrder);
		}
		// Stable ids come from each section's getId, so those ids must differ between sections.
		setHasStableIds(true);
	}

	// Returns {cellWidth, cellHeight}. It retries with one column fewer when cells are no wider
	// than minItemWidth, or with one more when cells are taller than rowHeight. Each retry raises
	// iteration, so at most seven calls run before a result is returned as it stands. Only the
	// size comes back, and the caller keeps its own column count.
	private int[] computeRowSize(int maxCols, int iteration) {
		int[] result = {0, 0};
		maxCols = maxCols == 0 ? 1 : maxCols;

		// Padding sits on both sides of every cell. For width 1080, itemPadding 32 and 3 columns:
		// 1080 - 32*4 = 952, and 952 / 3 rounds to 317 pixels per cell.
		int spaceAvailable = width - itemPadding * (maxCols + 1);
		result[0] = Math.round((float) spaceAvailable / maxCols);
		result[1] = Math.round(result[0] * aspectRatio);


		if (result[0] <= minItemWidth && maxCols > 1 && iteration <= 5) {
			return computeRowSize(maxCols - 1, iteration + 1);
		} else {
			if (result[1] > rowHeight && iteration <= 5) {
				return computeRowSize(maxCols + 1, iteration + 1);
			} else {
				return result;
			}
		}

	}

	// Fields still at zero are read from resources once. width, height, isLandscape and rowHeight
	// are replaced on every call. isTablet is set in the titleBarHeight block, so minItemWidth
	// relies on that block having run first.
	private void configure(Context context, int listWidth, int listHeight) {
		if (itemPadding == 0) {
			itemPadding = (int)(context.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp)) * 2;
		}

		if (aspectRatio == 0f) {
			aspectRatio = context.getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
		}

		if (titleBarHeight == 0) {
			isTablet = AppUtils.isTablet(context);
			titleBarHeight = (int) context.getResources().getDimension(isTablet ? R.dimen.title_bar_custom_button_height_dp_tablet : R.dimen.title_bar_custom_button_height_dp_phone);
		}

		if (minItemWidth == 0) {
			minItemWidth = AppUtils.dpToPx(context, isTablet ? 125 : 115);
		}

		isLandscape = (listWidth < listHeight);

		width = listWidth;
		height = listHeight;
		// Rows may use 65% of the height below the title bar. Height 1920 with a 144-pixel bar
		// gives (1920 - 144) * 0.65 = 1154.
		rowHeight = (int)((height - titleBarHeight) * 0.65);
	}

	// Each item's completed flag is cleared and then recomputed from isSolved() before
	// completed items are moved last. An exception is logged and can leave later sections
	// unsorted.
	private void sortItems() {
		try {
			long startTime = new Date().getTime();
			for (PuzzleSection s : sections) {
				for (PuzzleItem p : s.getItems()) {
					p.setCompleted(false);
					if (p.isSolved()) {
						p.setCompleted(true);
					}
				}
				s.sortCompletedLast();
			}
			long duration = (new Date().getTime() - startTime);
			AppUtils.logDebug("PuzzleListVerticalAdapter", "sortDuration: " + duration);
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	// Restores each section's default order; every sort order except DEFAULT_COMPLETED_LAST ends
	// up here.
	private void refreshSections() {
		for (PuzzleSection s : sections) {
			s.sortDefault();
		}
	}

	@Override
	public void onBindViewHolder(@NonNull PuzzleRowViewHolder holder, final int position) {
		PuzzleSection section = sections.get(position);
		int cols = section.getColumnCount();

		// Tablets in portrait get one extra column, and phones in landscape get one fewer than the
		// section's count. computeRowSize treats a result of zero as one column.
		if (isTablet) {
			cols = isLandscape ? cols : cols + 1;
		} else {
			cols = isLandscape ? cols - 1 : cols;
		}

		int[] rowSize = computeRowSize(cols, 0);
		int cellWidth = rowSize[0];
		int cellHeight = rowSize[1];

		holder.bindSection(context, section, cellWidth, cellHeight, cols, listener);
	}

	@NonNull
	@Override
	public PuzzleRowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.puzzle_list_row_layout, parent, false);
		return new PuzzleRowViewHolder(view, this);
	}

	@Override
	public void onViewRecycled(@NonNull PuzzleRowViewHolder viewHolder) {
		super.onViewRecycled(viewHolder);
		// Clears the row's animated flag so a reused holder starts fresh.
		viewHolder.reset();
	}

	// Runs only while isLandscape is set. It passes the stored height and width into configure
	// swapped, which exchanges the dimensions, flips isLandscape unless they are equal and
	// recomputes rowHeight.
	public void applyLandscapeLayout(Context context) {
		if (!isLandscape) return;
		configure(context, height, width);
	}

	// Mirror of applyLandscapeLayout that runs only while isLandscape is clear.
	public void applyPortraitLayout(Context context) {
		if (isLandscape) return;
		configure(context, height, width);
	}

	@Override
	public int getItemCount() {
		return sections != null ? sections.size() : 0;
	}

	@Override
	public long getItemId(int position) {
		// Needs a non-null list and a position inside it.
		return sections.get(position).getId();
	}

	// Exceptions from the sort, including trace creation, are logged and not thrown. Orders other
	// than DEFAULT_COMPLETED_LAST fall through to refreshSections.
	public void applySort(SortOrder sortOrder) {
		try {
			switch (sortOrder) {
				case DEFAULT_COMPLETED_LAST:
					Trace sortCompletedLast = PerfMonitor.getInstance().newTrace("ListSortCompletedLast");
					sortCompletedLast.start();
					sortItems();
					sortCompletedLast.stop();
					break;
				case DEFAULT:
				default:
					refreshSections();
					break;
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}
}
