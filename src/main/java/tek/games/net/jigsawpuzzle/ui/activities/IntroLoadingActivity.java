/*
 * Does the launch work before the puzzle list appears. onCreate first stores any event link's
 * query fields in the settings as JSON. A worker thread then opens the puzzle database, runs the
 * storage report and cleanup, and switches to the puzzle list on the UI thread. The database
 * listener posts each loading step to the progress bar and its label.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

import app.core.AppUtils;
import app.core.SettingManager;
import app.core.StorageUsageReporter;
import app.progress.PuzzleListDatabase;
import app.ui.base.ThemedActivityBase;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.ProgressListener;

/**
 * The launcher: opens the settings and the puzzle database, showing the database's progress
 * steps, then hands over to the puzzle list, with the extras it was opened with (a
 * notification's). An in-app event's link
 * (jigsawpuzzle://event?type=&puzzleId=&rewardCount=&eventName=) is kept as the pending event
 * that the list opens.
 */
public class IntroLoadingActivity extends ThemedActivityBase {

    /**
     * The progress bar's maximum and the total in the step label; step 3 reads as 3 of 8.
     */
    private static final int STEPS = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_loading);
        final ProgressBar progressBar = findViewById(R.id.introProgressBar);
        final TextView progressText = findViewById(R.id.introProgressText);
        progressBar.setMax(STEPS);
        SettingManager settings = SettingManager.getInstance(getApplicationContext());
        Uri link = getIntent().getData();
        // Only a launch through a link carries data; an ordinary launch goes straight to loading.
        if (link != null) {
            try {
                JSONObject event = new JSONObject();
                for (String field : new String[]{"type", "puzzleId", "rewardCount", "eventName"}) {
                    // A parameter missing from the link gives null, and Android's org.json drops a
                    // key put with null, so the stored event holds only the fields the link
                    // carried.
                    event.put(field, link.getQueryParameter(field));
                }
                settings.putString("inAppEvent", event.toString());
            } catch (Exception ex) { AppUtils.logException(ex); }
        }
        new Thread(() -> {
            PuzzleListDatabase.getInstanceWithListener(getApplicationContext(), new ProgressListener() {
                @Override
                public void onStep(int step) {
                    // onStep runs on the worker thread, so the view updates are posted to the UI
                    // thread.
                    runOnUiThread(() -> {
                        progressBar.setProgress(step);
                        progressText.setText(getString(R.string.intro_loading_step, step, STEPS));
                    });
                }
            });
            // A failure here is only logged, so the hand-over to the list still happens.
            try {
                StorageUsageReporter reporter = new StorageUsageReporter();
                reporter.init(getApplicationContext());
                reporter.report();
                reporter.cleanupStorage();
            } catch (Exception ex) { AppUtils.logException(ex); }
            runOnUiThread(() -> {
                startActivity(new Intent(IntroLoadingActivity.this, PuzzleListActivity.class).putExtras(getIntent()));
                // Finishing removes the loader from the back stack, so Back from the list does not
                // return here.
                finish();
            });
        }).start();
    }
}
