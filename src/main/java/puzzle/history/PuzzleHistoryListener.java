/*
 * Callbacks a history row fires when its thumbnail or buttons are tapped, each given the row's
 * record.
 */
package puzzle.history;

import app.progress.CompletionRecord;

public interface PuzzleHistoryListener {
    void onOpenPuzzle(CompletionRecord puzzle);
    void onSavePuzzle(CompletionRecord puzzle);
    void onPlayPuzzle(CompletionRecord puzzle);
    void onSharePuzzle(CompletionRecord puzzle);
}
