/*
 * Shows one pack's puzzles in the parent's section grid. During super.onCreate, loadSection
 * rebuilds the pack from the intent's bundle and turns it into a section; onCreate then tints the
 * grid and starts a download when needed. The download dialog reports back through the listener
 * methods, which either refresh the grid or close the screen.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.os.Bundle;

import app.progress.PuzzleItem;
import app.progress.PuzzleListDatabase;
import app.progress.PuzzleSection;
import dialogs.DownloadDialog;
import tek.games.net.jigsawpuzzle.R;

/**
 * The puzzles of one pack (extra "PuzzleListSectionItem", tinted with "paletteColor") in the
 * section grid. A pack whose images are not all on the device is downloaded first; it then joins
 * the downloaded list.
 */
public class PuzzleCategoryActivity extends PuzzleSectionActivity implements DownloadDialog.DownloadListener {

    private PuzzleItem pack;
    private DownloadDialog downloadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pack is assigned by loadSection inside super.onCreate; it is still null when the extra
        // is missing, and the parent has already called finish in that case.
        if (pack == null) {
            return;
        }
        int paletteColor = getIntent().getIntExtra("paletteColor", 0);
        // 0 is the default for a missing extra, so it means no tint.
        if (paletteColor != 0) {
            findViewById(R.id.sectionList).setBackgroundColor(paletteColor);
        }
        if (!pack.isDownloaded(this)) {
            downloadDialog = new DownloadDialog(this, this);
            downloadDialog.show();
            downloadDialog.beginDownload(pack, true);
        }
    }

    @Override
    protected PuzzleSection loadSection() {
        Bundle bundle = getIntent().getBundleExtra("PuzzleListSectionItem");
        pack = bundle == null ? null : PuzzleItem.fromBundle(bundle);
        return pack == null ? null : PuzzleSection.fromJson(pack.toJson(true));
    }

    @Override
    public void onDownloadCompleted(PuzzleItem puzzle) {
        PuzzleListDatabase.getInstance(this).addToDownloadedPuzzles(puzzle);
        // The new download is reflected in the grid without rebuilding the adapter.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDownloadCancelled() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing is dismissed so its window does not outlive the activity.
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
        super.onDestroy();
    }
}
