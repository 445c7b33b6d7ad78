/*
 * Holds a titled group of puzzles in two orders. defaultOrder is the order the puzzles arrived in
 * and the one toJson saves; items is the order shown, which may put solved puzzles last. The sort
 * choice is a static flag shared by every section, so normalize on any section reapplies the last
 * sort chosen anywhere. Both lists hold the same PuzzleItem objects, and getItems hands out the
 * live shown list.
 */
package app.progress;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One row of the home list: a titled group of puzzles, identified by its uuid.
 */
public class PuzzleSection {

    private String uuid = "";
    private String title = "";
    private String iconName = "";
    private boolean titleVisible = true;
    private int columnCount = 3;
    private ArrayList<PuzzleItem> items = new ArrayList<>();
    // The order items came in, restored by sortDefault.
    private ArrayList<PuzzleItem> defaultOrder = new ArrayList<>();
    // The order the list was last sorted in; sections normalized later keep it.
    private static boolean completedLast = false;

    public static PuzzleSection fromJson(JSONObject json) {
        // Returns null without a non-empty "id"; puzzles that fromJson rejects are skipped.
        if (json == null || json.optString("id", "").length() == 0) {
            return null;
        }
        PuzzleSection section = new PuzzleSection();
        section.uuid = json.optString("id", "");
        section.title = json.optString("title", "");
        section.iconName = json.optString("icon", "");
        section.titleVisible = json.optBoolean("titleVisible", true);
        section.columnCount = json.optInt("columns", section.columnCount);
        JSONArray list = json.optJSONArray("items");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                PuzzleItem item = PuzzleItem.fromJson(list.optJSONObject(i));
                if (item != null) {
                    section.items.add(item);
                }
            }
        }
        // Taken right after parsing, so the default order is the JSON order.
        section.defaultOrder.addAll(section.items);
        return section;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", uuid);
            json.put("title", title);
            json.put("icon", iconName);
            json.put("titleVisible", titleVisible);
            json.put("columns", columnCount);
            JSONArray list = new JSONArray();
            // Saves defaultOrder rather than items, so sorting never changes what is stored.
            for (PuzzleItem item : defaultOrder) {
                list.put(item.toJson(true));
            }
            json.put("items", list);
        } catch (Exception e) {
            app.core.AppUtils.logException(e);
        }
        return json;
    }

    /**
     * A new section with the template's title and settings, holding the template's own puzzles
     * followed by the given ones.
     */
    public static PuzzleSection withPuzzles(PuzzleSection template, ArrayList<PuzzleItem> puzzles) {
        PuzzleSection section = new PuzzleSection();
        // Keeps the template's uuid, so getId gives the same value for both sections.
        section.uuid = template.uuid;
        section.title = template.title;
        section.iconName = template.iconName;
        section.titleVisible = template.titleVisible;
        section.columnCount = template.columnCount;
        // Starts from the template's default order, not its current display order; repeats are not
        // removed until normalize runs.
        section.items.addAll(template.defaultOrder);
        if (puzzles != null) {
            section.items.addAll(puzzles);
        }
        section.defaultOrder.addAll(section.items);
        return section;
    }

    /**
     * Drops empty and repeated entries and marks each puzzle with this section as its source key;
     * the order last chosen for the list holds.
     */
    public void normalize() {
        ArrayList<PuzzleItem> kept = new ArrayList<>();
        for (PuzzleItem item : defaultOrder) {
            // contains uses PuzzleItem.equals, so the first entry wins: id "A" from "catalog"
            // followed by "a" from "catalog" keeps only "A". Only kept items get this section's
            // uuid as their source key.
            if (item != null && !kept.contains(item)) {
                item.setSourceKey(uuid);
                kept.add(item);
            }
        }
        defaultOrder = kept;
        items.clear();
        items.addAll(kept);
        // Reapplies a sort chosen on any section, since completedLast is shared.
        if (completedLast) {
            sortCompletedLast();
        }
    }

    /**
     * Puts completed puzzles (as flagged with setCompleted) after the others, keeping each group's order.
     */
    public void sortCompletedLast() {
        ArrayList<PuzzleItem> open = new ArrayList<>();
        ArrayList<PuzzleItem> done = new ArrayList<>();
        for (PuzzleItem item : defaultOrder) {
            // isSolved also counts puzzles with a history record or, for packs, puzzles whose
            // children are all solved, not only the setCompleted flag.
            if (item.isSolved()) {
                done.add(item);
            } else {
                open.add(item);
            }
        }
        items.clear();
        items.addAll(open);
        items.addAll(done);
        // Sets the shared flag, so later normalize calls on every section sort this way.
        completedLast = true;
    }

    public void sortDefault() {
        // Clears the shared flag for every section, but only this section's items are reordered
        // now.
        completedLast = false;
        items.clear();
        items.addAll(defaultOrder);
    }

    /**
     * Replaces the puzzles, in place, keeping this object.
     */
    void setPuzzles(List<PuzzleItem> puzzles) {
        // No repeats are removed, no source keys are set and no sort is reapplied; getItems
        // callers see the new puzzles because the same list objects are refilled.
        defaultOrder.clear();
        defaultOrder.addAll(puzzles);
        items.clear();
        items.addAll(puzzles);
    }

    void removePuzzle(String puzzleId) {
        // Iterates over copies, because the loop removes from the lists it walks. A top-level
        // match leaves both lists. Otherwise matching children are removed from each pack, one
        // level deep only.
        for (PuzzleItem item : new ArrayList<>(defaultOrder)) {
            if (item.getPuzzleId().equalsIgnoreCase(puzzleId)) {
                defaultOrder.remove(item);
                items.remove(item);
            } else {
                for (PuzzleItem child : new ArrayList<>(item.getSubItems())) {
                    if (child.getPuzzleId().equalsIgnoreCase(puzzleId)) {
                        item.getSubItems().remove(child);
                    }
                }
            }
        }
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * A number that stands for the uuid (a stable list id).
     */
    public long getId() {
        try {
            // A valid UUID gives its high 64 bits; any other text falls back to the hash of its
            // upper-cased form, so "home" and "HOME" get the same id.
            return UUID.fromString(uuid).getMostSignificantBits();
        } catch (Exception e) {
            return uuid.toUpperCase().hashCode();
        }
    }

    public List<PuzzleItem> getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }

    public String getIconName() {
        return iconName;
    }

    public boolean isTitleVisible() {
        return titleVisible;
    }

    public int getColumnCount() {
        return columnCount;
    }
}
