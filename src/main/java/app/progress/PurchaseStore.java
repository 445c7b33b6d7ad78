/*
 * Keeps a list of puzzles in memory, loaded at construction from a JSON file in the app's files
 * directory. Changes stay in memory until save rewrites the whole file. Entries match by puzzle id
 * ignoring case, and one id may appear several times unless added with unique.
 */
package app.progress;

import android.content.Context;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.core.AppUtils;

/**
 * A list of puzzles kept in a file of its own, named by the list's id.
 */
public class PurchaseStore {

    private final Context context;
    private final String filePath;
    private final ArrayList<PuzzleItem> items = new ArrayList<>();

    public PurchaseStore(Context context, String listId) {
        this.context = context;
        // For example, listId "owned" is kept in owned.list in the files directory.
        this.filePath = new File(context.getFilesDir(), listId + ".list").getAbsolutePath();
        load();
    }

    private void load() {
        try {
            // A missing file gives an empty list; a read error is logged and keeps the entries
            // parsed before it.
            if (AppUtils.fileExists(context, filePath)) {
                JSONArray list = new JSONArray(AppUtils.readFile(context, filePath));
                for (int i = 0; i < list.length(); i++) {
                    PuzzleItem item = PuzzleItem.fromJson(list.optJSONObject(i));
                    // Entries PuzzleItem.fromJson cannot read are skipped.
                    if (item != null) {
                        items.add(item);
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    public synchronized void save() {
        JSONArray list = new JSONArray();
        for (PuzzleItem item : items) {
            list.put(item.toJson(true));
        }
        // The whole file is rewritten, so save must follow changes for them to last across
        // restarts.
        AppUtils.writeFile(filePath, list.toString());
    }

    /**
     * The live list.
     */
    public ArrayList<PuzzleItem> getAll() {
        // Changes made through it do not take the lock the other methods hold.
        return items;
    }

    /**
     * With unique, an entry with the same id is replaced (the new one goes to the end).
     */
    public synchronized void addItem(PuzzleItem item, boolean unique) {
        if (item == null) {
            return;
        }
        if (unique) {
            // Removing every match first leaves at most one entry with this id, now at the end.
            removeByKey(item.getPuzzleId(), true);
        }
        items.add(item);
    }

    /**
     * The entries with this id: all of them, or with firstOnly at most the first.
     */
    public synchronized List<PuzzleItem> getByKey(String puzzleId, boolean firstOnly) {
        List<PuzzleItem> found = new ArrayList<>();
        for (PuzzleItem item : items) {
            if (item.getPuzzleId().equalsIgnoreCase(puzzleId)) {
                found.add(item);
                if (firstOnly) {
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Removes the entries with this id (with all=false only the first); true when one went.
     */
    public synchronized boolean removeByKey(String puzzleId, boolean all) {
        boolean removed = false;
        // Iterating a copy lets entries be removed from items inside the loop.
        for (PuzzleItem item : new ArrayList<>(items)) {
            if (item.getPuzzleId().equalsIgnoreCase(puzzleId)) {
                items.remove(item);
                removed = true;
                if (!all) {
                    break;
                }
            }
        }
        return removed;
    }

    /**
     * Removes the entries with this id, source and made-by-user flag (with all=false only the
     * first); true when one went.
     */
    public synchronized boolean removeEntry(String puzzleId, String source, boolean madeByUser, boolean all) {
        boolean removed = false;
        for (PuzzleItem item : new ArrayList<>(items)) {
            // All three must match, so the same puzzle from another source or with the other
            // made-by-user flag stays.
            if (item.getPuzzleId().equalsIgnoreCase(puzzleId) && item.getSource().equalsIgnoreCase(source)
                    && item.isMadeByUser() == madeByUser) {
                items.remove(item);
                removed = true;
                if (!all) {
                    break;
                }
            }
        }
        return removed;
    }

    public synchronized void clear() {
        // Only memory is cleared; the file keeps the old list until the next save.
        items.clear();
    }
}
