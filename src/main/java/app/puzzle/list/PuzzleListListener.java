/*
 * Three notifications with no return value; the host screen alone decides what a tile tap, a tile
 * long press or a section tap does.
 */
package app.puzzle.list;

import app.progress.PuzzleItem;
import app.progress.PuzzleSection;

/**
 * Callbacks from the puzzle tiles and the section rows to the screen that hosts them.
 */
public interface PuzzleListListener {
	void onPuzzleClick(PuzzleItem puzzleItem);

	void onPuzzleLongClick(PuzzleItem puzzleItem);

	void onSectionClick(PuzzleSection puzzleSection);
}
