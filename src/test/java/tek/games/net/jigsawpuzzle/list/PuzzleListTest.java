/*
 * Drives the puzzle list screen the way the app reaches it. IntroLoadingActivity is launched with
 * an intent, AppStart.launched gives back the intent it started, and that intent builds a visible
 * PuzzleListActivity, which runs for 4.5 s of looper time before any assertion. Helpers find a
 * section's row and a tile by scrolling the RecyclerViews and idling, read the latest showing
 * dialog, click its buttons, and poll for the next started activity. The database and settings
 * persist from one test to the next, so tearDown restores purchases, progress, sort order and
 * balance, and the ad network's fill switch is reset around every test.
 */
package tek.games.net.jigsawpuzzle.list;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.StandInAdNetwork;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import app.ads.RewardVideoAds;
import app.core.SettingManager;
import app.progress.PuzzleItem;
import app.progress.PuzzleListDatabase;
import app.progress.PuzzleSection;
import dialogs.MessageDialog;
import dialogs.PurchaseDialog;
import dialogs.PuzzleItemDialog;
import dialogs.PuzzlePackDialog;
import dialogs.RewardDialog;
import tek.games.net.jigsawpuzzle.AppStart;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.InAppPurchaseActivity;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleCategoryActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleHistoryActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleSectionActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The puzzle list as the app reaches it: the launcher opens the database and starts the list.
 */
@RunWith(RobolectricTestRunner.class)
public class PuzzleListTest {
    /**
     * Section ids used to find rows. HISTORY is the same id as PAUSED in UserListsAndStatsTest,
     * and a paused puzzle brings its row in.
     */
    static final String FEATURED = "38EF3D7D-15EB-469E-AC97-9529BB836538";
    static final String PACKS = "463A187A-030A-461E-AC81-04654C980685";
    static final String MADE_BY_YOU = "82CCB2D9-4828-4D33-AB2A-589EA39C2F4B";
    static final String HISTORY = "E777052E-BE76-49E8-B994-5A06544D138B";
    static final String FAVOURITES = "F415F0A1-1FC6-4BF7-877F-D4D77EBBD810";

    /**
     * Set by openFrom. tearDown skips its clean-up while this is still null, meaning no screen was
     * opened.
     */
    private PuzzleListActivity list;
    private ActivityController<PuzzleListActivity> controller;

    @Before
    public void setUp() {
        // Clears any no-fill state left by an earlier test, so interstitials can load again.
        StandInAdNetwork.reset();
    }

    // The database and settings outlive a test: progress, purchases and the sort order go back,
    // the coin balance stays.
    @After
    public void tearDown() {
        StandInAdNetwork.reset();
        if (list != null) {
            // The balance is read before the reset because the reset takes it to 0. awardCoins
            // then pays the same amount back.
            int balance = coins();
            db().resetPurchasesAndProgress();
            db().awardCoins(balance);
            settings().putString("sortItemsByCompletedLast", "false");
            // Puts the featured section back in its default order along with the setting, so a
            // completed-last sort from one test does not carry into the next.
            section(FEATURED).sortDefault();
        }
    }

    // ---- helpers ----

    private void run(long ms) throws InterruptedException {
        // Advances the main looper in 50 ms steps, so run(300) is six steps. The short real sleep
        // gives background threads time to post their results before the next step.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(3);
        }
    }

    private SettingManager settings() {
        // Uses the current list screen as its context, so it can only be called after open.
        return SettingManager.getInstance(list);
    }

    /** The launcher (opened with extras), then the list screen it starts, run past its start-up steps. */
    private PuzzleListActivity open(Bundle extras, String... settings) throws Exception {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), IntroLoadingActivity.class);
        // Extras, when given, ride on the launch intent that the launcher reads.
        return openFrom(extras != null ? launch.putExtras(extras) : launch, settings);
    }

    private PuzzleListActivity openFrom(Intent launch, String... settings) throws Exception {
        // setup runs the launcher through create, start and resume, which lets it open the
        // database and start the next screen.
        IntroLoadingActivity intro = Robolectric.buildActivity(IntroLoadingActivity.class, launch).setup().get();
        Intent next = AppStart.launched(intro);
        // Every path in this class expects the launcher to go on to the list screen.
        assertEquals(PuzzleListActivity.class.getName(), next.getComponent().getClassName());
        // The settings come as key, value pairs, and a trailing unpaired key is skipped. They are
        // written after the launcher has run but before the list screen is built, so the list
        // screen reads them.
        for (int i = 0; i + 1 < settings.length; i += 2) {
            SettingManager.getInstance(intro).putString(settings[i], settings[i + 1]);
        }
        // visible attaches the window, so views are measured and laid out, which
        // findViewHolderForAdapterPosition needs.
        controller = Robolectric.buildActivity(PuzzleListActivity.class, next).setup().visible();
        list = controller.get();
        // 4500 ms (90 looper steps) lets the screen's start-up work and any arrival dialog or ad
        // settle.
        run(4500);
        return list;
    }

    private PuzzleListDatabase db() {
        return PuzzleListDatabase.getInstance(list);
    }

    private RecyclerView rows() {
        return list.findViewById(R.id.puzzleLists);
    }

    private int sectionPosition(String uuid) {
        // The index in getSections(false) is used as the adapter position, which assumes the rows
        // follow that order. Ids are compared ignoring case.
        List<PuzzleSection> sections = db().getSections(false);
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).getUuid().equalsIgnoreCase(uuid)) return i;
        }
        return -1;
    }

    private PuzzleSection section(String uuid) {
        // For a missing section, sectionPosition gives -1 and get throws
        // IndexOutOfBoundsException.
        return db().getSections(false).get(sectionPosition(uuid));
    }

    private View row(String uuid) throws Exception {
        int pos = sectionPosition(uuid);
        assertTrue("section " + uuid + " is listed", pos >= 0);
        // The row is scrolled into view first because a position that is off screen has no bound
        // view holder.
        rows().scrollToPosition(pos);
        run(300);
        RecyclerView.ViewHolder holder = rows().findViewHolderForAdapterPosition(pos);
        assertNotNull("row " + uuid + " is laid out", holder);
        return holder.itemView;
    }

    private View tile(String uuid, int index) throws Exception {
        RecyclerView tiles = row(uuid).findViewById(R.id.lstHorizontalRow);
        // The same scroll-then-find approach, inside the row's horizontal list.
        tiles.scrollToPosition(index);
        run(300);
        RecyclerView.ViewHolder holder = tiles.findViewHolderForAdapterPosition(index);
        assertNotNull("tile " + index + " of " + uuid, holder);
        return holder.itemView;
    }

    private int indexOf(String uuid, String puzzleId) {
        List<PuzzleItem> items = section(uuid).getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getPuzzleId().equals(puzzleId)) return i;
        }
        return -1;
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing counts, so a dismissed latest dialog reads as null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void click(Dialog dialog, int id) throws Exception {
        dialog.findViewById(id).performClick();
        // 600 ms lets the click's work finish, along with any dialog or activity it starts.
        run(600);
    }

    private Intent nextStarted() throws Exception {
        Intent intent = null;
        // Polls for up to 40 × 50 ms = 2 s and returns null if nothing started.
        // getNextStartedActivity hands each started intent over only once.
        for (int i = 0; i < 40 && intent == null; i++) {
            run(50);
            intent = shadowOf(list).getNextStartedActivity();
        }
        return intent;
    }

    private int coins() {
        return db().getCoinBalance();
    }

    // ---- browse ----

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void browseShowsRowsOfTilesWithThumbnailsAndRelaysOnRotation() throws Exception {
        // The test runs at 640x360 dp landscape, so switching to portrait later changes the tile
        // width.
        open(null);
        View featuredTile = tile(FEATURED, 0);
        RecyclerView tiles = row(FEATURED).findViewById(R.id.lstHorizontalRow);
        assertEquals(section(FEATURED).getItems().size(), tiles.getAdapter().getItemCount());
        ImageView thumbnail = featuredTile.findViewById(R.id.imgListItemThumbnail);
        Drawable image = null;
        // Thumbnails load in the background, so the drawable is polled for up to 6 s.
        for (int i = 0; i < 60 && image == null; i++) {
            run(100);
            image = thumbnail.getDrawable();
        }
        assertNotNull("the thumbnail is loaded", image);
        // scrolled away from the top the header hides; back at the top it returns
        View header = list.findViewById(R.id.pnlHeader);
        // Scrolling to the last row hides the header, and scrolling back to the top shows it
        // again.
        rows().smoothScrollToPosition(rows().getAdapter().getItemCount() - 1);
        run(2000);
        assertEquals(View.GONE, header.getVisibility());
        rows().smoothScrollToPosition(0);
        run(2000);
        assertEquals(View.VISIBLE, header.getVisibility());

        // a pack tile loads its alternate thumbnails and gets ready to flip
        List<PuzzleItem> packs = section(PACKS).getItems();
        // The loop picks the first pack with at least two children, because the flipper needs a
        // second thumbnail.
        int pack = 0;
        while (packs.get(pack).getSubItems().size() < 2) pack++;
        View flipper = tile(PACKS, pack).findViewById(R.id.pnlImgListItemThumbnailFlipper);
        // The tag becomes "CAN_FLIP" once the alternate thumbnails have loaded. It is polled for
        // up to 6 s.
        for (int i = 0; i < 60 && flipper.getTag() == null; i++) run(100);
        assertEquals("CAN_FLIP", flipper.getTag());

        int width = featuredTile.getLayoutParams().width;
        // "+port" adds the portrait qualifier to the current ones, and configurationChange
        // delivers it to the running activity.
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        run(500);
        // The same instance after the change shows the screen handled the configuration itself
        // rather than being recreated.
        assertSame("the screen handles rotation itself", list, controller.get());
        assertNotEquals("rows are laid out for the new width", width, tile(FEATURED, 0).getLayoutParams().width);
    }

    @Test
    public void packTileShowsItsProgressOnceAPuzzleIsCompleted() throws Exception {
        open(null);
        List<PuzzleItem> packs = section(PACKS).getItems();
        int pack = 0;
        while (packs.get(pack).getSubItems().size() < 2) pack++;
        // Before any progress is recorded, the pack's progress holder is hidden.
        assertEquals(View.GONE, tile(PACKS, pack).findViewById(R.id.pnlPuzzlePackProgressHolder).getVisibility());
        PuzzleItem child = packs.get(pack).getSubItems().get(0);
        // Records one child as played under the pack's id.
        db().recordPuzzleProgress(child.getPuzzleId(), 16, 10, packs.get(pack).getPuzzleId(), 1, false, 60);
        // Opening again rebinds the tiles, so the count reads 1 out of the pack's child total.
        open(null);
        View tile = tile(PACKS, pack);
        assertEquals(View.VISIBLE, tile.findViewById(R.id.pnlPuzzlePackProgressHolder).getVisibility());
        assertEquals("1/" + packs.get(pack).getSubItems().size(),
                ((TextView) tile.findViewById(R.id.txtPuzzlePackProgressCount)).getText().toString());
    }

    // ---- tap a tile ----

    @Test
    public void tapOpensCategoryForPackAndCropForOwnPuzzleTile() throws Exception {
        open(null);
        int pack = -1;
        List<PuzzleItem> packs = section(PACKS).getItems();
        // Picks the first pack with any children.
        for (int i = 0; i < packs.size() && pack < 0; i++) {
            if (packs.get(i).getSubItems().size() > 0) pack = i;
        }
        assertTrue("the catalogue has a pack", pack >= 0);
        tile(PACKS, pack).performClick();
        Intent category = nextStarted();
        assertEquals(PuzzleCategoryActivity.class.getName(), category.getComponent().getClassName());
        // The pack goes to the category screen as a Bundle under "PuzzleListSectionItem".
        assertEquals(packs.get(pack).getPuzzleId(), PuzzleItem.fromBundle(category.getBundleExtra("PuzzleListSectionItem")).getPuzzleId());

        // The made-by-you row holds a tile whose puzzle id is "cameraCrop". Tapping it starts a
        // screen with that value as the imageSource extra.
        tile(MADE_BY_YOU, indexOf(MADE_BY_YOU, "cameraCrop")).performClick();
        Intent crop = nextStarted();
        assertEquals("cameraCrop", crop.getStringExtra("imageSource"));
    }

    // ---- play from the details dialog ----

    @Test
    public void playFromDetailsStartsThePlayScreen() throws Exception {
        open(null);
        PuzzleItem free = db().findPuzzleById("B2C3D4E5-0002-4F6A-9B0C-1D2E3F4A5B62");
        // Chosen because it is already unlocked, so a tap opens the details dialog, not the
        // purchase dialog.
        assertTrue(free.isUnlocked(true));
        tile(FEATURED, indexOf(FEATURED, free.getPuzzleId())).performClick();
        run(300);
        Dialog details = dialog();
        assertTrue(details instanceof PuzzleItemDialog);
        click(details, R.id.btnPuzzleItemPlay);
        Intent play = nextStarted();
        assertEquals(PuzzlePlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(free.getPuzzleId(), PuzzleItem.fromBundle(play.getBundleExtra("puzzleItem")).getPuzzleId());
        // The play intent carries the item bundle, its id, a metadata path and a positive coin
        // award, and the list finishes as play starts.
        assertEquals(free.getPuzzleId(), play.getStringExtra("puzzleUUID"));
        assertTrue(play.getStringExtra("metaDataPath").length() > 0);
        assertTrue(play.getIntExtra("puzzleCoinAward", 0) > 0);
        assertTrue(list.isFinishing());
    }

    // ---- buy or unlock with coins ----

    @Test
    public void lockedPuzzleNeedsCoinsThenBuysWithCoins() throws Exception {
        open(null);
        // a new player's coins fall short of one shipped puzzle: its "get coins" opens the shop
        PuzzleItem pricey = db().findPuzzleById("C3D4E5F6-0003-4A7B-8C9D-0E1F2A3B4C73");
        // The price is above the balance, so the purchase dialog hides its buy button and offers
        // only the way to get coins.
        assertTrue(coins() < pricey.getPrice());
        tile(PACKS, indexOf(PACKS, pricey.getPuzzleId())).performClick();
        run(300);
        Dialog purchase = dialog();
        assertTrue(purchase instanceof PurchaseDialog);
        // Fails if a toast with this text was shown.
        assertFalse("no debug toast", ShadowToast.showedToast("showPuzzlePurchaseDialog -> " + pricey.getTitle()));
        assertEquals(View.GONE, purchase.findViewById(R.id.btnPurchaseBuy).getVisibility());
        click(purchase, R.id.btnPurchaseGetCoins);
        assertEquals(InAppPurchaseActivity.class.getName(), nextStarted().getComponent().getClassName());

        String lockedId = "B2C3D4E5-0003-4F6A-9B0C-1D2E3F4A5B63";
        PuzzleItem locked = db().findPuzzleById(lockedId);
        // This puzzle is locked but affordable. Buying it takes exactly its price and then opens
        // its details dialog.
        assertFalse(locked.isUnlocked(true));
        int before = coins();
        tile(FEATURED, indexOf(FEATURED, lockedId)).performClick();
        run(300);
        click(dialog(), R.id.btnPurchaseBuy);
        assertEquals(before - locked.getPrice(), coins());
        assertTrue(db().findPuzzleById(lockedId).isUnlocked(true));
        assertTrue("the bought puzzle opens", dialog() instanceof PuzzleItemDialog);
    }

    // ---- delete a user puzzle ----

    @Test
    public void longPressDeletesOwnPuzzleAfterConfirm() throws Exception {
        open(null);
        // A random id, so the new puzzle cannot collide with one already in the made-by-you row.
        String id = UUID.randomUUID().toString();
        PuzzleItem own = PuzzleItem.create("mine", id, "assets/puzzles/puzzle_1.jpg", true);
        db().addToMadeByUserPuzzles(own);
        // Lets the change notification reach the list before the tile is looked up.
        run(500);
        int index = indexOf(MADE_BY_YOU, id);
        assertTrue(index >= 0);
        tile(MADE_BY_YOU, index).performLongClick();
        run(300);
        Dialog confirm = dialog();
        assertTrue(confirm instanceof MessageDialog);
        click(confirm, R.id.btnMessagePositive);
        // After confirming, the puzzle is gone from the section, and the row's adapter count still
        // matches the section.
        assertEquals(-1, indexOf(MADE_BY_YOU, id));
        RecyclerView tiles = row(MADE_BY_YOU).findViewById(R.id.lstHorizontalRow);
        assertEquals(section(MADE_BY_YOU).getItems().size(), tiles.getAdapter().getItemCount());
    }

    // ---- see all, history ----

    @Test
    public void seeAllOpensSectionAndPausedRowOpensHistory() throws Exception {
        open(null);
        // "See all" starts the section screen with the section's id as "SectionUUID".
        row(FEATURED).findViewById(R.id.pnlRowSeeAll).performClick();
        Intent section = nextStarted();
        assertEquals(PuzzleSectionActivity.class.getName(), section.getComponent().getClassName());
        assertEquals(FEATURED, section.getStringExtra("SectionUUID"));

        // Pausing a featured puzzle brings in the paused row, whose "see all" link opens the
        // history screen.
        db().addToPausedPuzzles(db().findPuzzleById(section(FEATURED).getItems().get(0).getPuzzleId()), true);
        run(500);
        View historyLink = row(HISTORY).findViewById(R.id.pnlRowSeeAll);
        assertEquals(View.VISIBLE, historyLink.getVisibility());
        // A row with a single tile is still as wide as the list.
        assertEquals("a short row spans the list", rows().getWidth(), row(HISTORY).getWidth());
        historyLink.performClick();
        assertEquals(PuzzleHistoryActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // ---- sort ----

    @Test
    public void sortPutsCompletedPuzzlesLastAndIsKept() throws Exception {
        open(null);
        PuzzleItem first = section(FEATURED).getItems().get(0);
        // Gives the first featured puzzle some progress so the completed-last sort has something
        // to move to the end.
        db().recordPuzzleProgress(first.getPuzzleId(), 16, 10, first.getSource(), 1, false, 60);
        list.findViewById(R.id.btnSortList).performClick();
        run(300);
        Dialog sort = dialog();
        assertTrue(sort instanceof PuzzlePackDialog);
        // Choosing completed-last moves that puzzle to the end, saves the setting and closes the
        // dialog.
        click(sort, R.id.btnSortCompletedLast);
        List<PuzzleItem> items = section(FEATURED).getItems();
        assertEquals(first.getPuzzleId(), items.get(items.size() - 1).getPuzzleId());
        assertTrue(settings().getBoolean("sortItemsByCompletedLast", false));
        assertFalse(sort.isShowing());
        // a change to the lists keeps the chosen order
        db().addToPurchasedPuzzles(db().findPuzzleById(items.get(0).getPuzzleId()).clone());
        // The purchase changes the lists. The completed puzzle must still be last once the change
        // is handled.
        run(500);
        items = section(FEATURED).getItems();
        assertEquals(first.getPuzzleId(), items.get(items.size() - 1).getPuzzleId());
    }

    // ---- live updates ----

    @Test
    public void favouritesRowAppearsWhenAPuzzleIsAdded() throws Exception {
        open(null);
        // The favourites row is absent at first. One favourite adds exactly one row, holding one
        // tile.
        int rowsBefore = rows().getAdapter().getItemCount();
        db().addToFavouritePuzzles(db().findPuzzleById(section(FEATURED).getItems().get(1).getPuzzleId()));
        run(500);
        assertEquals(rowsBefore + 1, rows().getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) row(FAVOURITES).findViewById(R.id.lstHorizontalRow)).getAdapter().getItemCount());
    }

    // ---- refresh on resume ----

    @Test
    public void staleCatalogueIsRefreshedFromTheServerOnResume() throws Exception {
        // A local server on a free port, stopped in finally so that a failed assertion does not
        // leave it running.
        GameServer server = GameServer.start(0);
        try {
            server.putCatalogSection(new JSONObject("{\"id\":\"9F8E7D6C-0000-4000-8000-0000000000A1\",\"title\":\"Fresh\","
                    + "\"items\":[{\"id\":\"FRESH-PUZZLE-1\",\"title\":\"Fresh\",\"imageUrl\":\"file:///android_asset/puzzles/puzzle_5.jpg\"}]}"));
            // Its URL goes in as a setting, so the refresh made by the screen talks to this
            // server.
            open(null, "gameServerUrl", server.getUrl());
            // Waits up to 4 s for the server's section to appear among the sections.
            for (int i = 0; i < 40 && sectionPosition("9F8E7D6C-0000-4000-8000-0000000000A1") < 0; i++) run(100);
            // 43,200,000 ms is 12 hours, so the server time must lie within 12 hours of the local
            // clock.
            assertTrue(Math.abs(System.currentTimeMillis() - db().getServerTime()) < 43200000L);
            // After the refresh, the number of rows matches the number of sections.
            assertEquals(db().getSections(false).size(), rows().getAdapter().getItemCount());
            // row asserts that the new section is listed and laid out.
            row("9F8E7D6C-0000-4000-8000-0000000000A1");
        } finally {
            server.stop();
        }
    }

    // ---- notification extras ----

    @Test
    public void notificationRewardIsCollectedOnce() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("notificationSource", "local");
        // Marks the launch as coming from a local notification that carries a reward of 30 coins.
        extras.putString("notificationId", "238420");
        extras.putInt("rewardCoins", 30);
        open(extras);
        int before = coins();
        Dialog reward = dialog();
        assertTrue(reward instanceof RewardDialog);
        // The primary button pays the 30 coins and closes the dialog.
        click(reward, R.id.btnRewardPrimary);
        assertEquals(before + 30, coins());
        assertFalse(reward.isShowing());
        // the screen made again (rotation, restore) offers the same reward no more
        list = Robolectric.buildActivity(PuzzleListActivity.class, list.getIntent()).setup(new Bundle()).get();
        // The screen was built with a saved-state bundle, as after rotation or restore. Once it
        // has started, no dialog is showing and the balance is unchanged.
        run(4500);
        assertNull(dialog());
        assertEquals(before + 30, coins());
    }

    // ---- in-app events ----

    @Test
    public void inAppEventLinkOpensThePuzzleDetailsOrThePack() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("jigsawpuzzle://event?type=singlePuzzle&eventName=spring"
                + "&puzzleId=D4E5F6A7-0001-4B8C-9D0E-1F2A3B4C5D81"));
        // The link resolves to the launcher through its manifest entry.
        assertEquals(IntroLoadingActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // setClass keeps the action and data URI but targets the launcher directly.
        openFrom(link.setClass(RuntimeEnvironment.getApplication(), IntroLoadingActivity.class));
        assertTrue(dialog() instanceof PuzzleItemDialog);
        // Once the event has been handled, the inAppEvent setting is left empty.
        assertEquals("", settings().getString("inAppEvent", ""));

        String pack = "C3D4E5F6-0001-4A7B-8C9D-0E1F2A3B4C71";
        // The same intent with new data. A puzzlePack event opens the category screen for the pack
        // instead of a dialog.
        openFrom(link.setData(Uri.parse("jigsawpuzzle://event?type=puzzlePack&puzzleId=" + pack)));
        Intent category = nextStarted();
        assertEquals(PuzzleCategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals(pack, PuzzleItem.fromBundle(category.getBundleExtra("PuzzleListSectionItem")).getPuzzleId());
    }

    // ---- daily reward ----

    @Test
    public void dailyRewardGrantsFiftyOrAHundredAfterVideo() throws Exception {
        // These settings leave only the daily reward due: usage count 5, the daily offer on, no
        // active returning reward, and the rate and share prompts off.
        open(null, "appUsageCounter", "5", "offerDailyReward", "true", "hasActiveReturningReward", "false",
                "LastReturningRewardOfferTime", "0", "askUserToRate", "false", "askUserToShare", "false");
        View banner = list.findViewById(R.id.pnlBannerStrip);
        assertEquals(View.VISIBLE, banner.getVisibility());
        int before = coins();
        banner.performClick();
        run(300);
        Dialog reward = dialog();
        assertTrue(reward instanceof MessageDialog);
        // The neutral button pays 50 coins.
        click(reward, R.id.btnMessageNeutral);
        run(500);
        assertEquals(before + 50, coins());

        // next visit, the reward still active: the video pays 100
        open(null, "hasActiveReturningReward", "true");
        // Only hasActiveReturningReward is overridden on this open. The settings written by the
        // first open remain.
        before = coins();
        list.findViewById(R.id.pnlBannerStrip).performClick();
        run(300);
        click(dialog(), R.id.btnMessagePositive);
        run(500);
        assertEquals(before + 100, coins());
    }

    // ---- periodic prompts ----

    @Test
    public void ratePromptShowsOnItsCountAndNeverStopsIt() throws Exception {
        // Usage count 10, with the rate prompt asked for and both timers at 0, so the rate prompt
        // is due on arrival.
        open(null, "appUsageCounter", "10", "offerDailyReward", "false", "askUserToRate", "true",
                "LastRateTime", "0", "lastPeriodicDialogTime", "0");
        Dialog rate = dialog();
        assertTrue(rate instanceof MessageDialog);
        // The negative button turns askUserToRate off and stamps lastPeriodicDialogTime with the
        // current time.
        click(rate, R.id.btnMessageNegative);
        assertFalse(settings().getBoolean("askUserToRate", true));
        assertTrue(settings().getLong("lastPeriodicDialogTime", 0) > 0);
    }

    // ---- interstitial, back promo ----

    @Test
    public void interstitialShowsOnArrivalWhenAsked() throws Exception {
        open(null);
        RewardVideoAds ads = RewardVideoAds.getInstance(list);
        // After a normal open, an interstitial is loaded.
        assertTrue(ads.isInterstitialLoaded());
        // the next interstitial cannot load, so a shown one leaves none loaded
        StandInAdNetwork.setNoFillAll(true);
        Bundle extras = new Bundle();
        extras.putBoolean("showInterstitialAd", true);
        // Asked for on arrival, the loaded interstitial is shown. No replacement can fill, so none
        // is left loaded and none is playing afterwards.
        open(extras);
        assertFalse(ads.isInterstitialLoaded());
        assertFalse(ads.isPlaying());
    }

    @Test
    public void firstBackShowsThePromoThenLaterBacksJustClose() throws Exception {
        open(null);
        RewardVideoAds ads = RewardVideoAds.getInstance(list);
        assertTrue(ads.isInterstitialLoaded());
        StandInAdNetwork.setNoFillAll(true);
        // The first back press shows the promo interstitial, which uses up the loaded one. The
        // screen finishes either way.
        list.onBackPressed();
        assertFalse("the promo is shown", ads.isInterstitialLoaded());
        assertTrue(list.isFinishing());

        StandInAdNetwork.setNoFillAll(false);
        open(null);
        assertTrue(ads.isInterstitialLoaded());
        // A later back press in the same process leaves the loaded interstitial unused.
        list.onBackPressed();
        assertTrue(ads.isInterstitialLoaded());
        assertTrue(list.isFinishing());
    }

    @Test
    public void arrivalInterstitialWaitsWhileTheIosAnnouncementShows() throws Exception {
        open(null);
        RewardVideoAds ads = RewardVideoAds.getInstance(list);
        assertTrue(ads.isInterstitialLoaded());
        StandInAdNetwork.setNoFillAll(true);
        // The settings make the announcement dialog due on arrival. While it shows, the loaded
        // interstitial is not used.
        open(null, "appUsageCounter", "12", "offerDailyReward", "false", "askUserToRate", "false",
                "askUserToShare", "false", "lastPeriodicDialogTime", "0", "showIosAnnouncement", "true");
        assertTrue(dialog() instanceof MessageDialog);
        assertTrue(ads.isInterstitialLoaded());
    }

    @Test
    public void adFreePlayerGetsNoInterstitialOnArrival() throws Exception {
        open(null);
        RewardVideoAds ads = RewardVideoAds.getInstance(list);
        assertTrue(ads.isInterstitialLoaded());
        StandInAdNetwork.setNoFillAll(true);
        // After one gem is granted, arrival leaves the loaded interstitial unused.
        db().grantGems(1);
        open(null);
        assertTrue(ads.isInterstitialLoaded());
    }
}
