/*
 * Models a catalogue entry that is either a single puzzle or a pack whose sub-items are puzzles,
 * and converts it to and from JSON and an Android Bundle. fromJson and toJson recurse, so a pack's
 * children travel with it through both formats. Questions about solved, paused, purchased and
 * history state are answered live from the PuzzleListDatabase singleton. When that singleton is
 * not initialized they fall back to false or to a cached value. For a pack, being downloaded,
 * solved and its progress are worked out from the sub-items rather than read from fields.
 * sourceKey is filled in by PuzzleSection.normalize, and isPurchased can then also ask about that
 * key.
 */
package app.progress;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.core.AppUtils;

/**
 * One puzzle, or a pack of puzzles (its sub-items), as the catalogue and the user lists hold it.
 * State 0 is playable, 1 locked, 2 coming soon.
 */
public class PuzzleItem implements Cloneable {

    private String puzzleId = "";
    private String title = "";
    private String imageUrl = "";
    private String thumbnailUrl = "";
    private String imageSource = "";
    /**
     * Stays "catalog" unless the JSON, create or setMadeByUser sets another value; equals and
     * isPaused both compare it.
     */
    private String source = "catalog";
    private String sourceKey = "";
    private String badgeText = "";
    private int state = 0;
    private int price = 0;
    private int flipInterval = 4000;
    private int paletteColor = 0;
    private int progress = 0;
    /**
     * Used whenever the JSON has no "pieces" key.
     */
    private int pieceCount = 36;
    private int rewardPending = -1;
    private boolean ready = false;
    private boolean available = true;
    private boolean adPlayable = false;
    private boolean deletable = false;
    private boolean selectable = true;
    private boolean madeByUser = false;
    private boolean isNew = false;
    /**
     * Not read from or written to JSON; when true, isSolved answers true without asking the
     * database.
     */
    private boolean completed = false;
    private long serverTimestamp = 0;
    /**
     * Empty means a single puzzle; any entry switches isDownloaded, isSolved and getProgress to
     * pack rules.
     */
    private ArrayList<PuzzleItem> subItems = new ArrayList<>();
    /**
     * Caches for getHistoryStats and getHistoryStatsList; clone copies the references, so a copy
     * starts with the same cached objects.
     */
    private HistoryStats historyStats;
    private List<HistoryStats> historyStatsList;

    /**
     * Returns null when there is no non-empty "id"; children without one are dropped silently.
     * Some keys differ from the field names ("badge", "pieces", "new", "items"). Missing keys keep
     * the field defaults, so no "pieces" gives 36. sourceKey, completed and the history caches are
     * never read here and always start empty.
     */
    public static PuzzleItem fromJson(JSONObject json) {
        if (json == null || json.optString("id", "").length() == 0) {
            return null;
        }
        PuzzleItem item = new PuzzleItem();
        item.puzzleId = json.optString("id", "");
        item.title = json.optString("title", "");
        item.imageUrl = json.optString("imageUrl", "");
        item.thumbnailUrl = json.optString("thumbnailUrl", "");
        item.imageSource = json.optString("imageSource", "");
        item.source = json.optString("source", item.source);
        item.badgeText = json.optString("badge", "");
        item.state = json.optInt("state", 0);
        item.price = json.optInt("price", 0);
        item.flipInterval = json.optInt("flipInterval", item.flipInterval);
        item.paletteColor = json.optInt("paletteColor", 0);
        item.progress = json.optInt("progress", 0);
        item.pieceCount = json.optInt("pieces", item.pieceCount);
        item.ready = json.optBoolean("ready", false);
        item.available = json.optBoolean("available", true);
        item.adPlayable = json.optBoolean("adPlayable", false);
        item.deletable = json.optBoolean("deletable", false);
        item.selectable = json.optBoolean("selectable", true);
        item.madeByUser = json.optBoolean("madeByUser", false);
        item.isNew = json.optBoolean("new", false);
        item.serverTimestamp = json.optLong("serverTimestamp", 0);
        // Recurses to any depth, so packs nested inside packs are parsed too.
        JSONArray children = json.optJSONArray("items");
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                PuzzleItem child = fromJson(children.optJSONObject(i));
                if (child != null) {
                    item.subItems.add(child);
                }
            }
        }
        return item;
    }

    /**
     * Writes the same keys fromJson reads. sourceKey and completed are not written, so a round
     * trip resets them. A JSON error is logged, and the partly filled object is still returned.
     */
    public JSONObject toJson(boolean withSubItems) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", puzzleId);
            json.put("title", title);
            json.put("imageUrl", imageUrl);
            json.put("thumbnailUrl", thumbnailUrl);
            json.put("imageSource", imageSource);
            json.put("source", source);
            json.put("badge", badgeText);
            json.put("state", state);
            json.put("price", price);
            json.put("flipInterval", flipInterval);
            json.put("paletteColor", paletteColor);
            json.put("progress", progress);
            json.put("pieces", pieceCount);
            json.put("ready", ready);
            json.put("available", available);
            json.put("adPlayable", adPlayable);
            json.put("deletable", deletable);
            json.put("selectable", selectable);
            json.put("madeByUser", madeByUser);
            json.put("new", isNew);
            json.put("serverTimestamp", serverTimestamp);
            // An empty pack writes no "items" key, which fromJson then reads back as a single
            // puzzle. With withSubItems false the array is left out, but children always write
            // their own children.
            if (withSubItems && subItems.size() > 0) {
                JSONArray children = new JSONArray();
                for (PuzzleItem child : subItems) {
                    children.put(child.toJson(true));
                }
                json.put("items", children);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return json;
    }

    /**
     * A puzzle the user built from an image file on the device.
     */
    public static PuzzleItem create(String title, String uuid, String imagePath, boolean madeByUser) {
        // Returns null without an id or an image path; a null title becomes "".
        if (uuid == null || uuid.length() == 0 || imagePath == null || imagePath.length() == 0) {
            return null;
        }
        PuzzleItem item = new PuzzleItem();
        item.puzzleId = uuid;
        item.title = title != null ? title : "";
        item.imageUrl = imagePath;
        // The one file serves as both image and thumbnail; an absolute path also makes
        // isDownloaded true.
        item.thumbnailUrl = imagePath;
        item.madeByUser = madeByUser;
        // Follows madeByUser the same way setMadeByUser does, so user puzzles can be deleted and
        // report source "user".
        item.deletable = madeByUser;
        item.source = madeByUser ? "user" : "catalog";
        item.ready = true;
        return item;
    }

    /**
     * The puzzle a completion record belongs to (from the catalogue or a shown list), as a copy;
     * null when neither holds it.
     */
    public static PuzzleItem create(CompletionRecord record, Context context) {
        // Returns null before the database is initialized, so an early call cannot find anything.
        if (record == null || !PuzzleListDatabase.isInitialized()) {
            return null;
        }
        PuzzleListDatabase db = PuzzleListDatabase.getExistingInstance();
        PuzzleItem found = db.findPuzzleById(record.getPuzzleId());
        if (found == null) {
            // Falls back to scanning the sections' items with a case-insensitive id match; the
            // loop never breaks, so the last matching item wins.
            for (PuzzleSection section : db.getSections(false)) {
                for (PuzzleItem item : section.getItems()) {
                    if (item.getPuzzleId().equalsIgnoreCase(record.getPuzzleId())) {
                        found = item;
                    }
                }
            }
        }
        // A clone, so changing the result's fields leaves the stored item alone, though its
        // sub-items remain the same objects.
        return found != null ? found.clone() : null;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // Stores the whole tree as one JSON string, so fields toJson skips, such as sourceKey and
        // completed, do not survive a trip through the Bundle.
        bundle.putString("json", toJson(true).toString());
        return bundle;
    }

    /**
     * The puzzle a bundle made by toBundle carries; null when it carries none.
     */
    public static PuzzleItem fromBundle(Bundle bundle) {
        // Returns null for a missing key, for text that fails to parse (the error is logged) and
        // for JSON that has no id.
        if (bundle == null || bundle.getString("json") == null) {
            return null;
        }
        try {
            return fromJson(new JSONObject(bundle.getString("json")));
        } catch (Exception e) {
            AppUtils.logException(e);
            return null;
        }
    }

    @Override
    public PuzzleItem clone() {
        try {
            // Shallow copy: the new subItems list lets the copy add or remove children without
            // changing the original list, but the child objects are shared.
            PuzzleItem copy = (PuzzleItem) super.clone();
            copy.subItems = new ArrayList<>(subItems);
            return copy;
        } catch (CloneNotSupportedException e) {
            // super.clone only throws this when Cloneable is absent, and this class implements it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Equal when id, source and the made-by-user flag match.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PuzzleItem)) {
            return false;
        }
        PuzzleItem item = (PuzzleItem) other;
        // id and source compare case-insensitively and title, state and price are ignored;
        // PuzzleSection.normalize relies on this through contains to drop repeats.
        return puzzleId.equalsIgnoreCase(item.puzzleId) && source.equalsIgnoreCase(item.source)
                && madeByUser == item.madeByUser;
    }

    @Override
    public int hashCode() {
        // Lowercasing matches the case-insensitive id test in equals, so equal items hash alike;
        // items that differ only in source share a hash, which is allowed.
        return puzzleId.toLowerCase().hashCode();
    }

    public String getPuzzleId() {
        return puzzleId;
    }

    public String getTitle() {
        return title;
    }

    public List<PuzzleItem> getSubItems() {
        return subItems;
    }

    public String getSource() {
        return source;
    }

    public String getSourceKey() {
        return sourceKey;
    }

    public void setSourceKey(String sourceKey) {
        this.sourceKey = sourceKey != null ? sourceKey : "";
    }

    public boolean isMadeByUser() {
        return madeByUser;
    }

    public void setMadeByUser(boolean madeByUser) {
        this.madeByUser = madeByUser;
        // Setting false leaves source and deletable as they were.
        if (madeByUser) {
            source = "user";
            deletable = true;
        }
    }

    public int getState() {
        return state;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Available in the catalogue; with includeOwned, a puzzle the user owns counts as available too.
     */
    public boolean isAvailable(boolean includeOwned) {
        return available || (includeOwned && isOwned());
    }

    public String getImageSource() {
        return imageSource;
    }

    public String getBadgeText() {
        return badgeText;
    }

    /**
     * How many pieces the puzzle is cut into.
     */
    public int getPieceCount() {
        return pieceCount;
    }

    public int getPrice() {
        return price;
    }

    public boolean isPriced() {
        return price > 0;
    }

    public boolean isAdPlayable() {
        return adPlayable;
    }

    public boolean isDeletable() {
        // A user-made puzzle is always deletable, even when the deletable flag is false.
        return deletable || madeByUser;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public int getPaletteColor() {
        return paletteColor;
    }

    public int getFlipInterval() {
        return flipInterval;
    }

    public boolean hasAlternateThumbnails() {
        // Needs at least two sub-items; a pack of one does not flip.
        return subItems.size() > 1;
    }

    public boolean isFlippable() {
        return hasAlternateThumbnails();
    }

    public void setRewardPending(int rewardPending) {
        this.rewardPending = rewardPending;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public long getServerTimestamp() {
        return serverTimestamp;
    }

    public void setServerTimestamp(long serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * The stored image of this puzzle: <image folder>/<id>.jpg.
     */
    public String getLocalImagePath(Context context, boolean thumbnail) {
        return AppUtils.getImageDirectory(context) + "/" + puzzleId + ".jpg";
    }

    /**
     * On the device: a pack when all of its puzzles are, a puzzle when its image is stored, or is
     * a file of its own (a puzzle the user built).
     */
    public boolean isDownloaded(Context context) {
        // A pack counts only when every child passes, checked recursively; one missing child makes
        // the whole pack false.
        if (subItems.size() > 0) {
            for (PuzzleItem child : subItems) {
                if (!child.isDownloaded(context)) {
                    return false;
                }
            }
            return true;
        }
        if (new File(getLocalImagePath(context, false)).isFile()) {
            return true;
        }
        // An absolute path means the image is already a file on the device, for example one passed
        // to create.
        return imageUrl.startsWith("/");
    }

    /**
     * Where to load the image from: the stored copy when cachedData allows it and one exists,
     * otherwise the thumbnail (when asked for and known) or the image address.
     */
    public String getImageUrl(Context context, boolean cachedData, boolean thumbnail) {
        // With cachedData and a stored file the local path wins; otherwise thumbnail true with an
        // empty thumbnailUrl still falls through to imageUrl.
        if (cachedData) {
            String local = getLocalImagePath(context, thumbnail);
            if (new File(local).isFile()) {
                return local;
            }
        }
        if (thumbnail && thumbnailUrl.length() > 0) {
            return thumbnailUrl;
        }
        return imageUrl;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * Completed when flagged so, or when the history holds a record of it (a pack: of every
     * puzzle in it).
     */
    public boolean isSolved() {
        // Checked before the database test, so a flagged item counts as solved even when the
        // database is not ready.
        if (completed) {
            return true;
        }
        if (!PuzzleListDatabase.isInitialized()) {
            return false;
        }
        // A pack is solved only when every child is, recursively; an empty pack takes the
        // single-puzzle path below.
        if (subItems.size() > 0) {
            for (PuzzleItem child : subItems) {
                if (!child.isSolved()) {
                    return false;
                }
            }
            return true;
        }
        // Any history record for this id counts as solved, whatever it holds.
        return PuzzleListDatabase.getExistingInstance().getHistoryStats(puzzleId) != null;
    }

    public boolean isPaused() {
        // Looks the puzzle up by id, source and made-by-user flag, the same three values equals
        // compares.
        return PuzzleListDatabase.isInitialized()
                && PuzzleListDatabase.getExistingInstance().hasPausedPuzzle(puzzleId, source, madeByUser);
    }

    /**
     * Per cent done: of a pack, the share of its puzzles solved; of a puzzle, the saved progress.
     */
    public int getProgress() {
        if (subItems.size() > 0) {
            int solved = 0;
            for (PuzzleItem child : subItems) {
                if (child.isSolved()) {
                    solved++;
                }
            }
            // Integer division rounds down: 3 of 4 solved gives 75, 2 of 3 gives 66. A pack
            // ignores its stored progress field.
            return solved * 100 / subItems.size();
        }
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Bought by the user; with includeParent, buying a pack that holds it counts too.
     */
    public boolean isPurchased(boolean includeParent) {
        if (!PuzzleListDatabase.isInitialized()) {
            return false;
        }
        PuzzleListDatabase db = PuzzleListDatabase.getExistingInstance();
        // sourceKey stays empty until PuzzleSection.normalize sets it to the section uuid, so
        // before then includeParent has no effect.
        return db.isPurchased(puzzleId) || (includeParent && sourceKey.length() > 0 && db.isPurchased(sourceKey));
    }

    public boolean isOwned() {
        return madeByUser || isPurchased(false);
    }

    /**
     * Free puzzles and puzzles in state 0 without a price are open; with checkOwnership, bought
     * and own puzzles are open too.
     */
    public boolean isUnlocked(boolean checkOwnership) {
        // Both conditions are needed: price 0 with state 1 is locked, and so is price 50 with
        // state 0. Either one is open only when checkOwnership is set and isOwned holds.
        if (price == 0 && state == 0) {
            return true;
        }
        return checkOwnership && isOwned();
    }

    /**
     * The play history of this puzzle; kept after the first look-up unless refresh is asked for.
     */
    public HistoryStats getHistoryStats(boolean refresh) {
        // When the database is not initialized, the previous cached value, possibly null, is
        // returned unchanged.
        if ((refresh || historyStats == null) && PuzzleListDatabase.isInitialized()) {
            historyStats = PuzzleListDatabase.getExistingInstance().getHistoryStats(puzzleId);
        }
        return historyStats;
    }

    /**
     * The play histories of the puzzles of this pack; kept after the first look-up unless
     * refresh is asked for.
     */
    public List<HistoryStats> getHistoryStatsList(boolean refresh) {
        if ((refresh || historyStatsList == null) && PuzzleListDatabase.isInitialized()) {
            historyStatsList = PuzzleListDatabase.getExistingInstance().getPuzzleDetails(puzzleId);
        }
        // Never returns null; the empty fallback is not stored, so the next call asks the database
        // again.
        return historyStatsList != null ? historyStatsList : new ArrayList<HistoryStats>();
    }
}
