/*
 * A base activity for screens that can run before a SettingManager exists. It wraps the locale and
 * picks a tablet check depending on whether that instance is present. It locks to sensor landscape
 * unless orientation is free and sets the tablet theme before super.onCreate. It flushes settings
 * on pause and destroy, and it has no database redirect.
 */
package app.ui.base;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import tek.games.net.jigsawpuzzle.R;

import app.core.AppUtils;
import app.core.SettingManager;
import app.core.TabletChecker;
import app.core.LocaleWrapper;

public class ThemedActivityBase extends FragmentActivity {

    private boolean initialized = false;

    @Override
    protected void attachBaseContext(Context base) {
        // Without a SettingManager, the unwrapped base context is attached.
        if (SettingManager.hasInstance())
            super.attachBaseContext(LocaleWrapper.wrap(base));
        else {
            super.attachBaseContext(base);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!AppUtils.isOrientationFree(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        initialized = AppUtils.checkFlag(initialized);
        AppUtils.prepareWindow(this);
        if (!initialized)
            AppUtils.applyWindowFlags(this);

        // TabletChecker is used only once a SettingManager exists; otherwise AppUtils.isTablet
        // decides.
        if (SettingManager.hasInstance()) {
            if (TabletChecker.isTablet(this)) {
                this.setTheme(R.style.AppThemeTablet);
            }
        } else {
            if (AppUtils.isTablet(this)) {
                this.setTheme(R.style.AppThemeTablet);
            }
        }
        super.onCreate(savedInstanceState);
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
    protected void onResume() {
        super.onResume();
        // Reapplies the window flags on every resume while initialized is false.
        if (!initialized)
            AppUtils.applyWindowFlags(this);
    }
}
