/*
 * Drives PuzzleListDatabase's cloud calls against a GameServer that each test starts on a free
 * port, with its URL written to the gameServerUrl setting before the database is fetched. Results
 * arrive through callbacks that set an AtomicReference, and DataTestSupport.await blocks until one
 * is set. DataTestSupport.restart runs before and after each test and resets process-wide state.
 * The tests cover wallet and purchase sync across two devices, failure reporting, a reply that
 * overtakes a later change, and catalogue refresh.
 */
package tek.games.net.jigsawpuzzle.data;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.core.SettingManager;
import app.core.UserInfo;
import app.progress.PuzzleItem;
import app.progress.PuzzleListDatabase;
import gameserver.GameServer;

/**
 * Sync calls against the game-server stand-in, and the list's catalogue refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {

    private Context context;
    private GameServer server;
    private PuzzleListDatabase db;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The restart comes first so that the database instance fetched below is new and sees the
        // URL written two lines down.
        DataTestSupport.restart();
        // Port 0 lets the system choose a free port, and getUrl reports the one chosen.
        server = GameServer.start(0);
        // Written before getInstance. Some tests later rewrite this setting mid-test to send calls
        // elsewhere.
        SettingManager.getInstance(context).putString("gameServerUrl", server.getUrl());
        db = PuzzleListDatabase.getInstance(context);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        DataTestSupport.restart();
    }

    private void signIn(String uuid) {
        // The account JSON carries only a provider and a uuid. Calls made under the same uuid
        // reach the same account on this test's server.
        db.setCloudAccount(UserInfo.fromJson("{\"provider\":\"google\",\"uuid\":\"" + uuid + "\"}"));
    }

    /**
     * Turns the callback-based sync into a blocking call. It returns whatever value the callback
     * passed, which the tests compare with Boolean.TRUE or Boolean.FALSE.
     */
    private Object syncAll() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        db.syncPurchasesAndProgress(result::set);
        return DataTestSupport.await(result);
    }

    @Test
    public void progressAndPurchasesReachTheServerAndComeBackOnAnotherDevice() throws Exception {
        AtomicReference<Object> known = new AtomicReference<>();
        db.restorePurchases(known::set);
        // Restoring purchases before any sign-in reports FALSE.
        assertEquals(Boolean.FALSE, DataTestSupport.await(known));   // not signed in

        signIn("777");
        assertEquals(Boolean.TRUE, syncAll());
        db.grantCoins(500);
        db.spendCoins(200);
        PuzzleItem pink = db.findPuzzleById("C3D4E5F6-0003-4A7B-8C9D-0E1F2A3B4C73").clone();
        db.addToPurchasedPuzzles(pink);
        assertEquals(Boolean.TRUE, syncAll());
        // Trace: the starting balance of 3000, plus the 500 grant, minus the 200 spend, gives
        // 3300. Adding pink to the purchased list does not change the balance.
        assertEquals(3300, db.getCoinBalance());

        known.set(null);
        db.restorePurchases(known::set);
        assertEquals(Boolean.TRUE, DataTestSupport.await(known));

        // a second device of the same account: its own wallet is replaced by the account's
        DataTestSupport.restart();
        // Clearing the settings store, the purchased-list file and the profile file leaves a fresh
        // local state, so everything asserted after the new sign-in must have come from the
        // server.
        context.getSharedPreferences("7361819379", Context.MODE_PRIVATE).edit().clear().commit();
        new java.io.File(context.getFilesDir(), "750BF63D-EE94-4505-AA5F-BB6684AC43D4.list").delete();
        new java.io.File(app.core.AppUtils.getDataDir(context), "3aa1d06a-a2f9-4843-8710-13f9157f6345.data").delete();
        // The settings were cleared, so the server URL has to be written again before the database
        // is fetched.
        SettingManager.getInstance(context).putString("gameServerUrl", server.getUrl());
        db = PuzzleListDatabase.getInstance(context);
        // The fresh device has not bought pink before it signs in.
        assertFalse(db.isPurchased(pink.getPuzzleId()));
        signIn("777");
        assertEquals(Boolean.TRUE, syncAll());
        assertEquals(3300, db.getCoinBalance());
        assertTrue(db.isPurchased(pink.getPuzzleId()));
        // The purchased-puzzles section is shown again once the synced purchase lands.
        assertNotNull(db.getSectionById("750BF63D-EE94-4505-AA5F-BB6684AC43D4"));

        // the server refuses every purchase verification, so a signed-in removal is refused
        AtomicReference<Object> removed = new AtomicReference<>();
        db.removeFromPurchasedPuzzles(pink.getPuzzleId(), removed::set);
        assertEquals(Boolean.FALSE, DataTestSupport.await(removed));
        // The refused removal leaves the puzzle purchased on this device.
        assertTrue(db.isPurchased(pink.getPuzzleId()));
    }

    @Test
    public void failedSyncIsNotReportedAsChangedAfterAGoodOne() throws Exception {
        signIn("888");
        assertEquals(Boolean.TRUE, syncAll());
        // With the server gone, the sync cannot connect, and it must report FALSE rather than
        // repeat the earlier TRUE.
        server.stop();
        assertEquals(Boolean.FALSE, syncAll());
    }

    @Test
    public void aReplyToAnEarlierSyncKeepsALaterChangeQueued() throws Exception {
        signIn("999");
        assertEquals(Boolean.TRUE, syncAll());
        db.grantCoins(500);                 // its sync goes out with the first change only
        // A server started and stopped at once gives a URL that nothing listens on, so any call
        // sent there fails.
        GameServer down = GameServer.start(0);
        down.stop();
        SettingManager.getInstance(context).putString("gameServerUrl", down.getUrl());
        db.spendCoins(200);              // the sync of the second change fails
        SettingManager.getInstance(context).putString("gameServerUrl", server.getUrl());
        AtomicReference<Object> answered = new AtomicReference<>();
        db.restorePurchases(answered::set);  // answered after both replies
        DataTestSupport.await(answered);
        // The spend whose send failed is still queued and goes out in this sync. 3000 + 500 - 200
        // = 3300 shows it was not dropped when the grant's reply arrived.
        assertEquals(Boolean.TRUE, syncAll());
        assertEquals(3300, db.getCoinBalance());
    }

    @Test
    public void ownPuzzlesBringAndTakeTheirSectionWhenTheCatalogueGivesItNoTiles() throws Exception {
        // The same section id as MADE_BY_YOU in PuzzleListTest.
        String madeByYou = "82CCB2D9-4828-4D33-AB2A-589EA39C2F4B";
        // The catalogue lists this section with an empty items array, so after the refresh the
        // section stays hidden until a user puzzle fills it.
        server.putCatalogSection(new JSONObject("{\"id\":\"" + madeByYou + "\",\"title\":\"Made by You\",\"items\":[]}"));
        AtomicReference<Object> done = new AtomicReference<>();
        db.refreshAllDataFromRemoteSource(done::set, null);
        assertEquals(Boolean.TRUE, DataTestSupport.await(done));
        db.getSections(true);
        assertNull(db.getSectionById(madeByYou));
        List<String> events = new ArrayList<>();
        // The recorder writes each change notification as "added <id>", "removed <id>" or "updated
        // <id>", which is the form the assertions compare against.
        db.addDataChangedListener(DataTestSupport.recorder(events));

        PuzzleItem own = PuzzleItem.create("today", "USER-PUZZLE-1", "/tmp/x.jpg", true);
        db.addToMadeByUserPuzzles(own);
        assertTrue(db.removeFromMadeByUserPuzzles(own.getPuzzleId()));
        // Exactly two events: the first own puzzle brings the section in, and removing that puzzle
        // takes the section out.
        assertEquals(List.of("added " + madeByYou, "removed " + madeByYou), events);
    }

    @Test
    public void catalogueRefreshAppliesServerSectionsAndTodaysPuzzles() throws Exception {
        // The new section holds one puzzle whose image is an asset URL, so after the refresh it
        // can be found by id.
        server.putCatalogSection(new JSONObject("{\"id\":\"9F8E7D6C-0000-4000-8000-000000000001\",\"title\":\"New\","
                + "\"items\":[{\"id\":\"NEW-PUZZLE-1\",\"title\":\"Fresh\",\"imageUrl\":\"file:///android_asset/puzzles/puzzle_5.jpg\"}]}"));
        List<String> events = new ArrayList<>();
        db.getSections(true);
        db.addDataChangedListener(DataTestSupport.recorder(events));
        List<Integer> steps = new ArrayList<>();
        AtomicReference<Object> done = new AtomicReference<>();
        // The second callback collects the step numbers the refresh reports as it goes.
        db.refreshAllDataFromRemoteSource(done::set, steps::add);

        assertEquals(Boolean.TRUE, DataTestSupport.await(done));
        // The refresh reports exactly two steps, in order.
        assertEquals(List.of(1, 2), steps);
        assertNotNull(db.findPuzzleById("NEW-PUZZLE-1"));
        // The server time comes from the server's reply, so it lies within a minute of the local
        // clock.
        assertTrue(db.getServerTime() > System.currentTimeMillis() - 60000);
        assertTrue(events.contains("added 9F8E7D6C-0000-4000-8000-000000000001"));
        // The bundled section is updated rather than added. Its first item afterwards has an id
        // beginning E5F6A7B8, placed there by the refresh.
        assertTrue(events.contains("updated 6B2FBDD1-F331-44BC-8D49-5A797A86E0E1"));
        assertTrue(db.getSectionById("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1").getItems().get(0).getPuzzleId().startsWith("E5F6A7B8"));

        // the synced catalogue is what the next start reads
        DataTestSupport.restart();
        // No refresh is called after this restart, yet the new puzzle is still found, so the
        // refreshed catalogue was stored locally.
        assertNotNull(PuzzleListDatabase.getInstance(context).findPuzzleById("NEW-PUZZLE-1"));
    }
}
