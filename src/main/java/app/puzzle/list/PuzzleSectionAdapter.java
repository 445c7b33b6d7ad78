/*
 * Feeds sections into a vertical list where each section is shown as a grid of puzzle cells.
 * configure works out orientation, device type, spacing, minimum cell width and available width
 * from resources. onBindViewHolder turns a section's item count into a layout through
 * computeGridLayout and passes it to the holder. updateLayout runs configure again after a size
 * change, and setSections swaps the data list.
 */
package app.puzzle.list;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import tek.games.net.jigsawpuzzle.R;

import app.core.AppUtils;
import app.progress.PuzzleSection;

@SuppressWarnings({"FieldCanBeLocal", "RedundantSuppression"})
public class PuzzleSectionAdapter extends RecyclerView.Adapter<PuzzleSectionViewHolder> {

	private Context context;
	private PuzzleListListener listener;
	private PuzzleSectionViewHolder.StartPositionListener startListener;
	private List<PuzzleSection> sections;
	private boolean isLandscape = false;
	private boolean isTablet = false;
	private int availableWidth = 0;
	private int itemSpacing = 0;
	private int minItemWidth = 0;
	private float aspectRatio = 0f;
	private int padding = 0;

	public PuzzleSectionAdapter(Context context, List<PuzzleSection> sections, int listWidth, PuzzleListListener listener, PuzzleSectionViewHolder.StartPositionListener positionListener) {
		this.sections = sections;
		this.context = context;
		this.listener = listener;
		this.startListener = positionListener;
		configure(context, listWidth);
		setHasStableIds(true);
	}

	// Returns {columns, cellWidth, cellHeight, padding}. Column counts start from fixed values by
	// device and orientation. Tablets drop one column at 12 items or fewer, and phones in
	// landscape use four columns at 8 or fewer. When the count exceeds the items, it falls to the
	// item count but not below the base count, so a one-item section on a phone in portrait still
	// gets two columns.
	private int[] computeGridLayout(int itemCount) {
		int[] result = {0, 0, 0, 0};
		int numberOfCols, numberOfPhoneLandscapeCols = 5, numberOfPhonePortraitCols = 2;
		int numberOfTabletLandscapeCols = 6, numberOfTabletPortraitCols = 4;
		int numberOfBaseCols = 2;

		if (itemCount <= 12) {
			numberOfTabletLandscapeCols = 5;
			numberOfTabletPortraitCols = 3;
		}

		if (itemCount <= 8) {
			numberOfPhoneLandscapeCols = 4;
		}

		if (isLandscape){
			numberOfCols = isTablet ? numberOfTabletLandscapeCols : numberOfPhoneLandscapeCols;
			numberOfBaseCols = isTablet ? 5 : 4;
		} else {
			numberOfCols = isTablet ? numberOfTabletPortraitCols : numberOfPhonePortraitCols;
			numberOfBaseCols = isTablet ? 3 : 2;
		}

		if (numberOfCols > itemCount) {
			numberOfCols = Math.max(itemCount, numberOfBaseCols);
		}

		// Spacing is taken once per column. With 1070 pixels available, spacing 36 and 5 columns,
		// (1070 - 180) / 5 = 178 pixels per cell.
		int itemWidth = Math.round((float)(availableWidth - (itemSpacing * numberOfCols)) / numberOfCols);

		// drop columns until the items are wide enough, but never below two columns
		while (itemWidth < minItemWidth && numberOfCols > 2) {
			numberOfCols--;
			itemWidth = Math.round((float)(availableWidth - (itemSpacing * numberOfCols)) / numberOfCols);
		}

		// Cell height follows the puzzle mask aspect ratio.
		int itemHeight = Math.round(itemWidth * aspectRatio);

		result[0] = numberOfCols;
		result[1] = itemWidth;
		result[2] = itemHeight;
		result[3] = padding;

		return result;
	}

	// Every field is recomputed on each call. Orientation here comes from the device
	// configuration, not from the list's width and height.
	private void configure(Context context, int listWidth) {
		isLandscape = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		isTablet = AppUtils.isTablet(context);
		aspectRatio = context.getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
		padding = AppUtils.dpToPx(context, 2);
		// Spacing is twice the item padding dimension plus the extra 2 dp padding, one share for
		// each side of a cell.
		itemSpacing = (int)((context.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp) + padding) * 2f);
		minItemWidth = AppUtils.dpToPx(context, isTablet ? 140 : 130);
		availableWidth = listWidth;
		// 10 dp is held back from the list width before columns are sized.
		availableWidth = availableWidth - AppUtils.dpToPx(context, 10);
	}

	@Override
	public void onBindViewHolder(@NonNull PuzzleSectionViewHolder holder, final int position) {
		PuzzleSection section = sections.get(position);
		int numberOfItems = section.getItems().size();
		int customItemCount = 2;

		// The count drops by a fixed two, while the holder drops every item whose image source is
		// cameraCrop or galleryCrop. The grid matches the shown items only when exactly two such
		// items exist.
		if (section.getUuid().equalsIgnoreCase("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B")) {
			numberOfItems -= customItemCount; // subtract custom icons from item count
		}

		int[] spacing = computeGridLayout(numberOfItems);

		holder.bindSection(context, section, spacing, listener);
	}

	@NonNull
	@Override
	public PuzzleSectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.puzzle_list_tab_layout, parent, false);
		// Every holder shares the start-position listener, which hears whether a grid is scrolled
		// to its first item.
		return new PuzzleSectionViewHolder(view, startListener);
	}

	@Override
	public void onViewRecycled(@NonNull PuzzleSectionViewHolder holder) {
		super.onViewRecycled(holder);
		// Clears the holder's loading flag before it is reused.
		holder.clearLoading();
	}

	@Override
	public int getItemCount() {
		return sections != null ? sections.size() : 0;
	}

	@Override
	public long getItemId(int position) {
		return sections.get(position).getId();
	}

	public PuzzleSection getSection(int position) {
		return sections.get(position);
	}

	// Only the reference is replaced and no change is announced here, so the caller must notify
	// the adapter for the list to redraw.
	public void setSections(List<PuzzleSection> value) {
		sections = value;
	}

	// Only the stored sizes are refreshed; rows already bound keep their layout until they are
	// bound again.
	public void updateLayout(Context context, int width) {
		configure(context, width);
	}
}
