/*
 * Feeds a list of CompletionRecord entries to a RecyclerView, one PuzzleHistoryViewHolder per
 * visible row. The adapter keeps the list by reference, along with the cell size and a
 * PuzzleHistoryListener, and hands all three to each holder at bind time. Holders are released
 * through unbind when they are recycled.
 */
package puzzle.history;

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
    private Context context;
    private int itemWidth = 0;
    private int itemHeight = 0;
    private PuzzleHistoryListener listener;
    private List<CompletionRecord> puzzles = new ArrayList<>();

    public PuzzleHistoryAdapter(List<CompletionRecord> puzzles, int width, int height, Context context, PuzzleHistoryListener listener) {
        this.context = context;
        this.itemWidth = width;
        this.itemHeight = height;
        this.listener = listener;
        this.puzzles = puzzles;
        
        // Row ids come from getItemId, so each record's id should be unique in the list.
        // RecyclerView rejects toggling stable ids once observers are registered, and calling it
        // in the constructor comes before any can be.
        setHasStableIds(true);
    }

    @Override
    public PuzzleHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent drops the root's layout_ attributes; the holder then sets
        // its panel sizes from the cell size.
        View itemView = LayoutInflater.from(context).inflate(R.layout.puzzle_history_item_layout, null);
        return new PuzzleHistoryViewHolder(itemView, context, itemWidth, itemHeight);
    }

    @Override
    public void onViewRecycled(PuzzleHistoryViewHolder holder) {
        super.onViewRecycled(holder);
        holder.unbind();
    }

    /**
     * The list is kept by reference and every row is rebound; a null list just shows zero rows.
     */
    public void updatePuzzles(List<CompletionRecord> puzzles) {
        this.puzzles = puzzles;
        notifyDataSetChanged();
    }

    /**
     * Nothing is notified here: panel sizes change only for holders created afterwards, and the
     * thumbnail request size changes on the next bind.
     */
    public void setItemSize(int width, int height) {
        this.itemWidth = width;
        this.itemHeight = height;
    }

    @Override
    public int getItemCount() {
        if (puzzles != null) {
            return puzzles.size();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return puzzles.get(position).getId();
    }

    @Override
    public void onBindViewHolder(final PuzzleHistoryViewHolder holder, final int position) {
        holder.bind(puzzles.get(position), itemWidth, itemHeight, listener);
    }

    /**
     * Unlike updatePuzzles, this skips notification, so the caller must notify the adapter itself.
     */
    public void setPuzzles(List<CompletionRecord> puzzles) {
        this.puzzles = puzzles;
    }
}
