/*
 * Robolectric tests, using native graphics, that open the crop screen the way a user does:
 * launcher, then the list, then the camera or gallery tile in the section whose uuid matches
 * MADE_BY_YOU. A picture is written to disk and returned as the picker's or the camera's result.
 * awaitChange then compares renderings of cropperView until the image appears or changes, and this
 * is how each step waits for loading, rotating and flipping. The purchase tests check the coin
 * balance, the saved image file, the section's items and the play screen that is started. Before
 * each test the PuzzleListDatabase and SettingManager singletons are dropped.
 */
package tek.games.net.jigsawpuzzle.crop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.core.AppUtils;
import app.core.SettingManager;
import app.progress.PuzzleItem;
import app.progress.PuzzleListDatabase;
import app.progress.PuzzleSection;
import tek.games.net.jigsawpuzzle.AppStart;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.CropImageActivity;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Build your own puzzle, reached from the list's camera and gallery tiles.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageActivityTest {
    /**
     * The uuid of the user-made section. madeByUser and tapTile both compare against it ignoring
     * case.
     */
    static final String MADE_BY_YOU = "82CCB2D9-4828-4D33-AB2A-589EA39C2F4B";

    /**
     * Set by tapTile, so a test can read the database through the list before a crop screen
     * exists.
     */
    private PuzzleListActivity list;

    @Before
    public void freshProcess() throws Exception {
        // Nulling the static instance fields makes the next getInstance build new objects.
        for (Class<?> type : new Class<?>[]{PuzzleListDatabase.class, SettingManager.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Collects the puzzle ids of every section whose uuid matches MADE_BY_YOU, so the list is
     * empty when no section matches.
     */
    private static List<String> madeByUser(PuzzleListDatabase db) {
        List<String> ids = new ArrayList<>();
        for (PuzzleSection section : db.getSections(true)) {
            if (section.getUuid().equalsIgnoreCase(MADE_BY_YOU)) {
                for (PuzzleItem item : section.getItems()) ids.add(item.getPuzzleId());
            }
        }
        return ids;
    }

    private void run(long ms) throws InterruptedException {
        // Steps the main looper 50 ms at a time, with a 3 ms real sleep so background work can
        // post back. The time rounds up to whole 50 ms steps.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(3);
        }
    }

    /** The launcher, the list it starts, then a tap on the given tile of "Made by You". */
    private Intent tapTile(String tileId) throws Exception {
        IntroLoadingActivity intro = Robolectric.buildActivity(IntroLoadingActivity.class).setup().get();
        Intent next = AppStart.launched(intro);
        list = Robolectric.buildActivity(PuzzleListActivity.class, next).setup().visible().get();
        // 4.5 s of looper time lets the list load its sections before they are searched.
        run(4500);
        PuzzleListDatabase db = PuzzleListDatabase.getInstance(list);
        // Keeps the last matching index. If no section matches, row stays -1, no view holder is
        // found, and the next lookup throws a NullPointerException.
        int row = -1;
        for (int i = 0; i < db.getSections(false).size(); i++) {
            if (db.getSections(false).get(i).getUuid().equalsIgnoreCase(MADE_BY_YOU)) row = i;
        }
        RecyclerView rows = list.findViewById(R.id.puzzleLists);
        // Scrolling and then running the looper makes sure the row has a view holder, which an
        // off-screen row lacks.
        rows.scrollToPosition(row);
        run(300);
        RecyclerView tiles = rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.lstHorizontalRow);
        List<PuzzleItem> items = db.getSections(false).get(row).getItems();
        // Clicks each tile whose id equals tileId. If none matches, no activity starts, crop stays
        // null and the assertion below throws.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getPuzzleId().equals(tileId)) {
                tiles.scrollToPosition(i);
                run(300);
                tiles.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        Intent crop = null;
        // Waits up to 40 × 50 ms, because the tile's click can start the crop screen from posted
        // work.
        for (int i = 0; i < 40 && crop == null; i++) {
            run(50);
            crop = shadowOf(list).getNextStartedActivity();
        }
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        return crop;
    }

    /** A picture made here: four coloured quarters. */
    private static File makePicture(File file) throws Exception {
        // A 400×300 picture split into four 200×150 quarters. i % 2 picks the column and i / 2 the
        // row, so i = 3 fills x 200–400, y 150–300 with yellow. Distinct quarters let rotations
        // and flips change the rendering.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            canvas.drawRect((i % 2) * 200, (i / 2) * 150, (i % 2) * 200 + 200, (i / 2) * 150 + 150, paint);
        }
        // The parent directory may not exist yet, for example the external pictures directory in
        // the camera test.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private static Bitmap render(View view) {
        // The view must be laid out, because a zero width or height makes createBitmap throw; this
        // is why the crop screens are built visible.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Runs the looper until the cropper draws something other than before. */
    private Bitmap awaitChange(View cropper, Bitmap before) throws Exception {
        // Polls up to 100 × 50 ms and returns the first rendering that differs pixel by pixel from
        // the one before. Otherwise the test fails.
        for (int i = 0; i < 100; i++) {
            run(50);
            Bitmap now = render(cropper);
            if (!now.sameAs(before)) return now;
        }
        fail("the cropper did not change");
        return null;
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one is dismissed, so a caller's findViewById
        // then throws.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private CropImageActivity openWithPicture(Intent intent) throws Exception {
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().visible().get();
        // On start the screen opens a chooser, and the actual picker intent is wrapped in the
        // chooser's EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(crop).getNextStartedActivityForResult();
        Intent picker = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        File picture = makePicture(new File(crop.getCacheDir(), "picked.jpg"));
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The content URI is served from the written file, so the activity reads that JPEG when it
        // opens the URI.
        shadowOf(crop.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(picture);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        View cropper = crop.findViewById(R.id.cropperView);
        // A rendering taken before the result arrives is the baseline, and the load counts as done
        // once the cropper draws something different.
        Bitmap blank = render(cropper);
        shadowOf(crop).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
        awaitChange(cropper, blank);
        return crop;
    }

    @Test
    public void galleryTileBuildsPaysAndPlaysTheCroppedPuzzle() throws Exception {
        Intent intent = tapTile("galleryCrop");
        CropImageActivity crop = openWithPicture(intent);
        View cropper = crop.findViewById(R.id.cropperView);
        Bitmap shown = render(cropper);
        // awaitChange after each click requires every rotate or flip to alter the drawing before
        // the next click.
        for (int id : new int[]{R.id.btnRotateCW, R.id.btnHorizontalFlip, R.id.btnVerticalFlip, R.id.btnRotateCCW}) {
            crop.findViewById(id).performClick();
            shown = awaitChange(cropper, shown);
        }
        crop.findViewById(R.id.btnZoomIn).performClick();
        // Zoom is checked once with no polling, so the redraw must already be visible right after
        // the click.
        assertFalse("zoom in", render(cropper).sameAs(shown));

        PuzzleListDatabase db = PuzzleListDatabase.getInstance(crop);
        // The balance before buying, so the check can require the purchase to take exactly 20.
        int coins = db.getCoinBalance();
        crop.findViewById(R.id.btnSelect).performClick();
        run(300);
        dialog().findViewById(R.id.btnPurchaseBuy).performClick();
        run(1500);
        // The imageUUID from the tile's intent names the saved image file and the new list item,
        // and becomes the play screen's puzzleUUID.
        String uuid = intent.getStringExtra("imageUUID");
        assertEquals(coins - 20, db.getCoinBalance());
        assertEquals("the header shows the new balance", String.valueOf(coins - 20), ((TextView) crop.findViewById(R.id.lblCoinCount)).getText().toString());
        assertTrue(new File(AppUtils.getImageDirectory(crop), uuid + ".jpg").isFile());
        assertTrue("the puzzle joins the made-by-user list", madeByUser(db).contains(uuid));
        assertEquals(crop.getString(R.string.ready_to_play), ((TextView) crop.findViewById(R.id.lblHeaderTitle)).getText().toString());
        assertEquals(View.VISIBLE, crop.findViewById(R.id.pnlPostPurchaseButtonHolder).getVisibility());
        assertEquals(View.GONE, crop.findViewById(R.id.pnlPrePurchaseButtonHolder).getVisibility());

        // The dialog still showing after the purchase offers Play, which must start the play
        // screen for the same uuid.
        dialog().findViewById(R.id.btnPuzzleItemPlay).performClick();
        run(500);
        Intent play = shadowOf(crop).getNextStartedActivity();
        assertEquals(PuzzlePlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(uuid, play.getStringExtra("puzzleUUID"));
    }

    /** Opens the crop screen on the camera, which writes a photo into the file behind its URI. */
    private File capturePhoto(ActivityController<CropImageActivity> controller) throws Exception {
        CropImageActivity crop = controller.setup().visible().get();
        ShadowActivity.IntentForResult capture = shadowOf(crop).getNextStartedActivityForResult();
        // The camera request must carry an EXTRA_OUTPUT URI from the app's file provider. The
        // photo is written under that URI's last path segment in the external pictures directory
        // before the result arrives.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("tek.games.net.jigsawpuzzle.provider", output.getAuthority());
        File photo = makePicture(new File(crop.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()));
        View cropper = crop.findViewById(R.id.cropperView);
        Bitmap blank = render(cropper);
        // A null data intent, as a camera given EXTRA_OUTPUT returns it, so the screen has to read
        // the file behind the URI.
        shadowOf(crop).receiveResult(capture.intent, Activity.RESULT_OK, null);
        awaitChange(cropper, blank);
        return photo;
    }

    @Test
    public void cameraTileLoadsTheCapturedPhotoAndLaterDeletesIt() throws Exception {
        // Marks external storage as mounted so getExternalFilesDir gives a directory to write the
        // photo into.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = tapTile("cameraCrop");
        File photo = capturePhoto(Robolectric.buildActivity(CropImageActivity.class, intent));
        assertEquals(intent.getStringExtra("imageUUID") + ".jpg", photo.getName());

        // without an image id, the photo is still found, and deleted when the screen goes
        intent.removeExtra("imageUUID");
        ActivityController<CropImageActivity> controller = Robolectric.buildActivity(CropImageActivity.class, intent);
        photo = capturePhoto(controller);
        // The photo exists after capturePhoto, so its absence after destroy shows that tearing
        // down the screen deleted it.
        controller.pause().stop().destroy();
        assertFalse(photo.exists());
    }

    @Test
    public void selectWithTooFewCoinsOffersCoinsInsteadOfBuying() throws Exception {
        Intent intent = tapTile("galleryCrop");
        PuzzleListDatabase db = PuzzleListDatabase.getInstance(list);
        // Leaves exactly 5 coins, below the 20 a puzzle costs. The dialog must then hide Buy,
        // offer coins and show a balance of 5.
        db.spendCoins(db.getCoinBalance() - 5);
        CropImageActivity crop = openWithPicture(intent);
        crop.findViewById(R.id.btnSelect).performClick();
        run(300);
        Dialog purchase = dialog();
        assertEquals(View.GONE, purchase.findViewById(R.id.btnPurchaseBuy).getVisibility());
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.btnPurchaseGetCoins).getVisibility());
        assertEquals("5", ((TextView) purchase.findViewById(R.id.lblPurchaseBalance)).getText().toString());
        // An unchanged balance confirms that nothing was charged.
        assertEquals(5, db.getCoinBalance());
    }

    @Test
    public void aSecondConfirmWhileBuildingChargesOnce() throws Exception {
        Intent intent = tapTile("galleryCrop");
        CropImageActivity crop = openWithPicture(intent);
        PuzzleListDatabase db = PuzzleListDatabase.getInstance(crop);
        int coins = db.getCoinBalance();
        crop.findViewById(R.id.btnSelect).performClick();
        // Only 100 ms, so both Buy clicks and a second Select arrive while the first build may
        // still be running. Afterwards the balance must have dropped by 20 exactly once.
        run(100);
        View buy = dialog().findViewById(R.id.btnPurchaseBuy);
        buy.performClick();
        buy.performClick();
        crop.findViewById(R.id.btnSelect).performClick();
        run(1500);
        assertEquals(coins - 20, db.getCoinBalance());
    }
}
