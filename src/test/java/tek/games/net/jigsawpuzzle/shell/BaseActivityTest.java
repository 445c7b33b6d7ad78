/*
 * Checks the screen behaviour that BaseActivity shares with the app's screens, through
 * ShellTestActivity, which opens up its protected helpers. The tests cover the header, the
 * redirect to the splash when the database singleton is missing, the login hint, the loading
 * overlay, message dialogs and the coin counter. Each test starts from a screen set up after the
 * settings and database singletons exist.
 */
package tek.games.net.jigsawpuzzle.shell;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.core.SettingManager;
import app.progress.PuzzleListDatabase;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    private ShellTestActivity activity;

    @Before
    public void openScreen() {
        // Both singletons are created before the screen is built, because the redirect test shows
        // that a screen with no database instance leaves for the splash.
        SettingManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        PuzzleListDatabase.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(ShellTestActivity.class).setup().get();
    }

    @Test
    public void headerShowsTitleAndOpensChallenges() {
        assertEquals(activity.getString(R.string.app_name),
                ((TextView) activity.findViewById(R.id.lblHeaderTitle)).getText().toString());
        assertNotNull("the screen's own layout is under the header", activity.findViewById(android.R.id.text1));
        activity.findViewById(R.id.btnHeaderAchievements).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("tek.games.net.jigsawpuzzle.ui.activities.AchievementsAndRewardsActivity", next.getComponent().getClassName());
    }

    @Test
    public void withoutTheDatabaseTheScreenGoesToTheSplash() throws Exception {
        // Clears the private static instance field by reflection so the database looks unloaded,
        // keeping the old value to put back.
        java.lang.reflect.Field instance = PuzzleListDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object database = instance.get(null);
        instance.set(null, null);
        try {
            // The extra is added so the test can check that the redirect carries the screen's
            // extras on to the splash.
            Intent opened = new Intent(RuntimeEnvironment.getApplication(), ShellTestActivity.class).putExtra("rewardCoins", 30);
            ShellTestActivity screen = Robolectric.buildActivity(ShellTestActivity.class, opened).setup().get();
            assertFalse(screen.valid());
            assertNull("no layout after a redirect", screen.findViewById(R.id.pnlHeader));
            Intent splash = shadowOf(screen).getNextStartedActivity();
            assertEquals("tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity", splash.getComponent().getClassName());
            assertEquals("the extras go on", 30, splash.getIntExtra("rewardCoins", 0));
            assertTrue(screen.isFinishing());
        } finally {
            // Restored in finally so a failed assertion does not leave the singleton empty for
            // later tests; the final assertion checks that the setup screen sees it again.
            instance.set(null, database);
        }
        assertTrue(activity.valid());
    }

    @Test
    public void loginHintNeedsItsVisibleAnchorAndSignsIn() {
        // canShowHint(0, 1000) succeeds while the coin counter, the hint's anchor, is visible;
        // idling lets the tooltip appear.
        assertTrue(activity.loginHint());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lblTooltip).getVisibility());
        PuzzleListDatabase database = PuzzleListDatabase.getInstance(activity);
        assertFalse(database.isCloudReady());
        activity.findViewById(R.id.lblTooltip).performClick();
        assertTrue("a tap on the login hint signs in", database.isCloudReady());
        // Signs out again so the cloud account does not carry into other tests. The anchor is then
        // hidden to check that the hint is refused.
        database.clearCloudAccount();
        activity.findViewById(R.id.pnlCoinCounter).setVisibility(View.GONE);
        assertFalse(activity.loginHint());
    }

    @Test
    public void loadingOverlayShowsAndGoes() {
        View overlay = activity.findViewById(R.id.pnlLoadingOverlay);
        activity.loading(View.VISIBLE);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // content() calls setViewMode(0), which must hide the overlay again.
        activity.content();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void messageDialogAnswersItsButtonAndCloses() {
        final List<Object> answers = new ArrayList<>();
        // The text contains HTML tags, and the assertion expects them rendered, leaving only the
        // plain words in the label.
        activity.message("Hello <b>there</b>", new ResultCallback() {
            @Override
            public void onResult(Object result) {
                answers.add(result);
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Hello there", ((TextView) dialog.findViewById(R.id.lblMessageText)).getText().toString());
        assertEquals("unused buttons are hidden", View.GONE, dialog.findViewById(R.id.btnMessagePositive).getVisibility());
        dialog.findViewById(R.id.btnMessageNeutral).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Neutral]", answers.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void coinCounterFollowsTheWallet() {
        // getExistingInstance returns the instance made in openScreen. After 25 coins are awarded,
        // coins(false) refreshes the label without animation, and the label must match the
        // balance.
        PuzzleListDatabase database = PuzzleListDatabase.getExistingInstance();
        database.awardCoins(25);
        activity.coins(false);
        TextView counter = (TextView) activity.findViewById(R.id.lblCoinCount);
        assertEquals(String.valueOf(database.getCoinBalance()), counter.getText().toString());
    }
}
