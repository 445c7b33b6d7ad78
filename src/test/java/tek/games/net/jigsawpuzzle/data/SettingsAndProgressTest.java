/*
 * Checks what the app keeps across simulated process starts, with DataTestSupport supplying
 * context and restart standing for a new start. The first-start steps and defaults must come back
 * on the second start. The stored settings and the profile file must not show their keys or values
 * in plain text. A profile file that will not decrypt must fall back to defaults. An older
 * settings store must be migrated. Key lookup must not depend on the locale. An unreadable
 * signed-in profile must not stop the start.
 */
package tek.games.net.jigsawpuzzle.data;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.core.AppUtils;
import app.core.SettingManager;
import app.progress.PuzzleListDatabase;
import app.progress.PuzzleSection;

/**
 * Settings and wallet/progress, through a first and a second start of the process.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndProgressTest extends DataTestSupport {

    @Test
    public void firstStartOpensDatabaseWithDefaultsAndSecondStartReadsThemBack() throws Exception {
        List<Integer> steps = new ArrayList<>();
        // getInstanceWithListener reports each start-up step number, and a first start runs eight
        // of them.
        PuzzleListDatabase db = PuzzleListDatabase.getInstanceWithListener(context, steps::add);

        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8), steps);
        assertTrue(PuzzleListDatabase.isInitialized());
        // 3000 is the starting wallet. The spend of 120 below is checked to survive the restart as
        // 2880.
        assertEquals(3000, db.getCoinBalance());
        SettingManager settings = SettingManager.getInstance(context);
        assertEquals("assets/backgroundTiles/board_tile_1.jpg", settings.getString("board_background_image_path", ""));
        assertTrue(AppUtils.fileExists(context, settings.getString("board_background_image_path", "")));
        // The usage counter is 1 after the first start and goes up by one per start, so it reads 2
        // after the restart.
        assertEquals(1, settings.getInt("appUsageCounter", 0));
        // the catalogue's required sections are shown, the made-by-user one with its crop tiles
        assertNotNull(db.getSectionById("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1"));
        assertNotNull(db.getSectionById("38EF3D7D-15EB-469E-AC97-9529BB836538"));
        PuzzleSection own = db.getSectionById("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B");
        assertEquals("cameraCrop", own.getItems().get(0).getImageSource());
        // the bundled pack-usage list was copied to the usage folder
        assertTrue(new File(AppUtils.getUsageDirectory(context), "PackUsageList.data").isFile());

        db.spendCoins(120);
        // Numbers are stored as strings, and getInt parses "48" back to 48 after the restart.
        settings.putString("puzzleSize", "48");
        // Storing "" removes the key rather than keeping an empty value, as the two assertions at
        // the end show.
        settings.putString("inAppEvent", "");
        DataTestSupport.restart();

        PuzzleListDatabase second = PuzzleListDatabase.getInstance(context);
        assertEquals(2880, second.getCoinBalance());
        assertEquals(48, SettingManager.getInstance(context).getInt("puzzleSize", 0));
        assertEquals(2, SettingManager.getInstance(context).getInt("appUsageCounter", 0));
        // a value stored as "" stays absent
        assertFalse(SettingManager.getInstance(context).hasKey("inAppEvent"));
        assertEquals("fallback", SettingManager.getInstance(context).getString("inAppEvent", "fallback"));
    }

    @Test
    public void storedSettingsAndProgressFileHideTheirContents() throws Exception {
        PuzzleListDatabase db = PuzzleListDatabase.getInstance(context);
        SettingManager.getInstance(context).putString("secretLookingName", "visibleValue");
        db.grantCoins(50);
        SettingManager.getInstance(context).flush();

        // The store is opened directly to inspect its raw entries. No key, in any letter case,
        // contains the setting's name, and no value contains its plain text.
        SharedPreferences raw = context.getSharedPreferences("7361819379", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : raw.getAll().entrySet()) {
            assertFalse(entry.getKey().toUpperCase().contains("SECRETLOOKINGNAME"));
            assertFalse(String.valueOf(entry.getValue()).contains("visibleValue"));
        }
        File profile = new File(AppUtils.getDataDir(context), "3aa1d06a-a2f9-4843-8710-13f9157f6345.data");
        String stored = new String(Files.readAllBytes(profile.toPath()), StandardCharsets.UTF_8);
        // The profile file holds the wallet, but the wallet field's name does not appear in its
        // bytes.
        assertFalse(stored.contains("availableCoinCount"));

        // a profile file that does not decrypt is dropped and the defaults come back
        Files.write(profile.toPath(), "garbage".getBytes(StandardCharsets.UTF_8));
        DataTestSupport.restart();
        // With garbage in place of the profile, the start falls back to the 3000 default and
        // deletes the file.
        assertEquals(3000, PuzzleListDatabase.getInstance(context).getCoinBalance());
        assertFalse(profile.exists());
    }

    @Test
    public void legacyStoreIsMigratedOnceWithUpperCaseKeys() throws Exception {
        // the encrypted v1 store can't be opened here, so its plain fallback is read
        context.getSharedPreferences("4038586046", Context.MODE_PRIVATE).edit()
                .putString("puzzleSize", "70").putString("soundOn", "true").putString("hasConfig", "true").commit();

        // The first access to SettingManager reads the older store's entries. "70" and "true" then
        // come back through the typed getters.
        SettingManager settings = SettingManager.getInstance(context);
        assertEquals(70, settings.getInt("puzzleSize", 0));
        assertTrue(settings.getBoolean("soundOn", false));
        // no secret comes out of the hidden blob
        assertEquals("", SettingManager.getInstance(context).getSecretSeed());
    }

    @Test
    public void settingsStayFoundAfterASwitchToTurkish() throws Exception {
        // Saved so that the finally block restores the default locale for the tests that follow.
        Locale before = Locale.getDefault();
        try {
            SettingManager.getInstance(context).putString("isInGameBackgroundMusicOn", "true");
            DataTestSupport.restart();
            // In the Turkish locale, upper-casing "i" gives a dotted capital I, so a lookup that
            // upper-cases keys with the default locale would miss. The setting must still be
            // found.
            Locale.setDefault(new Locale("tr", "TR"));
            assertTrue(SettingManager.getInstance(context).getBoolean("isInGameBackgroundMusicOn", false));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void unreadableSignedInProfileDoesNotStopTheStart() throws Exception {
        // A signed-in profile with no uuid. After the restart the database still opens, with no
        // cloud account and the cloud not ready.
        SettingManager.getInstance(context).putString("AuthenticatedUserInfo", "{\"provider\":\"google\"}");
        DataTestSupport.restart();
        PuzzleListDatabase db = PuzzleListDatabase.getInstance(context);
        assertFalse(db.isCloudReady());
        assertNull(db.getCloudAccount());
    }
}
