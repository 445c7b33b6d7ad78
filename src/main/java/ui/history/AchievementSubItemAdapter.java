/*
 * Feeds a `RecyclerView` with challenge steps from `PuzzleRepository.getSubItems`, one row per
 * step. Each row is inflated from one layout and bound with the step's title, detail and a done or
 * open icon chosen by `isCompleted`.
 */
package ui.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * Lists the steps of one challenge, each with a done / to-do mark.
 */
public class AchievementSubItemAdapter extends RecyclerView.Adapter<AchievementSubItemAdapter.SubItemViewHolder> {

    /**
     * The adapter keeps its own list, so later changes to the caller's list do not affect the rows
     * until `setItems` is called again.
     */
    private final List<AchievementSubItem> items = new ArrayList<>();
    private final Context context;

    public AchievementSubItemAdapter(List<AchievementSubItem> items, Context context) {
        this.context = context;
        setItems(items);
    }

    /**
     * Replaces the items; the caller triggers the redraw.
     */
    public void setItems(List<AchievementSubItem> items) {
        // A null list leaves the adapter empty instead of failing. No notify call is made here, so
        // the caller must trigger the redraw.
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    @Override
    public SubItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // `parent` is passed with attachToRoot false so the row gets the parent's layout params
        // while the `RecyclerView` stays in charge of attaching it.
        return new SubItemViewHolder(LayoutInflater.from(context).inflate(R.layout.achievement_sub_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(SubItemViewHolder holder, int position) {
        AchievementSubItem item = items.get(position);
        holder.titleLabel.setText(item.getTitle());
        holder.detailLabel.setText(item.getDetail());
        holder.stateImage.setImageResource(item.isCompleted() ? R.drawable.ic_sub_item_done_achievements : R.drawable.ic_sub_item_open_achievements);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class SubItemViewHolder extends RecyclerView.ViewHolder {
        final ImageView stateImage;
        final LabelView titleLabel;
        final LabelView detailLabel;

        SubItemViewHolder(View itemView) {
            super(itemView);
            stateImage = itemView.findViewById(R.id.imgSubItemState);
            titleLabel = itemView.findViewById(R.id.lblSubItemTitle);
            detailLabel = itemView.findViewById(R.id.lblSubItemDetail);
        }
    }
}
