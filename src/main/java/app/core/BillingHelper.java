/*
 * Keeps one shared map from puzzle id to colour value for the whole process. Callers store with
 * cacheColor, read with getCachedColor and drop everything with release. Every method locks the
 * single instance, so threads share one consistent map.
 */
package app.core;

import android.content.Context;

import java.util.HashMap;

/**
 * Process-wide cache of the dominant colour of each puzzle thumbnail, keyed by puzzle id, so a
 * tile that is bound again does not recompute its palette.
 */
public class BillingHelper {

    private static BillingHelper instance;
    private final HashMap<String, Integer> colorCache = new HashMap<String, Integer>();

    private BillingHelper() {
    }

    /**
     * The context is not used; every caller gets the same instance.
     */
    public static synchronized BillingHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BillingHelper();
        }
        return instance;
    }

    public synchronized void cacheColor(String id, int color) {
        // Zero is what getCachedColor returns for a miss, so a colour of 0 is never stored and a
        // null id is skipped.
        if (id != null && color != 0) {
            colorCache.put(id, color);
        }
    }

    // Returns 0 when no colour is cached for the id.
    public synchronized int getCachedColor(String id) {
        Integer color = id != null ? colorCache.get(id) : null;
        return color != null ? color : 0;
    }

    public synchronized void release() {
        colorCache.clear();
    }
}
