/*
 * Handles the dismissal of the consent form shown after a successful consent info update. It reads
 * the activity, callback and ConsentManager from the ConsentUpdateListener that created it and
 * reports through that callback, where true means consent is still unresolved.
 */
package app.ads;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

class ConsentFormListener implements ConsentForm.OnConsentFormDismissedListener {
    final ConsentUpdateListener updateListener;

    ConsentFormListener(ConsentUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    /**
     * A form error, or any status other than NOT_REQUIRED or OBTAINED, reports unresolved and
     * stores nothing; a resolved status is first recorded by updateConsentStatus. With a null
     * activity or callback, nothing is reported.
     */
    public void onConsentFormDismissed(FormError formError) {
        if (this.updateListener.activity != null && this.updateListener.callback != null) {
            if (formError == null) {
                int consentStatus = this.updateListener.manager.getConsentStatus();
                if (consentStatus != ConsentInformation.ConsentStatus.NOT_REQUIRED && consentStatus != ConsentInformation.ConsentStatus.OBTAINED) {
                    this.updateListener.callback.onConsentResult(true, this.updateListener.manager.getConsentStatus());
                } else {
                    this.updateListener.manager.updateConsentStatus(this.updateListener.activity, consentStatus);
                    this.updateListener.callback.onConsentResult(false, this.updateListener.manager.getConsentStatus());
                }
            } else {
                this.updateListener.callback.onConsentResult(true, this.updateListener.manager.getConsentStatus());
            }
        }

    }
}
