/*
 * A grid screen for one section, and the base of the pack and history screens. onCreate builds
 * both dialogs first and then calls showContent, which subclasses may replace. loadSection
 * supplies the single section shown: from the database here, from the intent in subclasses. Taps
 * arrive through onPuzzleClick, which picks the pack screen, the details dialog, the crop screen
 * or the purchase dialog. The details dialog's play callback opens the play screen after a short
 * delay and closes this task's screens.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.core.AppUtils;
import app.progress.PuzzleItem;
import app.progress.PuzzleListDatabase;
import app.progress.PuzzleSection;
import app.puzzle.list.PuzzleListListener;
import app.puzzle.list.PuzzleSectionAdapter;
import app.puzzle.list.PuzzleSectionViewHolder;
import app.ui.base.BaseActivity;
import dialogs.PurchaseDialog;
import dialogs.PuzzleItemDialog;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * All puzzles of one list section (extra "SectionUUID") in a grid. Taps route as on the list:
 * details, crop, purchase or the pack screen.
 */
public class PuzzleSectionActivity extends BaseActivity implements PuzzleListListener, PuzzleSectionViewHolder.StartPositionListener {

    /**
     * Carries the delayed start of the play screen; protected so subclasses post to the same queue
     * that onDestroy clears.
     */
    protected final Handler handler = new Handler();
    /**
     * Built by showContent; it stays null when a subclass replaces showContent without building
     * it.
     */
    protected PuzzleSectionAdapter adapter;
    private PuzzleItemDialog puzzleItemDialog;
    private PurchaseDialog purchaseDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isActivityValid()) {
            return;
        }
        // The dialogs exist before any content is shown, so no tap can reach showPuzzleDetails or
        // showPurchaseDialog with a null dialog.
        initDialogs();
        showContent();
    }

    protected void showContent() {
        setContentView(R.layout.activity_puzzle_section);
        PuzzleSection section = loadSection();
        // A missing or unresolved section closes the screen; subclasses signal that case with a
        // null from loadSection.
        if (section == null) {
            finish();
            return;
        }
        // As on the list rows: a string resource named after the title, else the title itself.
        int titleId = AppUtils.getBadgeResId(this, section.getTitle());
        if (titleId > 0) {
            setHeaderTitle(titleId);
        } else {
            ((LabelView) findViewById(R.id.lblHeaderTitle)).setText(section.getTitle());
        }
        List<PuzzleSection> sections = new ArrayList<>();
        sections.add(section);
        // The adapter takes a list of sections; here it holds just this one and is laid out for
        // the screen width.
        adapter = new PuzzleSectionAdapter(this, sections, AppUtils.getScreenSize(this)[0], this, this);
        RecyclerView sectionList = findViewById(R.id.sectionList);
        sectionList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        sectionList.setAdapter(adapter);
    }

    protected PuzzleSection loadSection() {
        String sectionId = getIntent().getStringExtra("SectionUUID");
        return sectionId == null ? null : PuzzleListDatabase.getInstance(this).getSectionById(sectionId);
    }

    private void initDialogs() {
        puzzleItemDialog = new PuzzleItemDialog(this, new PuzzleItemDialog.Listener() {
            @Override
            public void onPlay(final PuzzleItem puzzleItem, final boolean fromHistory, final boolean allowRotation, final String puzzleMetaDataPath, final String puzzleImagePath, final String puzzleUUID, final int earnCoinsOnCompletion, final int earnStarsOnCompletion) {
                final Intent intent = PuzzlePlayActivity.newIntent(PuzzleSectionActivity.this, puzzleItem, fromHistory, allowRotation,
                        puzzleMetaDataPath, puzzleImagePath, puzzleUUID, earnCoinsOnCompletion, earnStarsOnCompletion);
                // The play screen opens 300 ms later; onDestroy drops the pending run if this
                // screen is destroyed first.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                        // finishAffinity closes this screen and the ones below it in the task; the
                        // play screen's leave starts the list again.
                        ActivityCompat.finishAffinity(PuzzleSectionActivity.this);
                        puzzleItemDialog.setLoading(false);
                    }
                }, 300);
            }

            @Override
            public void onCancel() {
            }
        });

        purchaseDialog = new PurchaseDialog(this, new PurchaseDialog.Listener() {
            @Override
            public void onPurchased(ArrayList<PuzzleItem> puzzleItems) {
                purchaseDialog.dismiss();
            }

            @Override
            public void onUnlock(PuzzleItem puzzleItem, int coinPrice) {
                purchaseDialog.dismiss();
                // as on the list: charge the coins, keep the puzzle as bought and open it
                PuzzleListDatabase database = PuzzleListDatabase.getInstance(PuzzleSectionActivity.this);
                database.spendCoins(coinPrice);
                database.addToPurchasedPuzzles(puzzleItem);
                updateCoinCounter(true);
                showPuzzleDetails(puzzleItem);
            }

            @Override
            public void onGetCoins() {
                setPurchaseBusy(false);
                purchaseDialog.dismiss();
            }

            @Override
            public void onClose() {
                purchaseDialog.dismiss();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    public void onPuzzleClick(PuzzleItem puzzleItem) {
        // The order decides the route. A pack with sub-items always opens its own screen. A solved
        // puzzle opens the details even when locked. Any non-empty image source goes to crop
        // whatever its price. For example, an unsolved, locked puzzle priced 50 with no image
        // source reaches the purchase dialog, while the same puzzle at price 0 opens the details.
        if (puzzleItem.getSubItems().size() > 0) {
            openPuzzleCategory(puzzleItem);
        } else if (puzzleItem.isSolved()) {
            showPuzzleDetails(puzzleItem);
        } else if (puzzleItem.getImageSource().length() > 0) {
            openCropImage(puzzleItem);
        } else if (puzzleItem.isUnlocked(true) || puzzleItem.getPrice() == 0) {
            showPuzzleDetails(puzzleItem);
        } else {
            showPurchaseDialog(puzzleItem);
        }
    }

    @Override
    public void onPuzzleLongClick(PuzzleItem puzzleItem) {
    }

    @Override
    public void onSectionClick(PuzzleSection puzzleSection) {
    }

    @Override
    public void setAtStart(boolean value) {
        // The adapter reports whether the list is at its start; the toolbar shows only then.
        if (value) {
            showToolbar();
        } else {
            hideToolbar();
        }
    }

    /**
     * Final so every subclass opens details the same way; the history screen calls it for replays.
     */
    final void showPuzzleDetails(PuzzleItem puzzleItem) {
        puzzleItemDialog.setPuzzle(puzzleItem);
        puzzleItemDialog.show();
    }

    private void openPuzzleCategory(PuzzleItem puzzleItem) {
        Intent intent = new Intent(this, PuzzleCategoryActivity.class);
        intent.putExtra("PuzzleListSectionItem", puzzleItem.toBundle());
        // The palette colour travels with the pack and tints the pack screen's grid.
        intent.putExtra("paletteColor", puzzleItem.getPaletteColor());
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
    }

    private void openCropImage(PuzzleItem puzzleItem) {
        String imageSource = puzzleItem.getImageSource();
        // Only the camera and gallery sources have a crop flow, compared without regard to case;
        // any other non-empty source makes the tap do nothing.
        if (!imageSource.equalsIgnoreCase("cameraCrop") && !imageSource.equalsIgnoreCase("galleryCrop")) {
            return;
        }
        Intent intent = new Intent(this, CropImageActivity.class);
        intent.putExtra("imageSource", imageSource);
        // Each crop gets a fresh random id, so two crops never share one.
        intent.putExtra("imageUUID", UUID.randomUUID().toString());
        intent.putExtra("actionPrice", puzzleItem.getPrice());
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
    }

    private void showPurchaseDialog(PuzzleItem puzzleItem) {
        purchaseDialog.setPuzzle(puzzleItem);
        purchaseDialog.showPurchase(this, puzzleItem.getPrice(), R.string.purchase_this_puzzle, false, new ResultCallback() {
            @Override
            public void onResult(Object obj) {
                // The dialog shows only when showPurchase reports true through the callback.
                if ((boolean) obj) {
                    purchaseDialog.show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Drops the delayed play-screen start and anything else posted, so none of it runs on a
        // destroyed screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
