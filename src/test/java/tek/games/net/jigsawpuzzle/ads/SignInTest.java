/*
 * Robolectric test that walks sign-in end to end. The intro screen initializes PuzzleListDatabase,
 * a GameServer started on port 0 becomes the app's server through the gameServerUrl setting, and
 * leaving the shop after a purchase shows a prompt whose positive button signs in. The test then
 * checks that the signed-in account, the database's cloud account and the server's record agree.
 * It also checks that sign-out plus clearCloudAccount leave no account in the database, in the
 * settings or in GoogleSignIn. The server is kept in a field so tearDown stops it even when an
 * assertion fails.
 */
package tek.games.net.jigsawpuzzle.ads;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.StandInPlayStore;
import com.google.android.gms.ads.StandInAdNetwork;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import app.core.SettingManager;
import app.core.UserInfo;
import app.progress.PuzzleListDatabase;
import gameserver.GameServer;
import tek.games.net.jigsawpuzzle.AppStart;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.InAppPurchaseActivity;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The exit prompt signs in the stand-in account, which syncs with the server; sign-out clears it. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        AppStart.freshProcess();
        StandInAdNetwork.reset();
        StandInPlayStore.reset();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Advances the main looper in 50 ms steps, with a short real sleep between them so work on
     * other threads can post back. The time is rounded up to whole steps: run(120) makes three
     * steps, at t = 0, 50 and 100.
     */
    private static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(3);
        }
    }

    /** Asks the server, through the app's own account check, whether it knows the signed-in account. */
    private static boolean serverKnowsAccount(PuzzleListDatabase db) throws InterruptedException {
        // Makes up to 40 attempts, each waiting up to 40 × 50 ms = 2 s for the callback. Only a
        // TRUE answer counts, so no reply or FALSE starts another attempt, and the method returns
        // false after all attempts.
        for (int attempt = 0; attempt < 40; attempt++) {
            final Object[] answer = {null};
            db.restorePurchases(result -> answer[0] = result);
            for (int i = 0; i < 40 && answer[0] == null; i++) run(50);
            if (Boolean.TRUE.equals(answer[0])) return true;
        }
        return false;
    }

    @Test
    public void exitPromptSignsInAndSyncsThenSignOutClears() throws Exception {
        IntroLoadingActivity intro = Robolectric.buildActivity(IntroLoadingActivity.class).setup().get();
        // run(25) makes a single 50 ms step, so this waits up to 200 steps for the intro screen to
        // initialize the database.
        for (int i = 0; i < 200 && !PuzzleListDatabase.isInitialized(); i++) run(25);
        server = GameServer.start(0);
        // The server URL is stored before the shop screen is built.
        SettingManager.getInstance(intro).putString("gameServerUrl", server.getUrl());
        InAppPurchaseActivity shop = Robolectric.buildActivity(InAppPurchaseActivity.class,
                new Intent(intro, InAppPurchaseActivity.class)).setup().visible().get();
        run(500);
        PuzzleListDatabase db = PuzzleListDatabase.getInstance(shop);
        // No cloud account exists before the prompt, so the later true result comes from the
        // sign-in.
        assertFalse(db.isCloudReady());

        // Leaving after a purchase (the server stand-in verifies none, so the screen is marked here).
        Field purchaseMade = InAppPurchaseActivity.class.getDeclaredField("purchaseMade");
        // The field is private, so reflection makes it writable before onBackPressed takes the
        // after-purchase path that shows the prompt.
        purchaseMade.setAccessible(true);
        purchaseMade.setBoolean(shop, true);
        shop.onBackPressed();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.btnMessagePositive).performClick();
        run(500);

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(shop);
        assertNotNull(account);
        assertTrue(db.isCloudReady());
        assertEquals(account.getEmail(), db.getCloudAccount().getEmail());
        // The account must exist on the server too, not only locally, which is checked through
        // restorePurchases.
        assertTrue(serverKnowsAccount(db));

        GoogleSignIn.signOut(shop);
        // Both sign-outs are needed: one clears GoogleSignIn and the other clears the database's
        // account and the UserInfo kept in settings.
        db.clearCloudAccount();
        assertFalse(db.isCloudReady());
        assertNull(UserInfo.loadFromSettings(shop));
        assertNull(GoogleSignIn.getLastSignedInAccount(shop));
    }
}
