/*
 * Runs the coin shop screens against the StandInAdNetwork and StandInPlayStore classes and a local
 * GameServer. Before each test, both of those classes are reset and the settings, database and
 * reward-video singletons are cleared. A test then runs the launcher until the database is
 * initialized, applies any settings and starts the shop. Helpers advance the main looper in 50 ms
 * steps with short real sleeps, because billing answers are posted to the looper and server
 * answers arrive from other threads.
 */
package tek.games.net.jigsawpuzzle.shop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.StandInPlayStore;
import com.google.android.gms.ads.StandInAdNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import app.ads.RewardVideoAds;
import app.core.SettingManager;
import app.core.UserInfo;
import app.progress.PuzzleListDatabase;
import gameserver.GameServer;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.InAppPurchaseActivity;
import tek.games.net.jigsawpuzzle.ui.activities.InAppPurchaseActivity_ND;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoinShopTest {

    private Activity shop;
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        StandInAdNetwork.reset();
        StandInPlayStore.reset();
        // A new app process: settings, wallet and a video loaded in an earlier test start afresh.
        clear(SettingManager.class);
        clear(PuzzleListDatabase.class);
        clear(RewardVideoAds.class);
    }

    /**
     * Sets the private static field named instance to null by reflection, so every cleared class
     * must keep its singleton in a field of that name.
     */
    private static void clear(Class<?> singleton) throws Exception {
        Field instance = singleton.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        // The GameServer only exists in tests that call startServer, so it may be null here.
        if (server != null) server.stop();
    }

    // ---- helpers ----

    private void run(long ms) throws InterruptedException {
        // Advances the looper in 50 ms steps until at least ms have passed, sleeping 3 ms between
        // steps. For example, run(500) makes 10 steps, and a value that is not a multiple of 50
        // rounds up, so run(120) gives 150 ms.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(3);
        }
    }

    /** The launcher loads the database, then the shop opens as "get coins" opens it. */
    private Activity open(Class<? extends Activity> screen, boolean sale, String... settings) throws Exception {
        IntroLoadingActivity intro = Robolectric.buildActivity(IntroLoadingActivity.class).setup().get();
        // Waits up to 200 rounds of idling with 25 ms sleeps, about 5 s of real time, for the
        // launcher to load the database. The loop asserts nothing, so a slow load only shows up in
        // later checks.
        for (int i = 0; i < 200 && !PuzzleListDatabase.isInitialized(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Settings come as key and value pairs; a trailing key without a value is ignored because
        // the loop needs i + 1 in range.
        for (int i = 0; i + 1 < settings.length; i += 2) {
            SettingManager.getInstance(intro).putString(settings[i], settings[i + 1]);
        }
        Intent intent = new Intent(intro, screen);
        if (sale) intent.putExtra("saleIsOn", true);
        shop = Robolectric.buildActivity(screen, intent).setup().visible().get();
        // 500 ms of looper time after setup lets posted work run, including the billing client's
        // posted connection and price answers.
        run(500);
        return shop;
    }

    private void startServer() throws Exception {
        // Port 0 lets the server take a free port. Its URL is stored under gameServerUrl using
        // shop as the context, so this must be called after open.
        server = GameServer.start(0);
        SettingManager.getInstance(shop).putString("gameServerUrl", server.getUrl());
    }

    private PuzzleListDatabase db() {
        return PuzzleListDatabase.getInstance(shop);
    }

    private RecyclerView tiles() {
        return shop.findViewById(R.id.coinPurchaseItems);
    }

    /**
     * Scrolls and runs 100 ms so the RecyclerView binds the tile, then asserts the holder exists
     * rather than failing later on a null.
     */
    private View tile(int index) throws Exception {
        tiles().scrollToPosition(index);
        run(100);
        RecyclerView.ViewHolder holder = tiles().findViewHolderForAdapterPosition(index);
        assertNotNull("tile " + index, holder);
        return holder.itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until a toast with this text shows (server answers come from other threads). */
    private void assertToast(int stringRes) throws Exception {
        String expected = shop.getString(stringRes);
        // Allows up to 100 rounds of run(50), about 5 s of looper time, before the final assertion
        // reports the latest toast.
        for (int i = 0; i < 100 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++) {
            run(50);
        }
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    // ---- coin packs ----

    @Test
    public void shopListsCoinPacksWithStorePrices() throws Exception {
        open(InAppPurchaseActivity.class, false);
        // Ten tiles with the free video tile first; prices are read from the store's SKU details,
        // as the $0.99 shown for the 1,000-coin tile shows.
        assertEquals(10, tiles().getAdapter().getItemCount());
        assertEquals("+1,000", text(tile(3), R.id.txtCoinItemLabel));
        assertEquals("$0.99", text(tile(3), R.id.txtCoinItemPrice));
        assertEquals("$4.95", text(tile(5), R.id.txtCoinItemPrice));
        assertEquals(shop.getString(R.string.free).toUpperCase(), text(tile(0), R.id.txtCoinItemPrice));
        assertEquals(View.GONE, shop.findViewById(R.id.imgLeftSaleLogo).getVisibility());
        assertEquals("1.0", ((TextView) shop.findViewById(R.id.txtAppVersion)).getText().toString());
    }

    @Test
    public void buyingWithoutPaymentGrantsNothing() throws Exception {
        open(InAppPurchaseActivity.class, false);
        int before = db().getCoinBalance();
        tile(3).performClick();
        run(500);
        assertEquals("billing is ready, so the store flow starts", View.GONE,
                shop.findViewById(R.id.lblTimedMessage).getVisibility());
        assertEquals(before, db().getCoinBalance());
        // This toast comes from BillingClient.launchBillingFlow when the store returns no
        // purchase, which also reports USER_CANCELED to the app.
        assertEquals("the store says why", "No payment made: this store takes no payments.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void testPurchaseIsRefusedByVerification() throws Exception {
        open(InAppPurchaseActivity_ND.class, false);
        startServer();
        int before = db().getCoinBalance();
        // The approved purchase reaches the app, but the server's verification refuses it, so the
        // balance must stay unchanged.
        StandInPlayStore.approveNextPurchase();
        tile(3).performClick();
        assertToast(R.string.purchase_verification_failed_1);
        assertEquals(before, db().getCoinBalance());

        // Left unconsumed, it is found on the next visit after the prices, and verified again.
        ShadowToast.reset();
        // The new shop is built from the existing process state, with no open call, so the same
        // database and running server are used.
        shop = Robolectric.buildActivity(InAppPurchaseActivity.class, new Intent(shop, InAppPurchaseActivity.class)).setup().get();
        assertToast(R.string.purchase_verification_failed_1);
        assertEquals(before, db().getCoinBalance());
    }

    // ---- free coins ----

    @Test
    public void rewardVideoGrantsCoins() throws Exception {
        open(InAppPurchaseActivity.class, false);
        int before = db().getCoinBalance();
        tile(0).performClick();
        run(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message dialog's text is read through its decor view, and the balance must rise by
        // the same 30 coins the message names.
        assertEquals("You earned 30 coins!", text(dialog.getWindow().getDecorView(), R.id.lblMessageText));
        assertEquals(before + 30, db().getCoinBalance());
    }

    @Test
    public void failedFillSaysNoVideo() throws Exception {
        StandInAdNetwork.setNoFillAll(true);
        open(InAppPurchaseActivity.class, false);
        int before = db().getCoinBalance();
        tile(0).performClick();
        assertToast(R.string.reward_video_not_available);
        assertEquals(before, db().getCoinBalance());
    }

    @Test
    public void adHocPanelWatchThenCollect() throws Exception {
        // This setting turns tile 0 into a 200-coin tile that opens the ad-hoc panel instead of
        // playing a video at once.
        open(InAppPurchaseActivity.class, false, "adhocVideosFixFive", "true");
        View panel = shop.findViewById(R.id.adHocRewardedVideoDialog);
        int before = db().getCoinBalance();
        assertEquals("+200", text(tile(0), R.id.txtCoinItemLabel));
        tile(0).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.findViewById(R.id.btnAdHocVideoWatch).performClick();
        run(500);
        assertEquals("the video only arms the collect button", before, db().getCoinBalance());
        assertEquals("Collect 200 coins", text(panel, R.id.btnAdHocVideoCollect));
        panel.findViewById(R.id.btnAdHocVideoCollect).performClick();
        run(300);
        assertEquals(before + 200, db().getCoinBalance());
        assertEquals("You earned 200 coins!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, panel.getVisibility());
    }

    // ---- restore, sale ----

    @Test
    public void restoreNeedsLoginThenSyncs() throws Exception {
        // With no server and no account, restore answers with the login toast.
        open(InAppPurchaseActivity_ND.class, false);
        shop.findViewById(R.id.btnRestoreProgress).performClick();
        assertToast(R.string.login_first_to_restore_score);

        startServer();
        // With a cloud account set and the server running, the same button now completes a sync.
        db().setCloudAccount(new UserInfo("google", "Test Player", "Test", "Player", "player@example.com", "player-1", ""));
        shop.findViewById(R.id.btnRestoreProgress).performClick();
        assertToast(R.string.sync_completed);
    }

    @Test
    public void saleExtraShowsSaleList() throws Exception {
        open(InAppPurchaseActivity.class, true);
        // With saleIsOn, the list has 8 tiles and the sale logo shows, against 10 tiles and a
        // hidden logo without it.
        assertEquals(8, tiles().getAdapter().getItemCount());
        assertEquals("+50", text(tile(0), R.id.txtCoinItemLabel));
        assertEquals("+1,500", text(tile(1), R.id.txtCoinItemLabel));
        assertEquals("$0.99", text(tile(1), R.id.txtCoinItemPrice));
        assertEquals(View.VISIBLE, shop.findViewById(R.id.imgLeftSaleLogo).getVisibility());
    }
}
