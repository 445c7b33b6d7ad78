/*
 * Keeps one process-wide consent state built on the User Messaging Platform and on the IAB TCF
 * values held in default SharedPreferences. initialize creates the single instance: it blanks TCF
 * values older than 365 days, stores a label summarising the TCF purposes and fetches the UMP
 * ConsentInformation. requestConsentUpdate and showPrivacyOptions run the UMP forms and report
 * through ConsentResultCallback. A resolved status is recorded in SettingManager via
 * updateConsentStatus, and hasConsentStatus and isConsentObtained read it back from there.
 * getInstance returns null before initialize and again after reset.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import app.core.SettingManager;
import app.core.AppUtils;

public class ConsentManager {
    private ConsentInformation consentInfo;
    /**
     * Set only by initialize and cleared by reset.
     */
    private static ConsentManager instance;
    /**
     * True only after setupConsent obtained ConsentInformation; isConsentManagementEnabled checks
     * it, so the form calls and the has and is queries do too.
     */
    private boolean initialized = false;

    private ConsentManager() {
    }

    /**
     * index is 0-based, so index 0 is TCF purpose 1. A null string, or one too short for the
     * index, counts as no consent. Example: "0101" at index 1 holds '1', which gives true.
     */
    private boolean hasPurposeConsent(String consentString, int index) {
        try {
            if (consentString != null && consentString.length() > index) {
                char c = consentString.charAt(index);
                return c == '1';
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Once the TC string is older than 365 days, all three strings are blanked; getConsentString
     * then takes its LIMITED_ADS path when gdprApplies is 1. commit writes synchronously, so the
     * blanks are in place before setupConsent reads the label.
     */
    private void clearTcfPreferences(Context context) {
        try {
            if (isConsentOlderThan(context, 365)) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("IABTCF_TCString", "");
                editor.putString("IABTCF_PurposeConsents", "");
                editor.putString("IABTCF_PurposeLegitimateInterests", "");
                editor.commit();
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * UNKNOWN before setupConsent succeeds or after reset; otherwise the live UMP status.
     */
    final int getConsentStatus() {
        return this.consentInfo != null ? this.consentInfo.getConsentStatus() : ConsentInformation.ConsentStatus.UNKNOWN;
    }

    /**
     * Called from initialize. Old TCF data is expired before the label is built so the label
     * reflects the cleared values; initialized becomes true only if every step succeeds.
     */
    private void setupConsent(Context context) {
        try {
            if (context != null) {
                this.clearTcfPreferences(context);
                String googleAdsConsentCode = this.getConsentString(context);
                SettingManager.getInstance(context).putString("google_cmp_consent", googleAdsConsentCode);
                AppUtils.setUserProperty(context, "google_cmp_consent", googleAdsConsentCode);
                this.consentInfo = UserMessagingPlatform.getConsentInformation(context);
                this.initialized = true;
            } else {
                this.initialized = false;
            }
        } catch (Exception e) {
            this.initialized = false;
            AppUtils.logException(e);
        }
    }

    /**
     * A missing string, or one of 10 characters or fewer, returns false, so consent of unknown age
     * is never expired; the length check also keeps substring(1, 7) in range.
     */
    private boolean isConsentOlderThan(Context context, int numDays) {
        try {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            String googleTcfConsent = sharedPrefs.getString("IABTCF_TCString", "");

            if (googleTcfConsent.length() > 10) {
                // The creation time is stored base64-encoded in characters 1..6, in deciseconds
                String encodedTime = googleTcfConsent.replace("-", "+").replace("_", "/");
                encodedTime = encodedTime.substring(1, 7);
                String charSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
                long timestamp = 0;

                for (int i = 0; i < encodedTime.length(); i++) {
                    char c = encodedTime.charAt(i);
                    long charIndex = charSet.indexOf(c);
                    // Each character adds 6 bits, so six characters build a 36-bit count.
                    timestamp = timestamp * 64 + charIndex;
                }

                // Deciseconds times 100 gives milliseconds, comparable with currentTimeMillis.
                long timestampMillis = timestamp * 100;
                long currentTime = System.currentTimeMillis();
                long diff = currentTime - timestampMillis;
                // 86,400,000 ms per day fits in an int. The division floors, so an age of 365.9
                // days counts as 365 and is not older than 365.
                long daysOld = diff / (1000 * 60 * 60 * 24);
                return daysOld > numDays;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Does nothing when an instance exists or the context is null, so a later call with another
     * context keeps the first setup; reset must come first to rebuild.
     */
    public static void initialize(Context context) {
        if (instance == null && context != null) {
            instance = new ConsentManager();
            instance.setupConsent(context);
        }
    }

    /**
     * Only OBTAINED and NOT_REQUIRED are stored. The label is derived again from the current TCF
     * values; only a non-empty label that differs from the stored one, ignoring case, is saved,
     * set as a user property and logged. The event's status reads NOT_REQUIRED for every status
     * other than OBTAINED.
     */
    final void updateConsentStatus(Context context, int newStatus) {
        try {
            if (newStatus == ConsentInformation.ConsentStatus.OBTAINED) {
                SettingManager.getInstance(context).putString("googleAdsConsentStatus", "OBTAINED");
            } else if (newStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                SettingManager.getInstance(context).putString("googleAdsConsentStatus", "NOT_REQUIRED");
            }

            String existingConsentString = SettingManager.getInstance(context).getString("google_cmp_consent", "");
            String googleAdsConsentCode = this.getConsentString(context);

            if (googleAdsConsentCode.length() > 0 && !googleAdsConsentCode.equalsIgnoreCase(existingConsentString)) {
                SettingManager.getInstance(context).putString("google_cmp_consent", googleAdsConsentCode);
                Bundle params = new Bundle();
                params.putString("action", googleAdsConsentCode);
                params.putString("status", newStatus == ConsentInformation.ConsentStatus.OBTAINED ? "OBTAINED" : "NOT_REQUIRED");
                AppUtils.setUserProperty(context, "google_cmp_consent", googleAdsConsentCode);
                AppUtils.logEvent(context, "set_google_cmp_consent", params);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }

    }

    /**
     * Drops the singleton so initialize can build a new one; the values stored in SettingManager
     * are kept.
     */
    public void reset() {
        this.initialized = false;
        this.consentInfo = null;
        instance = null;
    }

    /**
     * On success, ConsentUpdateListener shows the form if UMP requires one, and
     * ConsentFormListener then reports. An update failure, a null activity or disabled management
     * report unresolved (true) at once, with the current status.
     */
    public void requestConsentUpdate(final Activity activity, final ConsentResultCallback callback) {
        try {
            if (activity != null && this.isConsentManagementEnabled(activity)) {
                ConsentDebugSettings debugSettings = (new ConsentDebugSettings.Builder(activity)).setDebugGeography(2).addTestDeviceHashedId("85209DD1B4AF5C8E7E236BB46EBCE633").addTestDeviceHashedId("D91214763935D572D2A0BA71442B81DB").build();
                ConsentRequestParameters parameter = (new ConsentRequestParameters.Builder()).build();
                this.consentInfo.requestConsentInfoUpdate(activity, parameter, new ConsentUpdateListener(this, activity, callback), new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        if (callback != null) {
                            callback.onConsentResult(true, getConsentStatus());
                        }

                    }
                });
            } else if (callback != null) {
                callback.onConsentResult(true, this.getConsentStatus());
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }

    }

    /**
     * With gdprApplies 1, purposes 2, 7, 9 and 10 (indexes 1, 6, 8 and 9) each need consent or
     * legitimate interest, or the label is LIMITED_ADS. After that, consent to purposes 1, 3 and 4
     * gives ALL_ADS, purpose 1 alone gives NP_ADS, and anything else gives LIMITED_ADS. An
     * exception gives ERR.
     */
    public String getConsentString(Context context) {
        String strReturn = "";
        try {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // -1 when the key is absent, which leads to UNKNOWN.
            int gdprApplies = sharedPrefs.getInt("IABTCF_gdprApplies", -1);
            String strConsents = sharedPrefs.getString("IABTCF_PurposeConsents", "0000000000");
            String strLegitimates = sharedPrefs.getString("IABTCF_PurposeLegitimateInterests", "0000000000");
            if (gdprApplies == 1) {
                boolean location = hasPurposeConsent(strConsents, 1) || hasPurposeConsent(strLegitimates, 1);
                boolean measurement = hasPurposeConsent(strConsents, 6) || hasPurposeConsent(strLegitimates, 6);
                boolean audience = hasPurposeConsent(strConsents, 8) || hasPurposeConsent(strLegitimates, 8);
                boolean dev_improve = hasPurposeConsent(strConsents, 9) || hasPurposeConsent(strLegitimates, 9);
                boolean limited_ads = location && measurement && audience && dev_improve;
                if (!limited_ads) {
                    strReturn = "LIMITED_ADS";
                } else {
                    boolean device_storage = hasPurposeConsent(strConsents, 0);
                    boolean create_profiles = hasPurposeConsent(strConsents, 2);
                    boolean select_ads = hasPurposeConsent(strConsents, 3);
                    boolean create_personalized_ads = create_profiles && select_ads;
                    // Example: with the required purposes met through legitimate interest and
                    // consents "1001000000", index 0 is '1' but index 2 is '0', so the label is
                    // NP_ADS.
                    boolean personalized_ads = device_storage && create_personalized_ads;

                    if (personalized_ads) {
                        strReturn = "ALL_ADS";
                    } else if (device_storage) {
                        strReturn = "NP_ADS";
                    } else {
                        strReturn = "LIMITED_ADS";
                    }
                }
            } else if (gdprApplies == 0) {
                strReturn = "NOT_IN_GDPR";
            } else {
                strReturn = "UNKNOWN";
            }
        } catch (Exception e) {
            AppUtils.logException(e);
            strReturn = "ERR";
        }
        return strReturn;
    }

    /**
     * True only when management is enabled and updateConsentStatus has stored OBTAINED or
     * NOT_REQUIRED.
     */
    public boolean hasConsentStatus(Context context) {
        return this.isConsentManagementEnabled(context) && SettingManager.getInstance(context).getString("googleAdsConsentStatus", "").length() > 0;
    }

    /**
     * Requires API 21 or higher, a successful setup and the allowGoogleConsentManagement setting,
     * which defaults to true.
     */
    public boolean isConsentManagementEnabled(Context context) {
        return Build.VERSION.SDK_INT >= 21 && this.initialized && SettingManager.getInstance(context).getBoolean("allowGoogleConsentManagement", true);
    }

    /**
     * Reads the stored status, not the live UMP one, so it stays true until updateConsentStatus
     * stores NOT_REQUIRED.
     */
    public boolean isConsentObtained(Context context) {
        return this.isConsentManagementEnabled(context) ? SettingManager.getInstance(context).getString("googleAdsConsentStatus", "").equalsIgnoreCase("OBTAINED") : false;
    }

    public boolean isPrivacyOptionsRequired(Context context) {
        return this.isConsentManagementEnabled(context) && this.consentInfo != null && this.consentInfo.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * The form is shown only when management is enabled and UMP reports privacy options as
     * required; its dismissal is handled as in ConsentFormListener.
     */
    public void showPrivacyOptions(final Activity activity, final ConsentResultCallback callback) {
        try {
            if (activity != null && this.isConsentManagementEnabled(activity) && this.isPrivacyOptionsRequired(activity)) {
                UserMessagingPlatform.showPrivacyOptionsForm(activity, new ConsentForm.OnConsentFormDismissedListener() {
                    public void onConsentFormDismissed(FormError formError) {
                        if (formError == null) {
                            int consentStatus = ConsentManager.this.getConsentStatus();
                            if (consentStatus != ConsentInformation.ConsentStatus.NOT_REQUIRED && consentStatus != ConsentInformation.ConsentStatus.OBTAINED) {
                                if (callback != null) {
                                    callback.onConsentResult(true, getConsentStatus());
                                }
                            } else {
                                ConsentManager.this.updateConsentStatus(activity, consentStatus);
                                if (callback != null) {
                                    callback.onConsentResult(false, getConsentStatus());
                                }
                            }
                        } else if (callback != null) {
                            callback.onConsentResult(true, getConsentStatus());
                        }

                    }
                });
            } else if (callback != null) {
                // When the form is not shown, the result counts as resolved if the status is 1 or
                // 3.
                callback.onConsentResult(this.getConsentStatus() != ConsentInformation.ConsentStatus.NOT_REQUIRED && this.getConsentStatus() != ConsentInformation.ConsentStatus.OBTAINED, this.getConsentStatus());
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }

    }

    public static ConsentManager getInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * notResolved is true when the status is neither NOT_REQUIRED nor OBTAINED or when a form or
     * update failed; in requestConsentUpdate it is also true when management is disabled.
     */
    public interface ConsentResultCallback {
        void onConsentResult(boolean notResolved, int consentStatus);
    }
}
