package tek.games.net.jigsawpuzzle.ads;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.StandInAdNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.progress.PuzzleItem;
import app.progress.PuzzleListDatabase;
import app.progress.PuzzleSection;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J25: the play screen's banner gap gets a banner from BannerAdManager's waterfall. */
@RunWith(RobolectricTestRunner.class)
public class BannerAdsTest {
    private ActivityController<PuzzlePlayActivity> controller;

    @Before
    public void setUp() {
        StandInAdNetwork.reset();
    }

    @After
    public void tearDown() {
        // Stops the banner's refresh timer.
        if (controller != null) controller.pause().stop().destroy();
        StandInAdNetwork.reset();
    }

    /** The play screen as the list's details dialog starts it. */
    private ViewGroup openPlayScreen() {
        PuzzleListDatabase database = PuzzleListDatabase.getInstance(RuntimeEnvironment.getApplication());
        PuzzleItem puzzle = null;
        for (PuzzleSection section : database.getSections(true)) {
            for (PuzzleItem item : section.getPuzzles()) {
                if (puzzle == null && item.getSubItems().isEmpty() && item.isUnlocked(false) && item.getImageUrl().length() > 0) {
                    puzzle = item;
                }
            }
        }
        assertNotNull(puzzle);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzlePlayActivity.class);
        intent.putExtra("puzzleItem", puzzle.toBundle());
        intent.putExtra("puzzleUUID", puzzle.getPuzzleId());
        intent.putExtra("metaDataPath", RuntimeEnvironment.getApplication().getFilesDir() + "/" + puzzle.getPuzzleId() + ".meta");
        intent.putExtra("puzzleImagePath", puzzle.getImageUrl(RuntimeEnvironment.getApplication(), true, false));
        controller = Robolectric.buildActivity(PuzzlePlayActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get().findViewById(R.id.bannerContainer);
    }

    @Test
    public void bannerFillsTheGapAfterNoFillsDownTheWaterfall() {
        StandInAdNetwork.setNoFill("YOUR_AD_UNIT_ID_1");
        StandInAdNetwork.setNoFill("YOUR_AD_UNIT_ID_2");
        ViewGroup gap = openPlayScreen();

        assertEquals(1, gap.getChildCount());
        assertTrue(gap.getChildAt(0) instanceof AdView);
        AdView banner = (AdView) gap.getChildAt(0);
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
    }

    @Test
    public void gapStaysEmptyWhenNoUnitFills() {
        StandInAdNetwork.setNoFillAll(true);
        ViewGroup gap = openPlayScreen();
        assertEquals(0, gap.getChildCount());
    }
}
