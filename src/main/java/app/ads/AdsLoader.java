/*
 * Starts ad serving once per process: consent first, then the ads SDK. load asks ConsentManager to
 * refresh consent and calls MobileAds.initialize only when consent was resolved or consent
 * management is off. The initialization callback sets adsInitialized, so a later load without
 * reload answers true at once. The singleton keeps only the application context, so no activity
 * outlives its screen through it.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.ump.ConsentInformation;

import app.core.AppUtils;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Process-wide start of the ads SDK: the consent form first (when consent management is on),
 * then the SDK. The callback gets true once ads may be requested, false when consent is needed
 * but was not resolved.
 */
public class AdsLoader {

    private static AdsLoader instance;
    private final Context appContext;
    /**
     * Written from the SDK's completion callback and read by load. Until that callback runs, each
     * load call goes through consent and initialization again.
     */
    private boolean adsInitialized = false;

    private AdsLoader(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * The first call with a non-null context creates the instance. A null context before then
     * returns null, and callers must handle that.
     */
    public static synchronized AdsLoader getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new AdsLoader(context);
        }
        return instance;
    }

    /**
     * With reload false and the SDK already started, the callback gets true at once. The
     * placement names the screen asking, for the log.
     */
    public void load(final Activity activity, boolean reload, String placement, final ResultCallback callback) {
        AppUtils.logDebug("AdsLoader", "load for " + placement);
        if (adsInitialized && !reload) {
            notifyResult(callback, true);
            return;
        }
        // Initializes the consent manager on every uncached load, before fetching it. A null
        // manager is reported as not ready.
        ConsentManager.initialize(activity);
        final ConsentManager consentManager = ConsentManager.getInstance();
        if (consentManager == null) {
            notifyResult(callback, false);
            return;
        }
        consentManager.requestConsentUpdate(activity, new ConsentManager.ConsentResultCallback() {
            @Override
            public void onConsentResult(boolean notResolved, int consentStatus) {
                // Unresolved consent blocks ads only when consent management is enabled for this
                // activity. Otherwise the SDK is started anyway.
                if (notResolved && consentManager.isConsentManagementEnabled(activity)) {
                    notifyResult(callback, false);
                    return;
                }
                MobileAds.initialize(appContext, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
                        adsInitialized = true;
                        notifyResult(callback, true);
                    }
                });
            }
        });
    }

    // Returns 0 (unknown) until the consent manager has been started.
    public int getConsentStatus(Context context) {
        ConsentManager consentManager = ConsentManager.getInstance();
        return consentManager != null ? consentManager.getConsentStatus() : ConsentInformation.ConsentStatus.UNKNOWN;
    }

    private void notifyResult(ResultCallback callback, boolean ready) {
        if (callback != null) {
            callback.onResult(ready);
        }
    }
}
