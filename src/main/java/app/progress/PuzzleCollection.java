/*
 * Holds completion records in memory and converts them for the saved profile and for the server. A
 * sync sends toServerJson, which holds only records with server time 0; updateFromServer then
 * stamps those with the reply's time and merges records from elsewhere, skipping games already
 * held by puzzle id and finish time. findHistory and findHistories summarize the records per
 * puzzle, and record access locks the collection.
 */
package app.progress;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The completion records of the progress profile. Records not yet stored by the server have
 * server time 0; the server's replies give them theirs and add the account's other records.
 */
public class PuzzleCollection {

    private final ArrayList<CompletionRecord> records = new ArrayList<>();
    private long lastServerTime = 0;

    public PuzzleCollection() {
    }

    /**
     * Reads the "completedPuzzles" part of a whole progress profile.
     */
    public PuzzleCollection(JSONObject profile) {
        // A null profile, or one without completedPuzzles, gives an empty collection with
        // lastServerTime 0.
        JSONObject own = profile != null ? profile.optJSONObject("completedPuzzles") : null;
        if (own != null) {
            lastServerTime = own.optLong("lastServerTime", 0);
            addAll(own.optJSONArray("records"));
        }
    }

    private void addAll(JSONArray list) {
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                // Entries without a puzzle id are dropped by fromJson.
                CompletionRecord record = CompletionRecord.fromJson(list.optJSONObject(i));
                if (record != null) {
                    records.add(record);
                }
            }
        }
    }

    /**
     * The caller stores this under "completedPuzzles", the key the profile constructor reads back.
     */
    public synchronized Object toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONArray list = new JSONArray();
            for (CompletionRecord record : records) {
                list.put(record.toJson());
            }
            json.put("records", list);
            json.put("lastServerTime", lastServerTime);
        } catch (Exception e) {
            app.core.AppUtils.logException(e);
        }
        return json;
    }

    /**
     * The records the server has not stored yet.
     */
    public synchronized Object toServerJson() {
        JSONArray list = new JSONArray();
        for (CompletionRecord record : records) {
            // Server time 0 marks an unconfirmed record, so it is sent on every sync until a reply
            // stamps it.
            if (record.getServerTime() == 0) {
                list.put(record.toJson());
            }
        }
        return list;
    }

    public long getLastServerTime() {
        return lastServerTime;
    }

    /**
     * Applies a sync reply: "serverTime" stamps the records sent, and the records of
     * "completedPuzzles" not held yet are added.
     */
    public synchronized void updateFromServer(JSONObject response) {
        long serverTime = response.optLong("serverTime", 0);
        // A reply without a positive server time stamps nothing, so those records are sent again
        // next time.
        if (serverTime > 0) {
            for (CompletionRecord record : records) {
                if (record.getServerTime() == 0) {
                    // Once stamped, a record is left out of later toServerJson output.
                    record.setServerTime(serverTime);
                }
            }
            // max keeps lastServerTime from going back, e.g. 900 after 1000 leaves 1000.
            lastServerTime = Math.max(lastServerTime, serverTime);
        }
        JSONArray list = response.optJSONArray("completedPuzzles");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                CompletionRecord remote = CompletionRecord.fromJson(list.optJSONObject(i));
                // contains compares with sameGame, so a game already held, such as one this device
                // sent, is not added twice.
                if (remote != null && !contains(remote)) {
                    records.add(remote);
                }
            }
        }
    }

    /**
     * A linear scan, so merging n remote records into m held ones takes up to n times m
     * comparisons.
     */
    private boolean contains(CompletionRecord other) {
        for (CompletionRecord record : records) {
            if (record.sameGame(other)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void addRecord(String puzzleId, int puzzleSize, int coins, String packId, int stars,
                                       boolean rotationEnabled, long duration) {
        // The finish time is the device clock when added; server time stays 0 until a sync.
        records.add(new CompletionRecord(puzzleId, puzzleSize, coins, packId, stars, rotationEnabled,
                duration, System.currentTimeMillis()));
    }

    public synchronized List<CompletionRecord> getRecords() {
        // A copy, so callers can iterate it while records are added.
        return new ArrayList<>(records);
    }

    public synchronized List<CompletionRecord> getRecordsSince(long since) {
        List<CompletionRecord> list = new ArrayList<>();
        for (CompletionRecord record : records) {
            // since is in ms like completionTime and is inclusive.
            if (record.getCompletionTime() >= since) {
                list.add(record);
            }
        }
        return list;
    }

    public synchronized int getCount() {
        return records.size();
    }

    /**
     * Null when the puzzle was never finished.
     */
    public synchronized HistoryStats findHistory(String puzzleId) {
        // Ids compare ignoring case; stats are created at the first match, so no match leaves
        // null.
        HistoryStats stats = null;
        for (CompletionRecord record : records) {
            if (record.getPuzzleId().equalsIgnoreCase(puzzleId)) {
                if (stats == null) {
                    stats = new HistoryStats(puzzleId);
                }
                stats.add(record);
            }
        }
        return stats;
    }

    /**
     * The histories of those of the given puzzles that were finished.
     */
    public List<HistoryStats> findHistories(List<String> puzzleIds) {
        // Each id is looked up separately and unfinished ones are left out, so the result can be
        // shorter than the input and keeps its order.
        List<HistoryStats> list = new ArrayList<>();
        for (String puzzleId : puzzleIds) {
            HistoryStats stats = findHistory(puzzleId);
            if (stats != null) {
                list.add(stats);
            }
        }
        return list;
    }

    public synchronized void clear() {
        // Only records are cleared; lastServerTime is kept.
        records.clear();
    }
}
