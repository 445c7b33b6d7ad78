/*
 * Reads a usage count and last-update time from one JSON entry, each 0 when absent; both stay
 * fixed after construction.
 */
package app.progress;

import org.json.JSONObject;

/**
 * How much one pack or section is played, from the pack-usage list.
 */
public class PackUsageEntry {

    private final int usage;
    private final long lastUpdated;

    public PackUsageEntry(JSONObject json) {
        usage = json.optInt("usage", 0);
        lastUpdated = json.optLong("lastUpdated", 0);
    }

    public int getUsage() {
        return usage;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }
}
