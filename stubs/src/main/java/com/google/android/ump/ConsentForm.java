package com.google.android.ump;

/** Stand-in for com.google.android.ump.ConsentForm (User Messaging Platform): its dismissal listener. */
public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
