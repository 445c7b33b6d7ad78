/*
 * Supplies the puzzle lists with a linear layout manager; it only passes the context, orientation
 * and reverse-layout flag through to `LinearLayoutManager`.
 */
package tek.games.net.jigsawpuzzle.ui.components.puzzleList;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The linear layout manager the puzzle lists use.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
