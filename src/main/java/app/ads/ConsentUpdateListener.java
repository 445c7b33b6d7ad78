/*
 * Success step of requestConsentUpdate: once UMP has refreshed the consent info, it asks UMP to
 * load and show the consent form if one is required. It passes itself to ConsentFormListener,
 * which reads its three fields, and does nothing when activity or callback is null.
 */
package app.ads;

import android.app.Activity;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

class ConsentUpdateListener implements ConsentInformation.OnConsentInfoUpdateSuccessListener {
    final ConsentManager manager;
    final Activity activity;
    final ConsentManager.ConsentResultCallback callback;

    ConsentUpdateListener(ConsentManager manager, Activity activity, ConsentManager.ConsentResultCallback callback) {
        this.manager = manager;
        this.activity = activity;
        this.callback = callback;
    }

    public void onConsentInfoUpdateSuccess() {
        if (this.activity != null && this.callback != null) {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(this.activity, new ConsentFormListener(this));
        }
    }
}
