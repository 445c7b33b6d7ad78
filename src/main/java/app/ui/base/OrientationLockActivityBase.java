/*
 * A base activity that locks the screen to sensor landscape unless AppUtils reports the
 * orientation as free. In that case it logs the current orientation with the calling source file
 * name as an analytics event instead. Like the other bases, it sets the tablet theme on tablets
 * and redirects to the intro loading screen when the puzzle list database is not initialized. Here
 * the redirect carries over the launching intent's extras. Window flags are reapplied in onRestart
 * rather than onResume, and settings are flushed on pause and destroy.
 */
package app.ui.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;

import app.core.AppUtils;
import app.core.SettingManager;
import app.core.TabletChecker;
import app.core.LocaleWrapper;

import app.progress.PuzzleListDatabase;

public class OrientationLockActivityBase extends FragmentActivity {

    private boolean initialized = false, activityValid = true;

    // Picks the source file of the calling activity from the stack; the frame index depends on call depth.
    private String getCallerFileName() {
        // Returned when the stack has fewer than six frames or a frame or file name is missing.
        String screenName = "NA";
        try {
            StackTraceElement[] elem = Thread.currentThread().getStackTrace();
            if (elem != null) {
                // With more than six frames, frame 6 is used. With exactly six frames, frame 5 is
                // used, and frame 4 is tried when frame 5 is CustomAppThemedActivityBase.java.
                if (elem.length > 6) {
                    StackTraceElement caller = elem[6];
                    if (caller == null) {
                        return screenName;
                    }
                    String callerFileName = caller.getFileName();
                    if (callerFileName == null) {
                        return screenName;
                    }
                    screenName = callerFileName;
                    return screenName;
                } else if (elem.length > 5) {
                    StackTraceElement caller = elem[5];
                    if (caller != null) {
                        String callerFileName = caller.getFileName();
                        if (callerFileName != null)
                            screenName = callerFileName;
                    }
                    if (!screenName.equalsIgnoreCase("CustomAppThemedActivityBase.java"))
                        return screenName;

                    caller = elem[4];
                    if (caller == null) {
                        return screenName;
                    }
                    String callerFileName = caller.getFileName();
                    if (callerFileName == null) {
                        return screenName;
                    }
                    screenName = callerFileName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return screenName;
    }

    private void logOrientation(Context context) {
        try {
            String orientationToLog;
            boolean isTablet = AppUtils.isTablet(context);
            // Any orientation other than landscape, including undefined, is reported as portrait.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientationToLog = isTablet ? "TABLET_LANDSCAPE" : "PHONE_LANDSCAPE";
            } else {
                orientationToLog = isTablet ? "TABLET_PORTRAIT" : "PHONE_PORTRAIT";
            }
            String callerInfo = getCallerFileName();

            Bundle bundle = new Bundle();
            // The event pairs the device and orientation label with the caller's file name.
            bundle.putString("action", orientationToLog);
            bundle.putString("actionValue", callerInfo);
            AppUtils.logEvent(context, "DEVICE_ORIENTATION", bundle);

            AppUtils.logDebug("FragmentFullScreenActivityBase", callerInfo + " " + orientationToLog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void navigateToSplashScreen() {
        try {
            AppUtils.logDebug("FragmentFullScreenActivityBase", "navigateToSplashScreen");
            activityValid = false;
            Intent splashIntent = new Intent(OrientationLockActivityBase.this, IntroLoadingActivity.class);
            splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Copies the extras of the intent that opened this activity onto the intro screen
            // intent.
            splashIntent.putExtras(getIntent());
            startActivity(splashIntent);
            ActivityCompat.finishAffinity(OrientationLockActivityBase.this);
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation is logged only in free mode; otherwise the landscape lock is requested
        // before the window is prepared.
        if (!AppUtils.isOrientationFree(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else {
            logOrientation(this);
        }

        initialized = AppUtils.checkFlag(initialized);
        AppUtils.prepareWindow(this);
        if (!initialized)
            AppUtils.applyWindowFlags(this);
        // On tablets the tablet theme is set before super.onCreate so the window uses it.
        if (TabletChecker.isTablet(this)) {
            this.setTheme(R.style.AppThemeTablet);
        }
        if (!PuzzleListDatabase.isInitialized()) {
            navigateToSplashScreen();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleWrapper.wrap(base));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (SettingManager.hasInstance())
            SettingManager.getInstance(this).flush();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (SettingManager.hasInstance())
            SettingManager.getInstance(this).flush();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reapplied on restart only, so the first start relies on the flags set in onCreate.
        if (!initialized)
            AppUtils.applyWindowFlags(this);
    }

    /**
     * Set to false by navigateToSplashScreen.
     */
    protected boolean isActivityValid() {
        return activityValid;
    }

    protected boolean getInitialized() {
        return initialized;
    }

}
