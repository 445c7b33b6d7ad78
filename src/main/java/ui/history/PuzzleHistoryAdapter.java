/*
 * Feeds a RecyclerView with puzzle completion records, keeping only those with a positive
 * duration, inflating one row per record and binding it through PuzzleHistoryViewHolder, whose
 * unbind() runs when the row is recycled.
 */
package ui.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;
import app.progress.CompletionRecord;

public class PuzzleHistoryAdapter extends RecyclerView.Adapter<PuzzleHistoryViewHolder> {

    private List<CompletionRecord> items = new ArrayList<>();
    private Context context;
    /**
     * Read in onCreateViewHolder, so a value set through setLayoutResId only affects rows inflated
     * afterwards.
     */
    private int layoutResId = R.layout.puzzle_completion_history_item_layout;

    public PuzzleHistoryAdapter(List<CompletionRecord> items, Context context) {
        this.context = context;
        setItems(items);
        // Stable ids come from getItemId, so each shown record needs a distinct id.
        this.setHasStableIds(true);
    }

    /**
     * Empties the list without notifying observers, so the caller has to trigger a refresh.
     */
    public void clearItems() {
        if (items != null && items.size() > 0) {
            items.clear();
        }
    }

    @Override
    public PuzzleHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        return new PuzzleHistoryViewHolder(v,context);
    }

    @Override
    public void onViewRecycled(PuzzleHistoryViewHolder holder) {
        super.onViewRecycled(holder);
        // Drops the thumbnail tap handler and cancels the image load so a reused row shows nothing
        // of its previous record.
        holder.unbind();
    }

    // Only records with a positive duration are shown
    public void setItems(List<CompletionRecord> items) {
        // Replaces the whole list: durations 0, 45, -1 and 120 leave two items, 45 and 120, in
        // their original order; the argument must not be null because the loop iterates it
        // directly.
        this.items.clear();
        for (CompletionRecord c : items) {
            if (c.getDuration() > 0) {
                this.items.add(c);
            }
        }
    }

    @Override
    public int getItemCount() {
        return (items != null ? items.size() : 0);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public void onBindViewHolder(PuzzleHistoryViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    public void setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
    }
}
