/*
 * Shows the completed puzzles between two timestamps in a centred dialog, and the row layout
 * follows the narrow mode reported by the base dialog. The constructor registers the dialog as the
 * narrow-mode listener and binds its views. showHistory then builds a new adapter and layout
 * manager, and onNarrowModeChanged reuses that same pair when it switches the row layout. The
 * narrowMode flag is shared state, so an adapter built after a mode change starts in the right
 * layout. Every way of closing the dialog clears Glide's memory cache.
 */
package dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import com.bumptech.glide.Glide;
import app.progress.CompletionRecord;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import ui.history.PuzzleHistoryAdapter;

public class CompletionHistoryDialog extends BaseDialog implements BaseDialog.NarrowModeListener {

    private RecyclerView historyList;
    private PuzzleHistoryAdapter historyAdapter;
    private LabelView titleLabel;
    private LabelView startDateLabel;
    private LabelView endDateLabel;

    private LinearLayoutManager layoutManager;
    private CompositeButton closeButton;
    private boolean narrowMode;

    public CompletionHistoryDialog(Context context) {
        super(context, R.layout.dialog_puzzle_completion_history,
                250, true, true, false, true);
        super.setNarrowModeListener(this);
        this.setupViews();
    }

    private void setupViews() {

        // getDimension returns the resource size in pixels as a float, and the cast drops any
        // fraction.
        int panelWidth = (int) getContext().getResources().getDimension(R.dimen.puzzle_history_dialog_list_width_dp);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = panelWidth;

        getWindow().setAttributes(lp);

        this.titleLabel = findViewById(R.id.lblDialogTitle);
        this.startDateLabel = findViewById(R.id.lblStartDate);
        this.endDateLabel = findViewById(R.id.lblEndDate);
        this.historyList = findViewById(R.id.puzzleHistoryList);
        this.closeButton = findViewById(R.id.btnClose);
        // The close button goes through dismiss, so it also clears Glide's memory cache.
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onCloseClicked();
            }
        });
    }

    @Override
    public void onNarrowModeChanged(boolean value) {
        narrowMode = value;
        // The list does nothing until showHistory has created an adapter, which then starts in
        // the remembered mode.
        if (historyAdapter != null && historyList != null) {
            if (value) {
                // The layout manager and adapter are detached before the row layout changes and
                // then attached again, so the list drops its current rows and inflates new ones
                // with the chosen layout.
                historyList.setLayoutManager(null);
                historyList.setAdapter(null);

                historyAdapter.setLayoutResId(R.layout.puzzle_completion_history_item_narrow_layout);

                historyList.setLayoutManager(layoutManager);
                historyList.setAdapter(historyAdapter);
            } else {
                historyList.setLayoutManager(null);
                historyList.setAdapter(null);

                historyAdapter.setLayoutResId(R.layout.puzzle_completion_history_item_layout);

                historyList.setLayoutManager(layoutManager);
                historyList.setAdapter(historyAdapter);
            }

        }
    }

    @Override
    public void cancel() {
        super.dismiss();
        // cancel and dismiss both close through super.dismiss, then clear Glide's memory cache.
        Glide.get(getContext()).clearMemory();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        Glide.get(getContext()).clearMemory();
    }

    /**
     * Clears the old adapter's items and drops the adapter. Until showHistory runs again, a
     * narrow-mode change only updates the flag.
     */
    public void releaseAdapter() {
        if (this.historyAdapter != null) {
            this.historyAdapter.clearItems();
            this.historyAdapter = null;
        }
    }


    public void showHistory(List<CompletionRecord> items, long startDate, long endDate) {
        // The previous adapter is released first, so a second call does not keep the earlier
        // list's items.
        releaseAdapter();
        this.startDateLabel.setText(formatDate(startDate));
        this.endDateLabel.setText(formatDate(endDate));

        this.historyAdapter = new PuzzleHistoryAdapter(items, getContext());
        // The adapter keeps its default row layout unless narrow mode was already reported before
        // this call.
        if (narrowMode) {
            this.historyAdapter.setLayoutResId(R.layout.puzzle_completion_history_item_narrow_layout);
        }
        // Each call creates a new vertical, non-reversed layout manager, and onNarrowModeChanged
        // reattaches this one.
        this.layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // Tells the list that its own size does not depend on its contents, so content updates
        // skip a full relayout.
        this.historyList.setHasFixedSize(true);
        this.historyList.setLayoutManager(layoutManager);
        this.historyList.setAdapter(historyAdapter);
    }



    private void onCloseClicked() {
        dismiss();
    }

    private String formatDate(long ts) {
        // The pattern gives the day of the month, the short month name and 24-hour time in the
        // device locale, with no year. A new formatter is built on each call.
        SimpleDateFormat format = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
        return format.format(ts);
    }

}
