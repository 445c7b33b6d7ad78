/*
 * Turns one number into a Bundle under the key "value" and forwards it, with the event name, to
 * AppUtils.logEvent using the application context held by a lazily created singleton.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import app.core.AppUtils;

/**
 * Logs events that carry one number (a duration or a count) through the app's analytics sink.
 */
public class Analytics {

    private static Analytics instance;
    private final Context context;

    private Analytics(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The first call needs a non-null context because the constructor calls getApplicationContext
     * on it. Later calls ignore the argument.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics(context);
        }
        return instance;
    }

    public void logEvent(String event, long value) {
        Bundle params = new Bundle();
        params.putLong("value", value);
        AppUtils.logEvent(context, event, params);
    }
}
