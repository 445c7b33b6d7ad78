/*
 * Reads the pending event from settings each time current() is called and wraps its JSON in a
 * read-only object; clear() empties the setting so later calls find nothing. Absent fields fall
 * back to defaults in the getters instead of failing.
 */
package app.core;

import org.json.JSONObject;

/**
 * The pending in-app event, kept in the setting "inAppEvent" as JSON:
 * {"type": "puzzlePack"|"singlePuzzle", "puzzleId", "rewardCount", "eventName"}.
 */
public class InAppEventsManager {

    public enum EventType {
        puzzlePack, singlePuzzle
    }

    private final EventType type;
    private final String puzzleId;
    private final JSONObject data;

    private InAppEventsManager(EventType type, JSONObject data) {
        this.type = type;
        this.data = data;
        // A missing puzzleId becomes the empty string, which getPuzzleId turns back into null.
        this.puzzleId = data.optString("puzzleId", "");
    }

    /**
     * The pending event, or null when there is none (or no settings yet).
     */
    public static InAppEventsManager current() {
        // Checked first because the lookups below pass a null context.
        if (!SettingManager.hasInstance()) {
            return null;
        }
        try {
            String text = SettingManager.getInstance(null).getString("inAppEvent", "");
            if (text == null || text.length() == 0) {
                return null;
            }
            JSONObject json = new JSONObject(text);
            // A type other than puzzlePack or singlePuzzle makes valueOf throw; like malformed
            // JSON, that is logged and reported as no event.
            return new InAppEventsManager(EventType.valueOf(json.getString("type")), json);
        } catch (Exception e) {
            AppUtils.logException(e);
            return null;
        }
    }

    public static void clear() {
        if (SettingManager.hasInstance()) {
            // The empty string written here is what current() reads as no event.
            SettingManager.getInstance(null).putString("inAppEvent", "");
        }
    }

    public EventType getType() {
        return type;
    }

    public String getPuzzleId() {
        return puzzleId.length() > 0 ? puzzleId : null;
    }

    public int getRewardCount(int defaultValue) {
        return data.optInt("rewardCount", defaultValue);
    }

    public String getEventName() {
        return data.optString("eventName", "");
    }
}
