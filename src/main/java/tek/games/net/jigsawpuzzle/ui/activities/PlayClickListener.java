package tek.games.net.jigsawpuzzle.ui.activities;

import android.view.View;

/**
 * Implementation of the View.OnClickListener for responding to "Play" button clicks in the state
 * after a puzzle item is ready to be played
 */
class PlayClickListener implements View.OnClickListener {

    /**
     * Holds the task so the click can reach both its activity and its puzzle item.
     */
    final PuzzleReadyTask task;

    PlayClickListener(PuzzleReadyTask _task) {
        task = _task;
    }

    @Override
    public void onClick(View view) {
        // Reopens the same puzzle dialog shown when the ready state began.
        task.activity.showPuzzleDialog(task.item);
    }
}
