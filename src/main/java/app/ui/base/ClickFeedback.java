/*
 * Vibrates only for a positive duration on a device that has a vibrator, then logs the event with
 * the duration as its value; any exception is caught and logged, so feedback never breaks the
 * click that asked for it.
 */
package app.ui.base;

import android.content.Context;
import android.os.Vibrator;

import app.analytics.Analytics;
import app.core.AppUtils;

/**
 * Click feedback shared by the screens and the dialogs: a short vibration and the analytics event.
 */
public final class ClickFeedback {

    private ClickFeedback() {
    }

    public static void play(Context context, long vibrateMs, String eventName) {
        try {
            if (vibrateMs > 0) {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    vibrator.vibrate(vibrateMs);
                }
            }
            Analytics.getInstance(context).logEvent(eventName, vibrateMs);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }
}
