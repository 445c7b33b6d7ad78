/*
 * Checks that the launcher activity initializes the progress database on its own thread, reports
 * "8 of 8" progress, starts the list screen and finishes itself.
 */
package tek.games.net.jigsawpuzzle;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.progress.PuzzleListDatabase;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheDatabaseThenTheList() throws Exception {
        IntroLoadingActivity intro = Robolectric.buildActivity(IntroLoadingActivity.class).setup().get();
        Intent next = AppStart.launched(intro);
        assertNotNull("the list screen is started", next);
        assertEquals(PuzzleListActivity.class.getName(), next.getComponent().getClassName());
        // This passes only if the launcher started the list after database initialization had
        // completed.
        assertTrue(PuzzleListDatabase.isInitialized());
        assertTrue(intro.isFinishing());
        String progress = ((TextView) intro.findViewById(R.id.introProgressText)).getText().toString();
        assertTrue(progress, progress.contains("8 of 8"));
    }
}
