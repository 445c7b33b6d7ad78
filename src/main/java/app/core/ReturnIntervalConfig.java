/*
 * Reads the interval from settings on every call, so a changed value applies at once.
 */
package app.core;

import android.content.Context;

/**
 * Hours between two returning-player rewards: the setting "returnIntervalHours", 24 by default.
 */
public class ReturnIntervalConfig {

    public static int getIntervalHours(Context context) {
        return SettingManager.getInstance(context).getInt("returnIntervalHours", 24);
    }
}
