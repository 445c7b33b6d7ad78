/*
 * Provides shared helpers that tests use to start the app in Robolectric. A test typically calls
 * `freshProcess` first, then `openList`, which builds the launcher, follows it to the list screen
 * and settles the looper. `playFirstTile` then drives a tap on the first tile and its Play button.
 * Looper-driving helpers advance simulated time while sleeping briefly in real time, so work on
 * other threads can post back.
 */
package tek.games.net.jigsawpuzzle;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import app.ads.AdsLoader;
import app.ads.ConsentManager;
import app.core.SettingManager;

import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The app's way in for tests: the launcher, the list screen it starts, Play from a tile. */
public final class AppStart {
    private AppStart() {
    }

    /** A fresh process: the app's singletons kept from an earlier test are dropped. */
    public static void freshProcess() throws Exception {
        // Each listed class must have a static field named instance; nulling it by reflection
        // makes the next `getInstance` build a new object.
        for (Class<?> type : new Class<?>[]{AdsLoader.class, SettingManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Consent state is reset in place instead of being nulled.
        if (ConsentManager.getInstance() != null) {
            ConsentManager.getInstance().reset();
        }
    }

    public static void run(long ms) throws InterruptedException {
        // Time advances in 50 ms steps, so `run(4500)` performs 90 looper idles with 2 ms of real
        // sleep each.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(2);
        }
    }

    public static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent intent = null;
        // Up to 100 rounds of `run(50)` give the activity about 5 s of simulated time to start the
        // next screen; null means nothing started.
        for (int i = 0; i < 100 && intent == null; i++) {
            run(50);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    /** The activity the launcher starts: it opens the database on its own thread, so this waits in real time. */
    public static Intent launched(IntroLoadingActivity intro) throws InterruptedException {
        Intent next = null;
        // `idle` runs only due tasks without advancing the clock; the 25 ms real sleeps, up to 200
        // of them, are what give the database thread time.
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(intro).getNextStartedActivity();
            if (next == null) Thread.sleep(25);
        }
        return next;
    }

    public static PuzzleListActivity openList() throws Exception {
        IntroLoadingActivity intro = Robolectric.buildActivity(IntroLoadingActivity.class).setup().get();
        Intent intent = nextStarted(intro);
        assertEquals(PuzzleListActivity.class.getName(), intent.getComponent().getClassName());
        PuzzleListActivity list = Robolectric.buildActivity(PuzzleListActivity.class, intent).setup().visible().get();
        // The long settle lets the list's delayed loading finish before a test inspects it.
        run(4500);
        return list;
    }

    /** Taps the first row's first tile and Play in its details dialog: the play screen's intent. */
    public static Intent playFirstTile(PuzzleListActivity list) throws Exception {
        RecyclerView rows = list.findViewById(R.id.puzzleLists);
        // The rows must be laid out before view holders can be found; without the scroll and
        // settle, `findViewHolderForAdapterPosition(0)` can return null.
        rows.scrollToPosition(0);
        run(300);
        RecyclerView tiles = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lstHorizontalRow);
        tiles.findViewHolderForAdapterPosition(0).itemView.performClick();
        run(300);
        // The tile click is expected to show a details dialog; if none is shown, `getLatestDialog`
        // gives null and the next line fails.
        Dialog details = ShadowDialog.getLatestDialog();
        details.findViewById(R.id.btnPuzzleItemPlay).performClick();
        return nextStarted(list);
    }
}
