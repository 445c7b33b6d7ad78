/*
 * Robolectric tests that drive the app from its launcher through the list screen into the play
 * screen, checking that a puzzle is cut, shuffled, dragged, snapped, turned, previewed, recorded
 * on finish and restored after leaving. openList builds the launcher and list activities and
 * fetches the database, playFromRow taps a row's first tile and the details dialog's Play button
 * to get the play intent, and start builds the play activity and registers its controller for
 * teardown. The main looper is paused, so every asynchronous step needs run or idle before its
 * result is asserted, and touch helpers feed synthetic MotionEvents straight to the board view.
 */
package tek.games.net.jigsawpuzzle.play;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.progress.CompletionRecord;
import app.progress.PuzzleItem;
import app.progress.PuzzleListDatabase;
import app.progress.PuzzleSection;
import dialogs.ImageSizeSelectorDialog;
import dialogs.PuzzleItemDialog;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.components.PuzzleBoardView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PuzzlePlayActivityTest {

    /**
     * Section ids matched against database sections: FEATURED is the row played from, PAUSED the
     * row where a left puzzle shows up again.
     */
    static final String FEATURED = "38EF3D7D-15EB-469E-AC97-9529BB836538";
    static final String PAUSED = "E777052E-BE76-49E8-B994-5A06544D138B";

    /**
     * Set by openList; the finish test reads coin, star and milestone totals from it before and
     * after playing.
     */
    private PuzzleListDatabase database;
    private PuzzleListActivity list;
    /**
     * Every play controller built by start, destroyed by closePlayScreens; a test that destroys
     * one itself must remove it here so it is not destroyed twice.
     */
    private final List<ActivityController<PuzzlePlayActivity>> playing = new ArrayList<>();

    /**
     * Advances the paused main looper in 50 ms steps, rounding ms up to a multiple of 50 (120
     * gives 3 steps, 150 ms); the short real sleep gives background threads time to post results
     * between steps, and ms of zero or less does nothing.
     */
    private static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(2);
        }
    }

    /**
     * Polls up to 100 times at 50 ms each, about 5 s of looper time, and returns null if nothing
     * was started, so callers then fail on getComponent.
     */
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 100 && intent == null; i++) {
            run(50);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    /**
     * The start: the launcher opens the database and starts the list screen.
     */
    private void openList(Intent intent) throws Exception {
        // A null intent starts from the launcher; otherwise it is the intent another screen
        // already started, such as the play screen's back intent.
        if (intent == null) {
            IntroLoadingActivity intro = Robolectric.buildActivity(IntroLoadingActivity.class).setup().get();
            intent = nextStarted(intro);
        }
        assertEquals(PuzzleListActivity.class.getName(), intent.getComponent().getClassName());
        list = Robolectric.buildActivity(PuzzleListActivity.class, intent).setup().visible().get();
        // Idles 4.5 s of looper time so the list's queued work finishes before rows and the
        // database are read.
        run(4500);
        database = PuzzleListDatabase.getInstance(list);
    }

    /**
     * Returns the index in getSections(false) whose uuid matches case-insensitively, the last
     * match winning; the index doubles as the list's adapter position.
     */
    private int row(String sectionId) {
        List<PuzzleSection> sections = database.getSections(false);
        int row = -1;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).getUuid().equalsIgnoreCase(sectionId)) row = i;
        }
        assertTrue(sectionId + " is listed", row >= 0);
        return row;
    }

    /**
     * The first tile of a list row.
     */
    private View tile(String sectionId) throws Exception {
        int row = row(sectionId);
        RecyclerView rows = list.findViewById(R.id.puzzleLists);
        // Without scrolling and running, the row may not be bound and
        // findViewHolderForAdapterPosition returns null.
        rows.scrollToPosition(row);
        run(300);
        // Each row holds its own horizontal RecyclerView; position 0 is its first tile.
        RecyclerView tiles = rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.lstHorizontalRow);
        ViewGroup tile = (ViewGroup) tiles.findViewHolderForAdapterPosition(0).itemView;
        // the tile's layout is inflated on a background thread
        for (int i = 0; i < 100 && tile.getChildCount() == 0; i++) run(50);
        return tile;
    }

    /**
     * Taps the first tile of a list row and Play in its details dialog: the play screen's intent.
     */
    private Intent playFromRow(String sectionId, boolean rotation) throws Exception {
        tile(sectionId).performClick();
        run(300);
        // The tile click is expected to have shown the details dialog, the most recent dialog
        // shown.
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details instanceof PuzzleItemDialog && details.isShowing());
        ((CheckBox) details.findViewById(R.id.chkPuzzleItemRotation)).setChecked(rotation);
        details.findViewById(R.id.btnPuzzleItemPlay).performClick();
        // Play is pressed on the list's dialog, so the started intent is read from the list
        // activity.
        Intent play = nextStarted(list);
        assertEquals(PuzzlePlayActivity.class.getName(), play.getComponent().getClassName());
        return play;
    }

    private ActivityController<PuzzlePlayActivity> start(Intent intent) {
        // setup runs create, start, resume and makes the view visible; idle then runs tasks posted
        // during that, such as laying out the board.
        ActivityController<PuzzlePlayActivity> controller = Robolectric.buildActivity(PuzzlePlayActivity.class, intent).setup();
        idle();
        playing.add(controller);
        return controller;
    }

    @After
    public void closePlayScreens() {
        // Stops the banners' refresh timers.
        for (ActivityController<PuzzlePlayActivity> controller : playing) {
            // Lifecycle calls must go in this order for the controller.
            controller.pause().stop().destroy();
        }
    }

    private static void idle() {
        // Runs tasks due now without advancing the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0, so each event stands alone as
        // a gesture step.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Drags the piece on top at (x, y) by (dx, dy).
     */
    private static void drag(View board, float x, float y, float dx, float dy) {
        // Two moves, halfway then full, before lifting at the end point, all in board coordinates.
        touch(board, MotionEvent.ACTION_DOWN, x, y);
        touch(board, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(board, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(board, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /**
     * Puts one loose piece in its place, turning it with taps until it snaps. Returns the taps.
     */
    private static int placeOne(PuzzleBoardView board) {
        // Takes the first unplaced index, but the piece actually grabbed is whichever lies on top
        // at its centre.
        for (int i = 0; i < board.getPieceCount(); i++) {
            if (board.isPiecePlaced(i)) continue;
            RectF rect = board.getPieceRect(i);
            int top = board.pieceAt(rect.centerX(), rect.centerY());
            RectF from = board.getPieceRect(top), to = board.getTargetRect(top);
            // Drops the grabbed piece 3 px right and 3 px up from its target to exercise snapping:
            // from centre (100, 200) to target centre (300, 50) gives dx 203, dy -153.
            drag(board, rect.centerX(), rect.centerY(), to.centerX() - from.centerX() + 3, to.centerY() - from.centerY() - 3);
            int taps = 0;
            // Taps on the target turn the piece in place; the loop stops once it snaps or after 4
            // taps.
            while (!board.isPiecePlaced(top) && taps < 4) {
                touch(board, MotionEvent.ACTION_DOWN, to.centerX(), to.centerY());
                touch(board, MotionEvent.ACTION_UP, to.centerX(), to.centerY());
                taps++;
            }
            assertTrue(board.isPiecePlaced(top));
            // Snapping must put the piece exactly on its target, within 0.01.
            assertEquals(to.left, board.getPieceRect(top).left, 0.01f);
            assertEquals(to.top, board.getPieceRect(top).top, 0.01f);
            return taps;
        }
        // Reached only when every piece is already placed.
        throw new AssertionError("no loose piece");
    }

    @Test
    public void playCutsShufflesSnapsTurnsAndPreviews() throws Exception {
        openList(null);
        Intent intent = playFromRow(FEATURED, true);
        PuzzleItem puzzle = PuzzleItem.fromBundle(intent.getBundleExtra("puzzleItem"));
        PuzzlePlayActivity activity = start(intent).get();
        PuzzleBoardView board = activity.findViewById(R.id.puzzleBoard);
        // The board is cut into as many pieces as the puzzle item says.
        assertEquals(puzzle.getPieceCount(), board.getPieceCount());
        assertEquals(0, board.getPlacedCount());

        // A piece dropped far from its place stays loose.
        RectF rect = board.getPieceRect(0);
        int top = board.pieceAt(rect.centerX(), rect.centerY());
        RectF target = board.getTargetRect(top);
        // Shifts the drop beyond the target toward the opposite side: with a 1000 px board and a
        // target spanning 700 to 800, away is -798 and the piece centre lands at -48.
        float away = target.centerX() > board.getWidth() / 2f ? -target.right + 2 : board.getWidth() - target.left - 2;
        drag(board, rect.centerX(), rect.centerY(), target.centerX() - board.getPieceRect(top).centerX() + away, 0);
        assertFalse(board.isPiecePlaced(top));
        // One let go with the finger past the board's bottom edge stays on the board, to be picked up again.
        rect = board.getPieceRect(top);
        // Moves the finger 20 px below the board's bottom; the board must keep the piece's bottom
        // at its height.
        drag(board, rect.centerX(), rect.centerY(), 0, board.getHeight() + 20 - rect.centerY());
        rect = board.getPieceRect(top);
        assertEquals(board.getHeight(), rect.bottom, 0.01f);
        assertEquals(top, board.pieceAt(rect.centerX(), rect.centerY()));

        int taps = 0;
        // Leaves one piece loose so the puzzle does not finish before the preview checks.
        while (board.getPlacedCount() < board.getPieceCount() - 1) {
            taps += placeOne(board);
        }
        // Rotation was turned on in playFromRow, so at least one piece must have needed taps.
        assertTrue("turned pieces need taps", taps > 0);

        activity.findViewById(R.id.btnPuzzlePreview).performClick();
        View preview = activity.findViewById(R.id.imgPuzzlePreview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ImageSizeSelectorDialog && dialog.isShowing());
        ((SeekBar) dialog.findViewById(R.id.sizeSelectorSlider)).setProgress(100);
        // Slider at 100 makes the preview 35% of the board width, integer division: 1080 gives
        // 378.
        assertEquals(board.getWidth() * 35 / 100, preview.getLayoutParams().width);
        // Hiding the preview closes the touched slider; showing it again opens the same one.
        activity.findViewById(R.id.btnPuzzlePreview).performClick();
        // The preview button toggles; hiding must dismiss the same dialog object that showing
        // reopens.
        assertFalse(dialog.isShowing());
        activity.findViewById(R.id.btnPuzzlePreview).performClick();
        assertTrue(ShadowDialog.getLatestDialog() == dialog && dialog.isShowing());

        // The banner gap holds the loaded banner.
        run(500);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.bannerContainer)).getChildCount());
    }

    @Test
    public void aTurnedPieceIsPickedUpWhereItIsDrawn() throws Exception {
        openList(null);
        PuzzleBoardView board = start(playFromRow(FEATURED, true)).get().findViewById(R.id.puzzleBoard);
        JSONArray pieces = board.saveState().getJSONArray("pieces");
        // The test treats the last saved entry as the piece drawn on top.
        JSONObject top = pieces.getJSONObject(pieces.length() - 1);
        int index = top.getInt("index");
        RectF rect = board.getPieceRect(index);
        // Rotation a multiple of 180 means the piece lies upright, so one tap turns it across.
        if (top.getInt("rotation") % 180 == 0) {
            touch(board, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
            touch(board, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY());
        }
        // Turned across: its long side lies along the upright rectangle's short side.
        float across = (rect.width() + rect.height()) / 4, x = rect.width() > rect.height() ? 0 : across, y = across - x;
        // Moved toward the middle, so that it stays on the board.
        float dx = rect.centerX() < board.getWidth() / 2f ? 30 : -30, dy = rect.centerY() < board.getHeight() / 2f ? 30 : -30;
        // Grabs a point inside the turned piece but outside its upright rect: width 80, height 40
        // gives across 30, so the grab is 30 px below the centre, past the upright half height 20.
        drag(board, rect.centerX() + x, rect.centerY() + y, dx, dy);
        // Expected rect after the first drag, which must move the piece.
        rect.offset(dx, dy);
        assertEquals(rect.left, board.getPieceRect(index).left, 0.01f);
        // Offsets swapped land inside the upright rect but outside the turned piece, so this drag
        // must leave the piece where it was.
        drag(board, rect.centerX() + y, rect.centerY() + x, dx, dy);
        assertEquals(rect.left, board.getPieceRect(index).left, 0.01f);
    }

    @Test
    public void finishRecordsAwardsAndOffersNext() throws Exception {
        openList(null);
        // Baselines taken before playing, so awards and the new record are checked as differences.
        int coins = database.getCoinBalance(), stars = database.getStarCount(), records = database.getMilestones().size();
        Intent intent = playFromRow(FEATURED, false);
        PuzzleItem puzzle = PuzzleItem.fromBundle(intent.getBundleExtra("puzzleItem"));
        // Awards travel in the intent, defaulting to 0 when absent.
        int coinAward = intent.getIntExtra("puzzleCoinAward", 0), starAward = intent.getIntExtra("puzzleStarAward", 0);
        PuzzlePlayActivity activity = start(intent).get();
        PuzzleBoardView board = activity.findViewById(R.id.puzzleBoard);
        while (board.getPlacedCount() < board.getPieceCount()) {
            placeOne(board);
        }
        assertEquals(coins + coinAward, database.getCoinBalance());
        assertEquals(stars + starAward, database.getStarCount());
        assertEquals(records + 1, database.getMilestones().size());
        // The new record is appended at the old milestone count.
        CompletionRecord record = database.getMilestones().get(records);
        assertEquals(puzzle.getPuzzleId(), record.getPuzzleId());
        assertEquals(puzzle.getPieceCount(), record.getPuzzleSize());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.puzzleCompletionPanel).getVisibility());

        View playNext = activity.findViewById(R.id.btnPlayNext);
        // Waits up to about 5 s of looper time for the next button to appear.
        for (int i = 0; i < 100 && playNext.getVisibility() != View.VISIBLE; i++) {
            run(50);
        }
        assertEquals(View.VISIBLE, playNext.getVisibility());
        playNext.performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details instanceof PuzzleItemDialog && details.isShowing());
        details.findViewById(R.id.btnPuzzleItemPlay).performClick();
        Intent next = nextStarted(activity);
        assertEquals(PuzzlePlayActivity.class.getName(), next.getComponent().getClassName());
        // The offered next puzzle differs from the one just finished.
        assertNotEquals(puzzle.getPuzzleId(), next.getStringExtra("puzzleUUID"));
    }

    @Test
    public void leavingPausesAndReopeningRestores() throws Exception {
        openList(null);
        Intent intent = playFromRow(FEATURED, false);
        PuzzleItem puzzle = PuzzleItem.fromBundle(intent.getBundleExtra("puzzleItem"));
        ActivityController<PuzzlePlayActivity> controller = start(intent);
        PuzzlePlayActivity activity = controller.get();
        PuzzleBoardView board = activity.findViewById(R.id.puzzleBoard);
        // Nine placed pieces give a progress the restored board must keep.
        for (int i = 0; i < 9; i++) placeOne(board);
        RectF[] before = new RectF[board.getPieceCount()];
        for (int i = 0; i < before.length; i++) before[i] = board.getPieceRect(i);

        activity.onBackPressed();
        Intent back = nextStarted(activity);
        assertTrue(activity.isFinishing());
        // Destroys the left screen here and removes it from playing so teardown skips it.
        controller.pause().stop().destroy();
        playing.remove(controller);
        // Leaving must write the puzzle's metadata file and mark it paused in the database.
        assertTrue(new File(intent.getStringExtra("metaDataPath")).isFile());
        assertTrue(database.hasPausedPuzzle(puzzle.getPuzzleId(), puzzle.getSource(), puzzle.isMadeByUser()));

        // The list shows the paused puzzle; playing it again puts the board back.
        openList(back);
        // Its tile's ring shows how far it got: 9 of 36 pieces, 25.
        assertEquals(9 * 100 / board.getPieceCount(), database.getSections(false).get(row(PAUSED)).getItems().get(0).getProgress());
        // The paused tile shows its progress ring.
        assertEquals(View.VISIBLE, tile(PAUSED).findViewById(R.id.pnlGameProgressHolder).getVisibility());
        PuzzlePlayActivity reopened = start(playFromRow(PAUSED, false)).get();
        PuzzleBoardView restored = reopened.findViewById(R.id.puzzleBoard);
        assertEquals(9, restored.getPlacedCount());
        // RectF equality compares coordinates, so every piece must come back exactly where it was.
        for (int i = 0; i < before.length; i++) assertEquals(before[i], restored.getPieceRect(i));
    }
}
