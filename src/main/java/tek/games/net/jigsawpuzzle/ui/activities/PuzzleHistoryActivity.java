/*
 * Lists completed puzzles in a grid and acts on each card through the listener callbacks.
 * showContent replaces the parent's section layout and sizes square cards from the screen width.
 * Play and open both rebuild a PuzzleItem from the completion record: play goes straight to the
 * details dialog, while open goes through the parent's tap routing. Save and share both go through
 * copyImage and differ only in the target folder and in what the per-file callback does with the
 * written file.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;

import app.core.AppUtils;
import app.progress.CompletionRecord;
import app.progress.PuzzleItem;
import app.progress.PuzzleListDatabase;
import download.ImageDownloadTask;
import puzzle.history.PuzzleHistoryAdapter;
import puzzle.history.PuzzleHistoryListener;
import tek.games.net.jigsawpuzzle.R;

/**
 * The completed puzzles as a grid of cards. A card plays its puzzle again through the details
 * dialog, saves its image to the pictures folder, shares it, or flips to its stats.
 */
public class PuzzleHistoryActivity extends PuzzleSectionActivity implements PuzzleHistoryListener {

    @Override
    protected void showContent() {
        setContentView(R.layout.activity_puzzle_history);
        setHeaderTitle(R.string.puzzle_history_title_screens);
        int screenWidth = AppUtils.getScreenSize(this)[0];
        // One column per 160dp of width, at least two; if 160dp is 480 px, a 1080 px screen gets
        // 1080 / 480 = 2 columns.
        int columns = Math.max(2, screenWidth / AppUtils.dpToPx(this, 160));
        // each card has a 4dp margin on both sides
        int itemSize = screenWidth / columns - AppUtils.dpToPx(this, 8);
        RecyclerView historyList = findViewById(R.id.puzzleHistoryList);
        historyList.setLayoutManager(new GridLayoutManager(this, columns));
        historyList.setAdapter(new PuzzleHistoryAdapter(PuzzleListDatabase.getInstance(this).getMilestones(), itemSize, itemSize, this, this));
    }

    @Override
    public void onPlayPuzzle(CompletionRecord puzzle) {
        PuzzleItem puzzleItem = PuzzleItem.create(puzzle, this);
        // create can return null; the tap then does nothing.
        if (puzzleItem != null) {
            showPuzzleDetails(puzzleItem);
        }
    }

    @Override
    public void onOpenPuzzle(CompletionRecord puzzle) {
        PuzzleItem puzzleItem = PuzzleItem.create(puzzle, this);
        if (puzzleItem != null) {
            // Unlike onPlayPuzzle, this goes through onPuzzleClick, so the item takes the same
            // route as a tap on a list.
            onPuzzleClick(puzzleItem);
        }
    }

    @Override
    public void onSavePuzzle(CompletionRecord puzzle) {
        copyImage(puzzle, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), new ImageDownloadTask.DownloadCallbackListener() {
            @Override
            public void onProgress(ImageDownloadTask.ProgressEvent event) {
                // The request's custom name is the path of the written file.
                String path = event.getRequest().getCustomName();
                // The file lands in the shared pictures folder, so the media scanner is told about
                // it for it to show in the gallery.
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path}, new String[]{"image/jpeg"}, null);
                showToast(R.string.image_saved_screens);
            }

            @Override
            public void onFinished(ImageDownloadTask.DownloadResult result) {
                // A failure is reported once, when the whole task is done, from its failed items.
                if (result.failedItems.size() > 0) {
                    showToast(R.string.image_not_saved_screens);
                }
            }
        });
    }

    @Override
    public void onSharePuzzle(CompletionRecord puzzle) {
        copyImage(puzzle, getExternalFilesDir(Environment.DIRECTORY_PICTURES), new ImageDownloadTask.DownloadCallbackListener() {
            @Override
            public void onProgress(ImageDownloadTask.ProgressEvent event) {
                // The copy sits in the app's own external folder, so it is shared as a
                // FileProvider content URI with a temporary read grant rather than as a file path.
                Uri uri = FileProvider.getUriForFile(PuzzleHistoryActivity.this, "tek.games.net.jigsawpuzzle.provider", new File(event.getRequest().getCustomName()));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, getString(R.string.history_share_screens)));
            }

            @Override
            public void onFinished(ImageDownloadTask.DownloadResult result) {
                if (result.failedItems.size() > 0) {
                    showToast(R.string.image_not_saved_screens);
                }
            }
        });
    }

    /**
     * Fetches the puzzle's image (stored, bundled or on the web) into folder as <puzzle id>.jpg.
     */
    private void copyImage(CompletionRecord puzzle, File folder, ImageDownloadTask.DownloadCallbackListener listener) {
        String source = AppUtils.buildThumbnailUrl(this, puzzle.getImagePath(this), 0, 0);
        // The target name is the puzzle id, so saving the same puzzle again writes to the same
        // name.
        new ImageDownloadTask(Glide.with(this), 20, 500, false, listener)
                .execute(new ImageDownloadTask.DownloadRequest(this, source, folder.getPath(), puzzle.getPuzzleId() + ".jpg"));
    }
}
