/*
 * Offers two sort buttons. A tap saves the choice as a setting and passes the same order to the
 * listener, which is left to dismiss the dialog.
 */
package dialogs;

import android.content.Context;
import android.view.View;

import app.core.SettingManager;
import app.puzzle.list.SortOrder;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;

/**
 * Lets the player choose how the puzzle list is ordered. The choice is kept in the setting
 * sortItemsByCompletedLast, which the list reads when it is built.
 */
public class PuzzlePackDialog extends BaseDialog {

    public interface Listener {
        void onSortSelected(SortOrder sortOrder);
    }

    private final Listener listener;

    public PuzzlePackDialog(Context context, Listener listener) {
        super(context, R.layout.dialog_puzzle_pack, 250, true, true, false, true);
        this.listener = listener;
        bindSortButton(R.id.btnSortDefault, SortOrder.DEFAULT);
        bindSortButton(R.id.btnSortCompletedLast, SortOrder.DEFAULT_COMPLETED_LAST);
    }

    /**
     * findViewById runs in the constructor after BaseDialog has set the content view, so both
     * buttons exist by then.
     */
    private void bindSortButton(int buttonId, final SortOrder sortOrder) {
        CompositeButton button = findViewById(buttonId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent(50, "button_click");
                // Stored as the string "true" for completed-last and "false" for the default
                // order, not as a boolean.
                SettingManager.getInstance(getContext()).putString("sortItemsByCompletedLast",
                        String.valueOf(sortOrder == SortOrder.DEFAULT_COMPLETED_LAST));
                if (listener != null) {
                    listener.onSortSelected(sortOrder);
                }
            }
        });
    }
}
