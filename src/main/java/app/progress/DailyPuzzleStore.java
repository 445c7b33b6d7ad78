/*
 * Loads the bundled daily list once at construction and hands out a rotating window of it for each
 * UTC day. A failed read leaves an empty pool, and so no daily puzzles.
 */
package app.progress;

import android.content.Context;

import org.json.JSONArray;

import java.util.ArrayList;

import app.core.AppUtils;

/**
 * The pool of daily puzzles (a bundled list); each UTC day takes the next few of them in turn.
 */
public class DailyPuzzleStore {

    private static final int PER_DAY = 3;

    private final String sectionId;
    private final ArrayList<PuzzleItem> pool = new ArrayList<>();

    public DailyPuzzleStore(Context context, String sectionId) {
        this.sectionId = sectionId;
        try {
            String text = AppUtils.readFile(context, "assets/catalog/DailyPuzzles.json");
            JSONArray list = new JSONArray(text);
            for (int i = 0; i < list.length(); i++) {
                PuzzleItem item = PuzzleItem.fromJson(list.optJSONObject(i));
                if (item != null) {
                    pool.add(item);
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Today's puzzles for the UTC time given in seconds, as copies marked with the daily section.
     */
    public ArrayList<PuzzleItem> getCurrentDailyPuzzles(long utcSeconds) {
        ArrayList<PuzzleItem> today = new ArrayList<>();
        if (pool.size() == 0) {
            return today;
        }
        // Integer division gives whole UTC days since 1970, so the choice changes at midnight UTC.
        long day = utcSeconds / (24 * 60 * 60);
        // A pool smaller than three yields each item once.
        int count = Math.min(PER_DAY, pool.size());
        for (int i = 0; i < count; i++) {
            // Each day starts PER_DAY places further on and wraps round: with 7 puzzles on day 2,
            // indices 6, 0 and 1 are taken; section keys go on the clones, never on the pool.
            PuzzleItem item = pool.get((int) ((day * PER_DAY + i) % pool.size())).clone();
            item.setSourceKey(sectionId);
            today.add(item);
        }
        return today;
    }
}
