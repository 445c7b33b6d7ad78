package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

/**
 * Stand-in for com.google.android.ump.UserMessagingPlatform (User Messaging Platform). The user is
 * taken to be in the EEA and to accept the consent form: a consent info update reports consent as
 * REQUIRED until the form has been shown; the form then records OBTAINED, and, as the real
 * platform does, writes the IAB TCF v2 values (all purposes consented) to the default
 * SharedPreferences, where the app and the ads read them. The status persists across restarts.
 */
public final class UserMessagingPlatform {
    private static final String STORE = "ump_stand_in";
    private static final String KEY_STATUS = "consent_status";
    private static final String PURPOSES = "1111111111";
    private static final String BASE64URL = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    private static StandInConsentInformation consentInformation;

    private UserMessagingPlatform() {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        Context app = context.getApplicationContext();
        if (consentInformation == null || consentInformation.context != app) {
            consentInformation = new StandInConsentInformation(app);
        }
        return consentInformation;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, final ConsentForm.OnConsentFormDismissedListener listener) {
        final StandInConsentInformation info = (StandInConsentInformation) getConsentInformation(activity);
        // No form is displayed: when consent is required, acceptance is recorded at once, whereas
        // the real platform shows the form and records the user's choices.
        post(new Runnable() {
            @Override
            public void run() {
                if (info.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                    info.recordConsent();
                }
                if (listener != null) {
                    listener.onConsentFormDismissed(null);
                }
            }
        });
    }

    public static void showPrivacyOptionsForm(Activity activity, final ConsentForm.OnConsentFormDismissedListener listener) {
        final StandInConsentInformation info = (StandInConsentInformation) getConsentInformation(activity);
        post(new Runnable() {
            @Override
            public void run() {
                FormError error = null;
                if (info.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                    // The user reviews the choices and keeps them.
                    info.recordConsent();
                } else {
                    error = new FormError(3, "Privacy options form is not required.");
                }
                if (listener != null) {
                    listener.onConsentFormDismissed(error);
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** IAB TCF v2 core string header: version 2, then Created and LastUpdated in deciseconds. */
    static String buildTcString(long nowMillis) {
        // Only the version and the two timestamps are encoded; a TC string from the real platform
        // also carries the CMP, language, purpose and vendor sections.
        long deciseconds = nowMillis / 100;
        StringBuilder bits = new StringBuilder();
        appendBits(bits, 2, 6);
        appendBits(bits, deciseconds, 36);
        appendBits(bits, deciseconds, 36);
        while (bits.length() % 6 != 0) {
            bits.append('0');
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bits.length(); i += 6) {
            out.append(BASE64URL.charAt(Integer.parseInt(bits.substring(i, i + 6), 2)));
        }
        return out.toString();
    }

    private static void appendBits(StringBuilder bits, long value, int width) {
        for (int i = width - 1; i >= 0; i--) {
            bits.append(((value >> i) & 1) == 1 ? '1' : '0');
        }
    }

    private static final class StandInConsentInformation implements ConsentInformation {
        private final Context context;
        private int status;

        StandInConsentInformation(Context context) {
            this.context = context;
            this.status = store().getInt(KEY_STATUS, ConsentStatus.UNKNOWN);
        }

        private SharedPreferences store() {
            return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             final OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            // This update makes no network call and ignores params, so onFailure is never called;
            // the real update fetches consent information and can fail.
            post(new Runnable() {
                @Override
                public void run() {
                    if (status != ConsentStatus.OBTAINED) {
                        setStatus(ConsentStatus.REQUIRED);
                    }
                    if (onSuccess != null) {
                        onSuccess.onConsentInfoUpdateSuccess();
                    }
                }
            });
        }

        @Override
        public int getConsentStatus() {
            return status;
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            switch (status) {
                case ConsentStatus.OBTAINED:
                case ConsentStatus.REQUIRED:
                    return PrivacyOptionsRequirementStatus.REQUIRED;
                case ConsentStatus.NOT_REQUIRED:
                    return PrivacyOptionsRequirementStatus.NOT_REQUIRED;
                default:
                    return PrivacyOptionsRequirementStatus.UNKNOWN;
            }
        }

        void recordConsent() {
            // Only four IABTCF keys are written; the real platform writes more of them, such as
            // the CMP SDK id and the vendor consents.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putInt("IABTCF_gdprApplies", 1)
                    .putString("IABTCF_TCString", buildTcString(System.currentTimeMillis()))
                    .putString("IABTCF_PurposeConsents", PURPOSES)
                    .putString("IABTCF_PurposeLegitimateInterests", PURPOSES)
                    .commit();
            setStatus(ConsentStatus.OBTAINED);
        }

        private void setStatus(int value) {
            status = value;
            store().edit().putInt(KEY_STATUS, value).commit();
        }
    }
}
