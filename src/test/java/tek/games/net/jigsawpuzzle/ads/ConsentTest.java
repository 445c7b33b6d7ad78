package tek.games.net.jigsawpuzzle.ads;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.StandInAdNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ads.AdsLoader;
import app.ads.ConsentManager;
import app.core.SettingManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24: consent over the UMP stand-in is resolved before ads load, and its result is stored. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StandInAdNetwork.reset();
    }

    @After
    public void tearDown() {
        if (ConsentManager.getInstance() != null) {
            ConsentManager.getInstance().reset();
        }
    }

    private Object load() {
        final Object[] result = {null};
        AdsLoader.getInstance(activity).load(activity, true, "test", r -> result[0] = r);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void consentIsObtainedBeforeAdsLoad() {
        assertEquals(Boolean.TRUE, load());

        SettingManager settings = SettingManager.getInstance(activity);
        assertEquals("OBTAINED", settings.getString("googleAdsConsentStatus", ""));
        assertEquals("ALL_ADS", settings.getString("google_cmp_consent", ""));
        assertTrue(ConsentManager.getInstance().isConsentObtained(activity));
        assertEquals(3, AdsLoader.getInstance(activity).getConsentStatus(activity));
    }

    @Test
    public void obtainedConsentCountsAsResolvedWhenNoPrivacyFormIsShown() {
        load();
        SettingManager.getInstance(activity).putString("allowGoogleConsentManagement", "false");
        final boolean[] notResolved = {true};
        try {
            ConsentManager.getInstance().showPrivacyOptions(activity, (unresolved, status) -> notResolved[0] = unresolved);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(notResolved[0]);
        } finally {
            SettingManager.getInstance(activity).putString("allowGoogleConsentManagement", "true");
        }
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
        ConsentManager.initialize(activity);
        assertEquals("LIMITED_ADS", SettingManager.getInstance(activity).getString("google_cmp_consent", ""));
    }
}
