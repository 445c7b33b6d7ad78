/*
 * Robolectric tests that open the play screen the way a user reaches it and check what
 * BannerAdManager puts into the bannerContainer gap, after StandInAdNetwork has been told which ad
 * units return no fill. Each test starts from AppStart.freshProcess and a reset network. tearDown
 * resets the network again so no-fill settings never carry into the next test. openPlayScreen
 * keeps the activity controller in a field so tearDown can pause, stop and destroy it. One test
 * builds BannerAdManager directly on a bare Activity instead.
 */
package tek.games.net.jigsawpuzzle.ads;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StandInAdNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.ads.BannerAdManager;
import app.core.SettingManager;
import tek.games.net.jigsawpuzzle.AppStart;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The play screen's banner gap gets a banner from BannerAdManager's waterfall. */
@RunWith(RobolectricTestRunner.class)
public class BannerAdsTest {
    /**
     * Null until a test builds a play screen, and tearDown only shuts the screen down when it is
     * set.
     */
    private ActivityController<PuzzlePlayActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppStart.freshProcess();
        StandInAdNetwork.reset();
    }

    @After
    public void tearDown() {
        // Stops the banner's refresh timer.
        if (controller != null) controller.pause().stop().destroy();
        StandInAdNetwork.reset();
    }

    /** The play screen, reached from the start as the user reaches it. */
    private ViewGroup openPlayScreen() throws Exception {
        Intent play = AppStart.playFirstTile(AppStart.openList());
        // Checks that the first tile really leads to the play screen before an activity is built
        // from its intent.
        assertEquals(PuzzlePlayActivity.class.getName(), play.getComponent().getClassName());
        controller = Robolectric.buildActivity(PuzzlePlayActivity.class, play).setup();
        // Gives the queued banner loads time to finish before the caller reads the gap.
        AppStart.run(500);
        return controller.get().findViewById(R.id.bannerContainer);
    }

    @Test
    public void bannerFillsTheGapAfterNoFillsDownTheWaterfall() throws Exception {
        // Both named units report no fill, so the banner must come from a later unit in the
        // waterfall. The assertions require exactly one AdView, whose first child shows the text
        // "Ad".
        StandInAdNetwork.setNoFill("YOUR_AD_UNIT_ID_1");
        StandInAdNetwork.setNoFill("YOUR_AD_UNIT_ID_2");
        ViewGroup gap = openPlayScreen();

        assertEquals(1, gap.getChildCount());
        assertTrue(gap.getChildAt(0) instanceof AdView);
        AdView banner = (AdView) gap.getChildAt(0);
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
    }

    @Test
    public void aRefreshedBannerReleasesTheOneItReplaces() throws Exception {
        ViewGroup gap = openPlayScreen();
        AdView first = (AdView) gap.getChildAt(0);
        controller.pause().resume();   // the next load comes 2.5 s later, on the refresh timer
        // Polls at most 100 times, each pass sleeping 50 ms of real time and running 50 ms of app
        // time, and stops as soon as the gap's first child is a different view.
        for (int i = 0; i < 100 && gap.getChildAt(0) == first; i++) {
            Thread.sleep(50);
            AppStart.run(50);
        }
        assertNotSame(first, gap.getChildAt(0));
        // A replaced banner that still had children would count as not destroyed.
        assertEquals("the old banner is destroyed", 0, first.getChildCount());
    }

    @Test
    public void destroyDropsALoadStillQueued() throws Exception {
        // A bare Activity is enough here because the manager is handed its own FrameLayout as the
        // gap.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> failures = new ArrayList<>();
        BannerAdManager banner = new BannerAdManager(activity, false);
        banner.start(new FrameLayout(activity), new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                failures.add(error.getCode());
            }
        });
        // destroy runs right after start, before the looper has run, so any load is still queued.
        // The empty list shows that no failure callback reached the listener in the following 500
        // ms.
        banner.destroy();
        AppStart.run(500);
        assertEquals(List.of(), failures);
    }

    @Test
    public void aWiderGapSettingGivesATallerBannerArea() throws Exception {
        PuzzleListActivity list = AppStart.openList();
        Intent play = AppStart.playFirstTile(list);
        int[] heights = new int[2];
        for (int i = 0; i < 2; i++) {
            // Tears down the previous play screen so only one is live while the next gap setting
            // is measured.
            if (controller != null) controller.pause().stop().destroy();
            // The gap setting is stored as a string, and "10" then "15" is written before each new
            // screen is built.
            SettingManager.getInstance(list).putString("puzzlePLayBannerInventoryGap", i == 0 ? "10" : "15");
            // visible() attaches the window, so layout runs and getHeight returns a measured
            // height; openPlayScreen does not do this.
            controller = Robolectric.buildActivity(PuzzlePlayActivity.class, play).setup().visible();
            AppStart.run(500);
            heights[i] = controller.get().findViewById(R.id.bannerContainer).getHeight();
        }
        assertTrue(heights[0] + " < " + heights[1], heights[0] < heights[1]);
    }

    @Test
    public void gapStaysEmptyWhenNoUnitFills() throws Exception {
        // With every unit set to no fill, the waterfall ends with nothing, and the gap must stay
        // without children.
        StandInAdNetwork.setNoFillAll(true);
        ViewGroup gap = openPlayScreen();
        assertEquals(0, gap.getChildCount());
    }
}
