/*
 * Runs one game from start to finish. onCreate reads the extras built by newIntent, decodes the
 * image, and either restores a saved board or deals a new shuffled one; the board view reports the
 * end through onPuzzleCompleted. Play time is kept in savedPlayMillis and resumedAt, which
 * onResume and onPause keep in step, and onPause also writes the board so the game can continue
 * later. The completed flag, set at the end, stops any further saving. playNext hands over to a
 * fresh instance through the details dialog.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import app.ads.BannerAdManager;
import app.core.AppUtils;
import app.progress.PuzzleItem;
import app.progress.PuzzleListDatabase;
import app.ui.base.BannerGapActivityBase;

import dialogs.ImageSizeSelectorDialog;
import dialogs.PuzzleItemDialog;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * The play screen. The puzzle image is cut into the puzzle's pieces and shuffled; the pieces are
 * dragged into place. Leaving before the end saves the board to metaDataPath and puts the puzzle on
 * the paused list; opening a paused puzzle puts the board back. The end records the game, awards
 * the coins and stars and offers the next puzzle.
 */
public class PuzzlePlayActivity extends BannerGapActivityBase implements PuzzleBoardView.BoardListener, ImageSizeSelectorDialog.SizeChangeListener {

    /**
     * Built with the activity on the UI thread, so runnables posted to it run there;
     * onPuzzleCompleted uses it to bring the async result back.
     */
    private final Handler handler = new Handler();

    private PuzzleListDatabase database;
    private PuzzleItem puzzleItem;
    private boolean fromHistory;
    private boolean rotationEnabled;
    private String puzzleUUID;
    private String metaDataPath;
    private String puzzleImagePath;
    private int puzzleCoinAward;
    /**
     * The coins and stars given at the end, as passed by the caller; 0 when the extra is absent.
     */
    private int puzzleStarAward;

    private PuzzleBoardView boardView;
    private ImageView previewImage;
    private View completionPanel;
    private TextView completionLabel;
    private View playNextButton;
    private ImageSizeSelectorDialog sizeSelectorDialog;
    private PuzzleItemDialog puzzleItemDialog;
    private BannerAdManager bannerAdManager;

    private PuzzleItem nextPuzzle;
    /**
     * Set once the puzzle is solved; savePausedGame checks it, so leaving after the end does not
     * put the puzzle back on the paused list.
     */
    private boolean completed = false;
    // Play time of earlier sittings, and the start of this one.
    private long savedPlayMillis = 0;
    /**
     * 0 while the screen is not in the foreground; getPlayMillis then returns savedPlayMillis
     * alone.
     */
    private long resumedAt = 0;

    /**
     * The intent with the extras this screen reads, as the list and the crop screen build it.
     */
    public static Intent newIntent(Context from, PuzzleItem puzzleItem, boolean fromHistory, boolean rotationEnabled, String metaDataPath, String puzzleImagePath, String puzzleUUID, int coinAward, int starAward) {
        // Every key written here must match the key onCreate reads back.
        Intent intent = new Intent(from, PuzzlePlayActivity.class);
        intent.putExtra("puzzleItem", puzzleItem.toBundle());
        intent.putExtra("fromHistory", fromHistory);
        intent.putExtra("rotationEnabled", rotationEnabled);
        intent.putExtra("puzzleUUID", puzzleUUID);
        intent.putExtra("metaDataPath", metaDataPath);
        intent.putExtra("puzzleImagePath", puzzleImagePath);
        intent.putExtra("puzzleCoinAward", coinAward);
        intent.putExtra("puzzleStarAward", starAward);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isActivityValid()) {
            return;
        }
        setContentView(R.layout.activity_puzzle_play);
        database = PuzzleListDatabase.getInstance(this);

        Bundle extras = getIntent().getExtras();
        puzzleItem = PuzzleItem.fromBundle(extras.getBundle("puzzleItem"));
        fromHistory = extras.getBoolean("fromHistory", false);
        rotationEnabled = extras.getBoolean("rotationEnabled", false);
        puzzleUUID = extras.getString("puzzleUUID");
        metaDataPath = extras.getString("metaDataPath");
        puzzleImagePath = extras.getString("puzzleImagePath");
        puzzleCoinAward = extras.getInt("puzzleCoinAward", 0);
        puzzleStarAward = extras.getInt("puzzleStarAward", 0);

        boardView = findViewById(R.id.puzzleBoard);
        previewImage = findViewById(R.id.imgPuzzlePreview);
        completionPanel = findViewById(R.id.puzzleCompletionPanel);
        completionLabel = findViewById(R.id.lblPuzzleCompleted);
        playNextButton = findViewById(R.id.btnPlayNext);

        // loadImage returns null for a missing path or a failed decode; that, or a puzzle item
        // that cannot be rebuilt, sends the player back to the list.
        Bitmap image = loadImage(puzzleImagePath);
        if (puzzleItem == null || image == null) {
            AppUtils.logDebug("PuzzlePlayActivity", "no puzzle or image: " + puzzleImagePath);
            leave();
            return;
        }
        previewImage.setImageBitmap(image);
        boardView.setBoardListener(this);
        // A puzzle opened from the paused list continues from its saved board.
        if (!((fromHistory || isPaused()) && restorePausedGame(image))) {
            boardView.setPuzzle(image, puzzleItem.getPieceCount(), rotationEnabled, new Random());
        }

        findViewById(R.id.btnPuzzlePreview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePreview();
            }
        });
        playNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNext();
            }
        });

        // No banner while the database is syncing; bannerAdManager then stays null, which every
        // lifecycle method checks.
        if (!database.isSyncing()) {
            bannerAdManager = new BannerAdManager(this, false);
            bannerAdManager.start(findViewById(R.id.bannerContainer), null);
        }
    }

    private boolean isPaused() {
        // A puzzle counts as paused by its id, its source and whether the user made it, all three
        // together.
        return database.hasPausedPuzzle(puzzleItem.getPuzzleId(), puzzleItem.getSource(), puzzleItem.isMadeByUser());
    }

    private Bitmap loadImage(String path) {
        if (path == null) {
            return null;
        }
        try {
            // Catalogue images are bundled assets; built and downloaded ones are files.
            String asset = path.startsWith("file:///android_asset/") ? path.substring("file:///android_asset/".length())
                    : path.startsWith("assets/") ? path.substring("assets/".length()) : null;
            if (asset != null) {
                InputStream stream = getAssets().open(asset);
                try {
                    return BitmapFactory.decodeStream(stream);
                } finally {
                    // Closing in finally releases the asset stream even when decoding throws.
                    stream.close();
                }
            }
            return BitmapFactory.decodeFile(path.startsWith("file://") ? path.substring("file://".length()) : path);
        } catch (Exception ex) {
            AppUtils.logException(ex);
            return null;
        }
    }

    private boolean restorePausedGame(Bitmap image) {
        try {
            if (!AppUtils.fileExists(this, metaDataPath)) {
                return false;
            }
            JSONObject state = new JSONObject(AppUtils.readFile(this, metaDataPath));
            boardView.restoreState(image, rotationEnabled, state.getJSONObject("board"));
            // This read comes after restoreState; if the key is missing, the exception makes the
            // method return false, and onCreate then calls setPuzzle for a new board.
            savedPlayMillis = state.getLong("playMillis");
            return true;
        } catch (Exception ex) {
            AppUtils.logException(ex);
            return false;
        }
    }

    /**
     * Writes the board to metaDataPath and puts the puzzle, with its per cent placed, on the
     * paused list.
     */
    private void savePausedGame() {
        // Nothing is written after the end, before the view exists, for an empty board, or without
        // a path; the zero check also guards the division below.
        if (completed || boardView == null || boardView.getPieceCount() == 0 || puzzleItem == null || metaDataPath == null) {
            return;
        }
        try {
            JSONObject state = new JSONObject();
            state.put("board", boardView.saveState());
            state.put("playMillis", getPlayMillis());
            AppUtils.writeFile(metaDataPath, state.toString());
            // An integer per cent, rounded down: 37 of 50 placed gives 3700 / 50 = 74, and 49 of
            // 50 gives 98, so 100 only when every piece is placed.
            puzzleItem.setProgress(boardView.getPlacedCount() * 100 / boardView.getPieceCount());
            database.addToPausedPuzzles(puzzleItem, false);
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    private long getPlayMillis() {
        // For example, 120000 ms from earlier sittings plus 15000 ms since the last onResume gives
        // 135000.
        return savedPlayMillis + (resumedAt > 0 ? new Date().getTime() - resumedAt : 0);
    }

    @Override
    public void onPuzzleCompleted() {
        completed = true;
        // Whole seconds, counting a begun second.
        int seconds = (int) Math.max(1, (getPlayMillis() + 999) / 1000);
        int pieceCount = boardView.getPieceCount();
        // The record first: recordSession saves the profile, and the record with it.
        database.recordPuzzleProgress(puzzleUUID, pieceCount, puzzleCoinAward, puzzleItem.getSourceKey(), puzzleStarAward, rotationEnabled, seconds);
        database.recordSession(puzzleCoinAward, puzzleStarAward, pieceCount, seconds);
        // Only a puzzle that was on the paused list is taken off it; the saved board file is
        // deleted in either case.
        if (isPaused()) {
            database.removeFromPausedPuzzles(puzzleItem.getPuzzleId(), puzzleItem.getSource(), puzzleItem.isMadeByUser(), false);
        }
        AppUtils.deleteFile(metaDataPath);

        // The string resource's XX and YY placeholders take the coin and star awards.
        completionLabel.setText(getString(R.string.puzzle_completed_play)
                .replace("XX", String.valueOf(puzzleCoinAward))
                .replace("YY", String.valueOf(puzzleStarAward)));
        completionPanel.setVisibility(View.VISIBLE);

        // Asks the database for a single item based on this puzzle's id; the play-next button
        // appears only when one comes back and the screen is not closing.
        database.loadPuzzlesAsync(puzzleItem.getPuzzleId(), 1, new ResultCallback() {
            @Override
            public void onResult(final Object result) {
                // The callback may arrive off the UI thread, so the view change is posted to
                // handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<PuzzleItem> items = (ArrayList<PuzzleItem>) result;
                        if (!isFinishing() && items != null && items.size() > 0) {
                            nextPuzzle = items.get(0);
                            playNextButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    private void playNext() {
        if (nextPuzzle == null) {
            return;
        }
        if (puzzleItemDialog == null) {
            // The dialog is created on the first tap and reused afterwards.
            puzzleItemDialog = new PuzzleItemDialog(this, new PuzzleItemDialog.Listener() {
                @Override
                public void onPlay(PuzzleItem puzzleItem, boolean fromHistory, boolean rotationEnabled, String metaDataPath, String puzzleImagePath, String puzzleUUID, int coinAward, int starAward) {
                    startActivity(newIntent(PuzzlePlayActivity.this, puzzleItem, fromHistory, rotationEnabled, metaDataPath, puzzleImagePath, puzzleUUID, coinAward, starAward));
                    overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                    // finishAffinity closes this screen and the ones below it in the task, so the
                    // new game replaces the old one instead of stacking on top of it.
                    ActivityCompat.finishAffinity(PuzzlePlayActivity.this);
                    puzzleItemDialog.setLoading(false);
                }

                @Override
                public void onCancel() {
                }
            });
        }
        puzzleItemDialog.setPuzzle(nextPuzzle);
        puzzleItemDialog.show();
    }

    private void togglePreview() {
        if (previewImage.getVisibility() == View.VISIBLE) {
            previewImage.setVisibility(View.GONE);
            if (sizeSelectorDialog != null && sizeSelectorDialog.isShowing()) {
                sizeSelectorDialog.dismiss();
            }
            return;
        }
        // The preview is sized from the saved scale before it becomes visible, so it never shows
        // at a stale width.
        onScaleChanged(ImageSizeSelectorDialog.loadSavedScale(this));
        previewImage.setVisibility(View.VISIBLE);
        if (sizeSelectorDialog == null) {
            // Created on first use and shown again on later opens; hiding the preview also
            // dismisses it.
            sizeSelectorDialog = new ImageSizeSelectorDialog(this, 3000, false, this);
        }
        sizeSelectorDialog.show();
    }

    /**
     * The preview is scale percent of the board's width; -1 only tells that the slider closed.
     */
    @Override
    public void onScaleChanged(int scale) {
        if (scale > 0) {
            ViewGroup.LayoutParams params = previewImage.getLayoutParams();
            // For example, a 1000 px wide board at scale 40 gives a 400 px wide preview; the
            // height keeps the layout's value.
            params.width = boardView.getWidth() * scale / 100;
            previewImage.setLayoutParams(params);
        }
    }

    /**
     * Back to the list; the list screen closed when this one opened.
     */
    private void leave() {
        startActivity(new Intent(this, PuzzleListActivity.class));
        overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back always goes through leave, so the list screen is started again instead of this
        // screen simply closing.
        leave();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the clock for the current sitting.
        resumedAt = new Date().getTime();
        if (bannerAdManager != null) {
            bannerAdManager.resume();
        }
    }

    @Override
    protected void onPause() {
        // The board is saved while resumedAt still counts this sitting. The sitting is then folded
        // into savedPlayMillis and resumedAt is cleared, so the time is not counted twice.
        savePausedGame();
        savedPlayMillis = getPlayMillis();
        resumedAt = 0;
        if (bannerAdManager != null) {
            bannerAdManager.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Objects still open are released, and showing dialogs dismissed, so nothing outlives the
        // activity's window.
        if (bannerAdManager != null) {
            bannerAdManager.destroy();
        }
        if (sizeSelectorDialog != null && sizeSelectorDialog.isShowing()) {
            sizeSelectorDialog.dismiss();
        }
        if (puzzleItemDialog != null && puzzleItemDialog.isShowing()) {
            puzzleItemDialog.dismiss();
        }
        super.onDestroy();
    }
}
