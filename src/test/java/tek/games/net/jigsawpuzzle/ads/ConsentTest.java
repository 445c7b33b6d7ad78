/*
 * Robolectric tests for consent. App start must store obtained consent in SettingManager, a later
 * privacy-options request must report it as resolved, and stored IAB TCF data that has grown too
 * old must lower the stored ad consent. setUp starts a fresh process, builds a FragmentActivity
 * and resets StandInAdNetwork. load runs AdsLoader once and drains the main looper so that its
 * callback result can be read synchronously.
 */
package tek.games.net.jigsawpuzzle.ads;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.StandInAdNetwork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ads.AdsLoader;
import app.ads.ConsentManager;
import app.core.SettingManager;
import tek.games.net.jigsawpuzzle.AppStart;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Consent over the UMP stand-in is resolved before ads load, and its result is stored. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        AppStart.freshProcess();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StandInAdNetwork.reset();
    }

    private Object load() {
        // A one-element array lets the lambda store the callback result. It stays null if the
        // callback has not run once the looper drains.
        final Object[] result = {null};
        AdsLoader.getInstance(activity).load(activity, true, "test", r -> result[0] = r);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void consentIsObtainedAtTheStartBeforeAdsLoad() throws Exception {
        PuzzleListActivity list = AppStart.openList();

        SettingManager settings = SettingManager.getInstance(list);
        // Both stored strings and the ConsentManager check must agree that the start screen
        // resolved consent before any ads loaded.
        assertEquals("OBTAINED", settings.getString("googleAdsConsentStatus", ""));
        assertEquals("ALL_ADS", settings.getString("google_cmp_consent", ""));
        assertTrue(ConsentManager.getInstance().isConsentObtained(list));
        assertEquals(3, AdsLoader.getInstance(list).getConsentStatus(list));
    }

    @Test
    public void obtainedConsentCountsAsResolvedWhenNoPrivacyFormIsShown() {
        // An ads load runs first so consent is already settled before the privacy options are
        // requested.
        load();
        // With consent management switched off in settings, the obtained status alone must make
        // the callback report the consent as resolved.
        SettingManager.getInstance(activity).putString("allowGoogleConsentManagement", "false");
        // Starts as true, so the assertion also fails if the callback never runs.
        final boolean[] notResolved = {true};
        ConsentManager.getInstance().showPrivacyOptions(activity, (unresolved, status) -> notResolved[0] = unresolved);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notResolved[0]);
    }

    @Test
    public void consentOlderThanAYearIsDroppedToLimitedAds() {
        // Created 1970 (deciseconds since the epoch: 1), under GDPR, all purposes once consented.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_TCString", "CAAAAABAAAAAB")
                .putString("IABTCF_PurposeConsents", "1111111111")
                .putString("IABTCF_PurposeLegitimateInterests", "1111111111")
                .commit();
        // initialize reads the TCF values written above from the default shared preferences.
        // Because that consent is past a year old, it must rewrite google_cmp_consent to
        // LIMITED_ADS.
        ConsentManager.initialize(activity);
        assertEquals("LIMITED_ADS", SettingManager.getInstance(activity).getString("google_cmp_consent", ""));
    }
}
