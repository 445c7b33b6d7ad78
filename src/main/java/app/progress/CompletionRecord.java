/*
 * Holds one finished game, fixed except for the server time that PuzzleCollection stamps once the
 * server has stored it. toJson and fromJson convert it for the profile, and sameGame matches
 * device and server copies by puzzle id and finish time. The numeric id is a per-process counter
 * that is never saved.
 */
package app.progress;

import android.content.Context;

import org.json.JSONObject;

/**
 * One finished game: which puzzle, how many pieces, what it earned and when.
 */
public class CompletionRecord {

    /**
     * Starts at 0 in each process, so ids are unique only within one run.
     */
    private static long lastId = 0;

    private final long id;
    private final String puzzleId;
    private final int puzzleSize;
    private final int coins;
    private final String packId;
    private final int stars;
    private final boolean rotationEnabled;
    private final long duration;
    private final long completionTime;
    private long serverTime = 0;

    public CompletionRecord(String puzzleId, int puzzleSize, int coins, String packId, int stars,
                            boolean rotationEnabled, long duration, long completionTime) {
        this.id = nextId();
        // Null ids become empty strings, so the equalsIgnoreCase calls never see a null id.
        this.puzzleId = puzzleId != null ? puzzleId : "";
        this.puzzleSize = puzzleSize;
        this.coins = coins;
        this.packId = packId != null ? packId : "";
        this.stars = stars;
        this.rotationEnabled = rotationEnabled;
        this.duration = duration;
        this.completionTime = completionTime;
    }

    private static synchronized long nextId() {
        // Synchronized so records built on different threads never share an id; the first id is 1.
        return ++lastId;
    }

    static CompletionRecord fromJson(JSONObject json) {
        // A record without a puzzle id is rejected; missing numbers read as 0 and a missing
        // rotation flag as false.
        if (json == null || json.optString("id", "").length() == 0) {
            return null;
        }
        // The JSON "id" holds the puzzle id; the constructor assigns a fresh counter id.
        CompletionRecord record = new CompletionRecord(json.optString("id"), json.optInt("size"),
                json.optInt("coins"), json.optString("pack", ""), json.optInt("stars"),
                json.optBoolean("rotation"), json.optLong("duration"), json.optLong("time"));
        // Restored here because the constructor always starts serverTime at 0.
        record.serverTime = json.optLong("serverTime", 0);
        return record;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", puzzleId);
            json.put("size", puzzleSize);
            json.put("coins", coins);
            json.put("pack", packId);
            json.put("stars", stars);
            json.put("rotation", rotationEnabled);
            json.put("duration", duration);
            json.put("time", completionTime);
            json.put("serverTime", serverTime);
        } catch (Exception e) {
            app.core.AppUtils.logException(e);
        }
        return json;
    }

    long getServerTime() {
        return serverTime;
    }

    void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    boolean sameGame(CompletionRecord other) {
        // Equal ids ignoring case and the same finish millisecond mean the same game.
        return puzzleId.equalsIgnoreCase(other.puzzleId) && completionTime == other.completionTime;
    }

    public long getId() {
        return id;
    }

    public String getPuzzleId() {
        return puzzleId;
    }


    public int getPuzzleSize() {
        return puzzleSize;
    }

    public int getCoins() {
        return coins;
    }

    public int getStars() {
        return stars;
    }

    public boolean isRotationEnabled() {
        return rotationEnabled;
    }

    /**
     * Seconds played.
     */
    public long getDuration() {
        return duration;
    }

    /**
     * When the game was finished, in ms since 1970.
     */
    public long getCompletionTime() {
        return completionTime;
    }

    /**
     * The image of the puzzle: its stored file, or its catalogue image.
     */
    public String getImagePath(Context context) {
        String local = app.core.AppUtils.getImageDirectory(context) + "/" + puzzleId + ".jpg";
        if (new java.io.File(local).isFile()) {
            return local;
        }
        // The catalogue image is tried only when the puzzle list database is already initialized.
        if (PuzzleListDatabase.isInitialized()) {
            PuzzleItem item = PuzzleListDatabase.getExistingInstance().findPuzzleById(puzzleId);
            if (item != null) {
                return item.getImageUrl(context, true, false);
            }
        }
        // With neither, the local path is returned although no file is there.
        return local;
    }
}
