/*
 * Drives the app's puzzle screens end to end under Robolectric. Every test starts from a fully
 * set-up PuzzleListActivity and follows the intent that screen starts into the next one. The tests
 * share the application and the PuzzleListDatabase singleton, and the download tests also share a
 * loopback HttpServer that the after hook stops. Work posted to the main looper only runs when a
 * test advances it, so the helpers idle the looper explicitly. waitFor also sleeps in real time so
 * that background threads can finish. Each test then checks views, dialogs, the coin balance and
 * files on disk.
 */
package tek.games.net.jigsawpuzzle.screens;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import app.core.AppUtils;
import app.core.SettingManager;
import app.progress.PuzzleItem;
import app.progress.PuzzleListDatabase;
import app.progress.PuzzleSection;
import dialogs.ImageSizeSelectorDialog;
import dialogs.PurchaseDialog;
import dialogs.PuzzleItemDialog;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleCategoryActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleHistoryActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleSectionActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    // a 1x1 PNG
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R',
            0, 0, 0, 1, 0, 0, 0, 1, 8, 6, 0, 0, 0, 0x1f, 0x15, (byte) 0xc4, (byte) 0x89, 0, 0, 0, 13, 'I', 'D', 'A', 'T',
            0x78, (byte) 0x9c, 0x63, (byte) 0xf8, (byte) 0xcf, (byte) 0xc0, (byte) 0xf0, 0x1f, 0, 5, 0, 1, (byte) 0xff,
            (byte) 0x89, (byte) 0x99, 0x3d, 0x1d, 0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xae, 0x42, 0x60, (byte) 0x82};

    private Application app;
    private PuzzleListDatabase database;
    private PuzzleListActivity list;
    /**
     * Only the download tests create the server, so it stays null in the others, which is why
     * stopServer checks for null.
     */
    private HttpServer server;

    @Before
    public void openList() {
        app = RuntimeEnvironment.getApplication();
        // Both singletons are created before the list screen is built, so the screen and the tests
        // use the same instances.
        SettingManager.getInstance(app);
        database = PuzzleListDatabase.getInstance(app);
        // Robolectric's setup() runs create, start, post-create, resume and visible, so the list
        // is fully shown before any test acts on it.
        list = Robolectric.buildActivity(PuzzleListActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once rather than waiting for open exchanges to finish.
        if (server != null) server.stop(0);
    }

    /**
     * Polls the condition up to 400 times. Each round advances the paused main looper by 50 ms and
     * sleeps 10 ms of real time so other threads can progress. That allows at most 20 s of looper
     * time and 4 s of sleep before the assertion fails with the given message.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked once before the loop, so a condition that is already true costs
        // no idling.
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 400 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
            met = condition.getAsBoolean();
        }
        assertTrue(what, met);
    }

    /** Follows the screen the list has just started. */
    private <T extends Activity> T follow(Class<T> screen) {
        return started(screen).setup().get();
    }

    /**
     * Idles the looper so the list's pending startActivity has run, then asserts that the recorded
     * intent targets the expected class. The screen is built from that intent, so its extras are
     * kept. If nothing was started, next is null and the call on it throws.
     */
    private <T extends Activity> ActivityController<T> started(Class<T> screen) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next);
    }

    /**
     * Returns the first item that has no sub-items, has an empty image source and is unlocked,
     * which is a puzzle that opens its details rather than a pack or a purchase. It returns null
     * if the section has none.
     */
    private static PuzzleItem firstPlainPuzzle(PuzzleSection section) {
        for (PuzzleItem item : section.getItems()) {
            if (item.getSubItems().size() == 0 && item.getImageSource().length() == 0 && item.isUnlocked(true)) return item;
        }
        return null;
    }

    /**
     * Takes the first laid-out child of sectionList and finds the puzzleSection grid inside it, so
     * the section screen must have laid out at least one child.
     */
    private static RecyclerView grid(Activity screen) {
        RecyclerView pages = screen.findViewById(R.id.sectionList);
        return pages.getChildAt(0).findViewById(R.id.puzzleSection);
    }

    // "See all" opens the section grid with its puzzles; a free tile opens the details, a
    // locked one the purchase, and buying it charges its price.
    @Test
    public void seeAllOpensTheSectionGrid() throws Exception {
        // A section fixed by id in the database's data. The test needs it to hold at least one
        // plain unlocked puzzle and one locked puzzle with a price.
        PuzzleSection section = database.getSectionById("38EF3D7D-15EB-469E-AC97-9529BB836538");
        list.onSectionClick(section);
        PuzzleSectionActivity screen = follow(PuzzleSectionActivity.class);
        RecyclerView grid = grid(screen);
        assertEquals(section.getItems().size(), grid.getAdapter().getItemCount());
        tile(grid, section.getItems().indexOf(firstPlainPuzzle(section))).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PuzzleItemDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // The loop keeps the last locked item that has a price. If there is none, locked stays
        // null, indexOf gives -1 and tile finds no holder.
        PuzzleItem locked = null;
        for (PuzzleItem item : section.getItems()) {
            if (!item.isUnlocked(true) && item.getPrice() > 0) locked = item;
        }
        // The balance is read before buying so the charge can be checked as a difference; for
        // example, 500 coins and a price of 100 must leave 400.
        int coins = database.getCoinBalance();
        tile(grid, section.getItems().indexOf(locked)).performClick();
        Dialog purchase = ShadowDialog.getLatestDialog();
        assertTrue(purchase instanceof PurchaseDialog);
        purchase.findViewById(R.id.btnPurchaseBuy).performClick();
        assertEquals(coins - locked.getPrice(), database.getCoinBalance());
        assertTrue(database.isPurchased(locked.getPuzzleId()));
        // After a successful purchase, the bought puzzle's details dialog is the newest dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PuzzleItemDialog);
    }

    /**
     * Scrolls first because a RecyclerView only binds holders for positions it has laid out.
     * Idling lets the layout pass run, after which findViewHolderForAdapterPosition returns a
     * holder instead of null.
     */
    private static View tile(RecyclerView grid, int index) {
        grid.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        return grid.findViewHolderForAdapterPosition(index).itemView;
    }

    // A pack not on the device downloads from a local server; a failed image shows the error
    // panel, retry completes it, and the pack joins the downloaded list.
    @Test
    public void packDownloadsWithRetryAndJoinsDownloadedList() throws Exception {
        // The flag is read on the server's thread and set on the test thread, so an atomic flag
        // makes the change visible across threads.
        final AtomicBoolean secondImageServed = new AtomicBoolean(false);
        // Port 0 lets the system choose a free port, which is read back through getAddress; the
        // loopback address keeps traffic on the machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // the second image fails until the test lets it through
            boolean fail = exchange.getRequestURI().getPath().endsWith("b.jpg") && !secondImageServed.get();
            // A length of -1 sends no body, which suits the 404. Otherwise the declared length is
            // the PNG's size, matching the bytes written next.
            exchange.sendResponseHeaders(fail ? 404 : 200, fail ? -1 : IMAGE.length);
            if (!fail) exchange.getResponseBody().write(IMAGE);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // A pack built from JSON with two sub-items whose image URLs point at the local server;
        // only the b.jpg request fails at first.
        PuzzleItem pack = PuzzleItem.fromJson(new JSONObject().put("id", "pack-screens").put("title", "Pack")
                .put("items", new JSONArray()
                        .put(new JSONObject().put("id", "piece-a-screens").put("imageUrl", base + "a.jpg"))
                        .put(new JSONObject().put("id", "piece-b-screens").put("imageUrl", base + "b.jpg"))));

        list.onPuzzleClick(pack);
        PuzzleCategoryActivity screen = follow(PuzzleCategoryActivity.class);
        // The pack screen shows one tile per sub-item, so the two pieces give 2.
        assertEquals(2, grid(screen).getAdapter().getItemCount());
        // The download progress dialog is the latest dialog once the pack screen is set up, and
        // the rest of the test reads its views.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor("error panel", () -> dialog.findViewById(R.id.btnRetryDownload).getVisibility() == View.VISIBLE);
        // With a.jpg served and b.jpg refused, one of the two images fails, and the pack is not
        // yet recorded as downloaded.
        assertEquals("1 failed", ((TextView) dialog.findViewById(R.id.lblDownloadError)).getText().toString());
        assertFalse(database.isDownloaded("pack-screens"));

        // The flag is set before retrying, so the retry can fetch the missing image and the
        // progress reaches 2 of 2.
        secondImageServed.set(true);
        dialog.findViewById(R.id.btnRetryDownload).performClick();
        waitFor("done", () -> dialog.findViewById(R.id.btnDownloadEnded).getVisibility() == View.VISIBLE);
        assertEquals("2 of 2", ((TextView) dialog.findViewById(R.id.lblDownloadProgressText)).getText().toString());
        // The piece is stored in the app's image directory under its id with .jpg, so this file
        // proves the retried image reached disk.
        assertTrue(new File(AppUtils.getImageDirectory(app), "piece-b-screens.jpg").isFile());
        assertTrue(database.isDownloaded("pack-screens"));

        dialog.findViewById(R.id.btnDownloadEnded).performClick();
        assertFalse(dialog.isShowing());
        assertFalse("done keeps the pack screen open", screen.isFinishing());
    }

    // The history shows the completed puzzles; save writes the image, share sends it, the
    // stats overlay opens, and a tap offers the puzzle again.
    @Test
    public void historyCardsSaveShareStatsAndReplay() throws Exception {
        // Takes the first plain puzzle across all sections. If no section has one, puzzle stays
        // null and the next statement throws.
        PuzzleItem puzzle = null;
        for (PuzzleSection s : database.getSections(true)) {
            if (puzzle == null) puzzle = firstPlainPuzzle(s);
        }
        // Writes the PNG where the puzzle's local image path points, so the history card's save
        // and share have a file to work with.
        try (FileOutputStream out = new FileOutputStream(puzzle.getLocalImagePath(app, false))) {
            out.write(IMAGE);
        }
        // Records a completed game for the puzzle; its 16 is the value the stats overlay later
        // shows as the size.
        database.recordPuzzleProgress(puzzle.getPuzzleId(), 16, 30, "", 2, true, 95);
        // A section built from this id alone makes the list start the history screen, as the next
        // line asserts.
        list.onSectionClick(PuzzleSection.fromJson(new JSONObject().put("id", "E777052E-BE76-49E8-B994-5A06544D138B")));
        PuzzleHistoryActivity screen = follow(PuzzleHistoryActivity.class);
        RecyclerView cards = screen.findViewById(R.id.puzzleHistoryList);
        assertEquals(database.getMilestones().size(), cards.getAdapter().getItemCount());
        View card = cards.getChildAt(0);

        card.findViewById(R.id.btnItemStats).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.pnlStatsHolder).getVisibility());
        assertEquals("16", ((TextView) card.findViewById(R.id.lblPuzzleSizeAlt)).getText().toString());

        card.findViewById(R.id.btnItemSave).performClick();
        // Save writes into the public Pictures directory as the puzzle id plus .jpg. The length
        // check shows that exactly the written PNG bytes were copied.
        final File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), puzzle.getPuzzleId() + ".jpg");
        // The test polls for the file rather than checking at once, because the save may finish
        // after the click returns.
        waitFor("saved image", saved::isFile);
        assertEquals(IMAGE.length, saved.length());

        card.findViewById(R.id.btnItemShare).performClick();
        // A one-element array lets the lambda pass the started intent back out, since a lambda can
        // only capture effectively final locals.
        final Intent[] chooser = new Intent[1];
        waitFor("share intent", () -> (chooser[0] = shadowOf(screen).getNextStartedActivity()) != null);
        // The started intent is a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT, and
        // the image travels as a content URI in EXTRA_STREAM.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());

        // a card's tap plays when its thumbnail has loaded (Glide cannot decode on this JVM)
        screen.onPlayPuzzle(database.getMilestones().get(0));
        assertTrue(ShadowDialog.getLatestDialog() instanceof PuzzleItemDialog);
    }

    // Cancelling before the download starts closes the pack screen, and no download runs later.
    @Test
    public void cancelledPackDownloadStartsNothing() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, IMAGE.length);
            exchange.getResponseBody().write(IMAGE);
            exchange.close();
        });
        server.start();
        // A single piece that the server always serves with 200, so any download that ran would
        // leave its file behind.
        PuzzleItem pack = PuzzleItem.fromJson(new JSONObject().put("id", "pack-cancel-screens").put("items", new JSONArray()
                .put(new JSONObject().put("id", "piece-c-screens").put("imageUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/c.jpg"))));
        list.onPuzzleClick(pack);
        // resumed, not yet visible: making it visible runs the clock past the download's start
        PuzzleCategoryActivity screen = started(PuzzleCategoryActivity.class).create().start().resume().get();
        // The download dialog is already showing before the download starts, so Cancel is pressed
        // inside that window.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnCancelDownload).performClick();
        // Cancel finishes the pack screen itself, not only the dialog.
        assertTrue(screen.isFinishing());
        // Runs 6 s of looper time (60 × 100 ms) plus 1.2 s of real sleep, giving any delayed start
        // and its thread a chance to run before the file check.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertFalse("no download runs", new File(AppUtils.getImageDirectory(app), "piece-c-screens.jpg").exists());
    }

    // The size slider shows a saved scale at its nearest position: 36 is 96.7%, so 97. Once
    // moved it outlives its timer, and Back closes it.
    @Test
    public void sizeSliderShowsTheSavedScaleAndBackClosesIt() {
        // The saved scale is a string setting, written before the dialog is constructed so the
        // slider's starting position reflects it.
        SettingManager.getInstance(app).putString("PreviewImageSizeScale", "36");
        ImageSizeSelectorDialog dialog = new ImageSizeSelectorDialog(list, 3000, true, scale -> { });
        SeekBar slider = dialog.findViewById(R.id.sizeSelectorSlider);
        assertEquals(97, slider.getProgress());
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        // Moving the slider is what must keep the dialog open. The 3500 ms idle that follows
        // passes the 3000 given to the constructor.
        slider.setProgress(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
    }
}
