/*
 * Tests the challenges screen as reached from the list header. Each test resets the singletons and
 * records finished puzzles of chosen sizes. It then opens the screen and checks which difficulty
 * tab is preselected, the step count, which buttons show, the history dialog and reward
 * collection. The expected selections follow `PuzzleRepository`'s rule: the hardest completed
 * challenge, else the hardest one with progress.
 */
package tek.games.net.jigsawpuzzle.achievements;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import app.core.AppUtils;
import app.core.SettingManager;
import app.progress.PuzzleListDatabase;
import tek.games.net.jigsawpuzzle.AppStart;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.AchievementsAndRewardsActivity;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import ui.history.PuzzleRepository;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Challenges and rewards, opened by the header's achievements button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AchievementsAndRewardsActivityTest {

    private AchievementsAndRewardsActivity screen;

    @Before
    public void freshProcess() throws Exception {
        // `PuzzleRepository` is reset too, so no challenges cached by an earlier test leak into
        // the next one.
        for (Class<?> type : new Class<?>[]{PuzzleListDatabase.class, SettingManager.class, PuzzleRepository.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * This local copy of `AppStart.run` sleeps 3 ms per step instead of 2.
     */
    private void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(3);
        }
    }

    /**
     * Starts the app, records finished puzzles (count of each piece size, with a thumbnail each),
     * then opens the screen from the list's header.
     */
    private void open(int... countAndSize) throws Exception {
        IntroLoadingActivity intro = Robolectric.buildActivity(IntroLoadingActivity.class).setup().get();
        Intent next = AppStart.launched(intro);
        PuzzleListActivity list = Robolectric.buildActivity(PuzzleListActivity.class, next).setup().visible().get();
        run(1000);
        PuzzleListDatabase db = PuzzleListDatabase.getInstance(list);
        Bitmap thumbnail = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(0xFF3366CC);
        // The arguments are read in pairs of count and size: `open(10, 49, 3, 100)` records ten
        // 49-piece puzzles and three 100-piece ones, with ids such as done-49-0.
        for (int k = 0; k + 1 < countAndSize.length; k += 2) {
            for (int i = 0; i < countAndSize[k]; i++) {
                String id = "done-" + countAndSize[k + 1] + "-" + i;
                // A thumbnail file named after the id is written for each record so the history
                // rows have an image to load.
                try (OutputStream out = new FileOutputStream(new File(AppUtils.getImageDirectory(list), id + ".jpg"))) {
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                db.recordPuzzleProgress(id, countAndSize[k + 1], 10, "", 1, false, 240);
            }
        }
        Thread.sleep(5);
        list.findViewById(R.id.btnHeaderAchievements).performClick();
        run(100);
        // The header button must start the achievements activity; its intent is then built into
        // the screen under test.
        Intent achievements = shadowOf(list).getNextStartedActivity();
        assertEquals(AchievementsAndRewardsActivity.class.getName(), achievements.getComponent().getClassName());
        screen = Robolectric.buildActivity(AchievementsAndRewardsActivity.class, achievements).setup().visible().get();
        run(300);
    }

    private void assertSelected(int selectedId) {
        int[] tabs = {R.id.btnDifficultyBeginner, R.id.btnDifficultyIntermediate, R.id.btnDifficultyAdvance,
                R.id.btnDifficultyProfessional, R.id.btnDifficultyMaster};
        for (int id : tabs) {
            TextView tab = screen.findViewById(id);
            // Exactly one tab is selected and shown in gold; all others are white and unselected.
            assertEquals(tab.getText().toString(), id == selectedId, tab.isSelected());
            assertEquals(screen.getColor(id == selectedId ? R.color.colorGold : R.color.colorWhite), tab.getCurrentTextColor());
        }
    }

    private int subItems() {
        return ((RecyclerView) screen.findViewById(R.id.achievementSubItems)).getAdapter().getItemCount();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void tabsPanelsAndHistoryOfCompletedPuzzles() throws Exception {
        // Thirteen records qualify for Beginner (goal 5) and Intermediate (goal 10), so
        // Intermediate is the hardest complete challenge and shows 10 steps.
        open(10, 49, 3, 100);
        // Beginner and Intermediate are done: the hardest one ready to collect is selected.
        assertSelected(R.id.btnDifficultyIntermediate);
        assertEquals(10, subItems());
        assertEquals(View.VISIBLE, visibility(R.id.btnAchievementCollectReward));

        screen.findViewById(R.id.btnDifficultyAdvance).performClick();
        run(700);
        assertSelected(R.id.btnDifficultyAdvance);
        // Advance needs 15 puzzles of at least 100 pieces; only 3 count, so the collect button is
        // hidden.
        assertEquals(15, subItems());
        assertEquals(View.GONE, visibility(R.id.btnAchievementCollectReward));
        assertEquals(View.VISIBLE, visibility(R.id.btnAchievementPuzzleHistory));

        screen.findViewById(R.id.btnAchievementPuzzleHistory).performClick();
        run(500);
        Dialog history = dialog();
        assertTrue(((TextView) history.findViewById(R.id.lblStartDate)).getText().length() > 0);
        assertTrue(((TextView) history.findViewById(R.id.lblEndDate)).getText().length() > 0);
        RecyclerView rows = history.findViewById(R.id.puzzleHistoryList);
        // The history lists only the three records that count for Advance, not the ten 49-piece
        // ones.
        assertEquals(3, rows.getAdapter().getItemCount());
        View row = rows.getChildAt(0);
        // The default window is narrow, so rows stack vertically.
        assertEquals("narrow window, narrow rows", LinearLayout.VERTICAL, ((LinearLayout) row.findViewById(R.id.pnlItemHolder)).getOrientation());
        ImageView thumbnail = row.findViewById(R.id.imgPuzzlePreview);
        // The thumbnail loads asynchronously; the test polls for up to 6 s of simulated time.
        for (int i = 0; i < 60 && thumbnail.getDrawable() == null; i++) {
            run(100);
        }
        assertNotNull("the thumbnail is loaded", thumbnail.getDrawable());
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp")
    public void wideWindowShowsWideHistoryRows() throws Exception {
        // Two 100-piece puzzles count for Beginner, Intermediate and Advance without completing
        // any of them, so the hardest with progress, Advance, is selected.
        open(2, 100);
        // none done: the hardest challenge with progress is selected
        assertSelected(R.id.btnDifficultyAdvance);
        screen.findViewById(R.id.btnAchievementPuzzleHistory).performClick();
        run(500);
        RecyclerView rows = dialog().findViewById(R.id.puzzleHistoryList);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) rows.getChildAt(0).findViewById(R.id.pnlItemHolder)).getOrientation());
    }

    @Test
    public void aReopenedScreenOffersCollectForAChallengeMetMeanwhile() throws Exception {
        // Three 25-piece puzzles leave Beginner at 3 of 5.
        open(3, 25);
        screen.findViewById(R.id.btnDifficultyBeginner).performClick();
        run(700);
        assertEquals(View.GONE, visibility(R.id.btnAchievementCollectReward));
        screen.finish();
        // Opening again adds two 49-piece puzzles, giving Beginner 5 of 5 while Intermediate has
        // only 2. The reopened screen must therefore refresh its counts to offer collection.
        open(2, 49);
        assertSelected(R.id.btnDifficultyBeginner);
        assertEquals(View.VISIBLE, visibility(R.id.btnAchievementCollectReward));
    }

    @Test
    public void collectRewardPaysOnceAndRefusesTheSecondClaim() throws Exception {
        open(5, 25);
        assertSelected(R.id.btnDifficultyBeginner);
        PuzzleListDatabase db = PuzzleListDatabase.getInstance(screen);
        int coins = db.getCoinBalance();
        // Collect is tapped and confirmed twice. Only the first pays Beginner's 100 coins, and the
        // second is refused with the verify message once the challenge is no longer complete.
        for (int claim = 0; claim < 2; claim++) {
            screen.findViewById(R.id.btnAchievementCollectReward).performClick();
            run(50);
            dialog().findViewById(R.id.btnMessagePositive).performClick();
        }
        run(1000);
        assertEquals(coins + 100, db.getCoinBalance());
        TextView message = screen.findViewById(R.id.lblTimedMessage);
        assertEquals(screen.getString(R.string.unable_to_verify_achievement_1), message.getText().toString());
        assertEquals(View.GONE, visibility(R.id.btnAchievementCollectReward));
    }
}
