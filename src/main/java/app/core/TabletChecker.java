/*
 * Asks AppUtils once and keeps the answer in a static field; later calls return it and do not use
 * their context.
 */
package app.core;

import android.content.Context;

/**
 * Whether the device is a tablet, worked out once per process.
 */
public class TabletChecker {

    private static Boolean tablet;

    public static synchronized boolean isTablet(Context context) {
        if (tablet == null) {
            tablet = AppUtils.isTablet(context);
        }
        return tablet;
    }
}
