/*
 * Turns a gallery pick or a camera photo into a custom puzzle that the player pays coins to build.
 * onCreate passes the launch extras to startImageSource, which wires buttons and dialogs through
 * initViews and initDialogs and then opens the gallery chooser or the camera. onActivityResult
 * loads the returned image into the cropper, or finishes on any failure. Select opens the purchase
 * dialog, whose unlock callback runs buildPuzzle; a successful build schedules a PuzzleReadyTask
 * that moves the screen into its play state. The isProcessing flag is shared by the rotate and
 * flip buttons, Select and buildPuzzle, so none of them overlap.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import app.ui.base.BaseActivity;

import com.wang.avi.AVLoadingIndicatorView;

import dialogs.PuzzleItemDialog;
import dialogs.PurchaseDialog;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.imageCropper.CropperImageView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

import app.core.AppUtils;

import app.progress.PuzzleListDatabase;
import app.progress.PuzzleItem;

public class CropImageActivity extends BaseActivity {

    /**
     * Set to true only when launching the gallery chooser throws a SecurityException, just before
     * the activity finishes. This class never reads it or resets it, so the value stays for the
     * life of the class.
     */
    public static boolean galleryPermissionDenied;
    /**
     * Created by initDialogs; showPuzzleDialog and the delayed Play navigation both expect it to
     * exist already.
     */
    private PuzzleItemDialog puzzleDialog;
    /**
     * Created by initDialogs and null-checked before each dismiss in this class.
     */
    private PurchaseDialog coinPurchaseDialog;
    private CropperImageView cropper;
    private CompositeButton rotateClockwiseButton;
    private CompositeButton rotateCounterClockwiseButton;
    private CompositeButton horizontalFlipButton;
    private CompositeButton verticalFlipButton;
    private CompositeButton zoomInButton;
    private CompositeButton zoomOutButton;
    private CompositeButton selectButton;
    private CompositeButton cancelButton;
    private CompositeButton cancelAltButton;
    /**
     * These four fields are package-private because PuzzleReadyTask and PlayClickListener reach
     * into the activity directly to switch the screen to the play state.
     */
    CompositeButton playNowButton;
    private LabelView categoryPriceTag;
    LinearLayout categoryPriceHolder;
    RelativeLayout postPurchaseButtonHolder;
    RelativeLayout prePurchaseButtonHolder;
    /**
     * Shown while a transform or a save runs. Each path that shows it also hides it, in a callback
     * or in a catch.
     */
    private AVLoadingIndicatorView loadingIndicator;
    /**
     * Only one rotate, flip or build runs at a time. Each transform's callback clears this flag, as
     * does a failed build; a built puzzle keeps it set, so Select cannot build or charge again. The
     * zoom buttons never check it.
     */
    private boolean isProcessing = false;

    /**
     * Runs after the purchase dialog confirms. It saves the current crop, stores it as a new
     * puzzle and charges actionPrice coins. Coins are deducted only after the puzzle is added, so a
     * failed save, create or add costs nothing.
     */
    private void buildPuzzle(String imageUuid, int actionPrice) {
        // A second unlock while a build is running, or after a build has succeeded, returns here
        // without saving the crop again or charging again.
        if (isProcessing) {
            return;
        }
        isProcessing = true;
        try {
            // Save the cropped image at a size suited to the device, then register it as a new puzzle
            String imagePath = AppUtils.getImageDirectory(this) + "/" + imageUuid + ".jpg";
            // Example: a performance class of 64 or less saves the crop at 720; 65 or more saves
            // it at 1440.
            int performanceClass = AppUtils.getPerformanceClass(this);
            int optimalSize = 1440;
            if (performanceClass <= 64) {
                optimalSize = 720;
            }

            loadingIndicator.show();
            cropper.saveCroppedImage(imagePath, optimalSize, 550, new ResultCallback() {
                @Override
                public void onResult(Object arg) {
                    // The callback reports success as a Boolean. Every false or failing path below
                    // dismisses the purchase dialog, shows a toast and clears isProcessing, so the
                    // player can press Select again.
                    boolean success = (Boolean)arg;
                    if (success) {
                        try {
                            // The first argument is today's date, formatted in the device locale's
                            // default date style.
                            PuzzleItem puzzleItem = PuzzleItem.create(DateFormat.getDateInstance().format(new Date()),
                                    imageUuid, imagePath, true);
                            // A null item is handled like a failure: nothing is stored, no coins
                            // are spent, and the flag is cleared.
                            if (puzzleItem != null) {
                                PuzzleListDatabase.getInstance(CropImageActivity.this).addToMadeByUserPuzzles(puzzleItem);

                                PuzzleListDatabase.getInstance(CropImageActivity.this).spendCoins(actionPrice);
                                // Refreshes the shown coin count after spendCoins.
                                updateCoinCounter(true);
                                setComplete(true);
                                if (coinPurchaseDialog != null) {
                                    coinPurchaseDialog.dismiss();
                                }

                                playFeedback(50L, "own_puzzle_built");

                                // Reward tiers by price: 55 gives 25, 150 gives 45, 1500 gives 60.
                                // A price of exactly 100 still gives 25, and exactly 1000 gives
                                // 45.
                                int rewardToIssue = 25;
                                if (actionPrice > 1000) {
                                    rewardToIssue = 60;
                                }
                                else if (actionPrice > 100) {
                                    rewardToIssue = 45;
                                }

                                // rewardToIssue is only passed to animateCoins here; this method
                                // writes no reward to PuzzleListDatabase.
                                animateCoins(cropper, rewardToIssue, 700L, true);
                                // After one second the ready state appears and the puzzle dialog
                                // opens. isProcessing stays true from here on.
                                scheduleReadyState(puzzleItem, 1000);
                            }
                            else {
                                if (coinPurchaseDialog != null) {
                                    coinPurchaseDialog.dismiss();
                                }
                                String outputMessage = "Unexpected error, we were unable to finalise your puzzle! " +
                                        "Please try again or alternatively contact support for help.";
                                AppUtils.logError("CropImageActivity", outputMessage);
                                showToast(outputMessage);
                                isProcessing = false;
                            }
                        }
                        catch (Exception e) {
                            AppUtils.logException(e);
                            if (coinPurchaseDialog != null) {
                                coinPurchaseDialog.dismiss();
                            }
                            String outputMessage = "Unexpected error, we were unable to build your puzzle! " +
                                    "Please try again or alternatively contact support for help.";
                            AppUtils.logError("CropImageActivity", outputMessage);
                            showToast(outputMessage);
                            isProcessing = false;
                        }
                    }
                    else {
                        if (coinPurchaseDialog != null) {
                            coinPurchaseDialog.dismiss();
                        }
                        String outputMessage = "Unexpected error, we were unable to resize and process your " +
                                "photo! Please try again or alternatively contact support for help.";
                        AppUtils.logError("CropImageActivity", outputMessage);
                        showToast(outputMessage);
                        isProcessing = false;
                    }
                    // Runs after every branch, including the caught exception, so the spinner
                    // always closes once the save reports back.
                    loadingIndicator.hide();
                }
            });
        }
        catch (Exception e) {
            // Only exceptions thrown before the save callback is registered end up here. They are
            // logged as a warning, the spinner and the purchase dialog are closed, and no message
            // is shown to the player.
            AppUtils.logWarning("CropImageActivity", e.getMessage());
            loadingIndicator.hide();
            if (coinPurchaseDialog != null) {
                coinPurchaseDialog.dismiss();
            }
            isProcessing = false;
        }
    }

    /**
     * Builds the camera output path from the "imageUUID" extra. It tries the app's own Pictures
     * directory, then the public Pictures directory, then the external storage root. It returns
     * null when there are no extras or no directory. Without "imageUUID", the first call picks a
     * random name and stores it as the extra, so later calls return the same path.
     */
    private String getImagePath() {
        try {
            Bundle bundle = getIntent().getExtras();
            String imagePath = null;
            if (bundle != null) {
                // The random UUID is only the fallback when the extra is missing. Writing it back
                // on the next line makes later calls, such as the one in onDestroy, build the same
                // path.
                String imageUuid = bundle.getString("imageUUID", UUID.randomUUID().toString());
                getIntent().putExtra("imageUUID", imageUuid);
                // getExternalFilesDir returns null when shared storage is unavailable, which is
                // why the two fallbacks follow.
                File storageDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (storageDirectory == null) {
                    storageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                }
                if (storageDirectory == null) {
                    storageDirectory = Environment.getExternalStorageDirectory();
                }
                if (storageDirectory != null) {
                    imagePath = storageDirectory.toString() + "/" + imageUuid + ".jpg";
                }
            }
            return imagePath;
        }
        catch (Exception e) {
            AppUtils.logException(e);
            return null;
        }
    }

    /**
     * Wraps the camera path in a content Uri through the FileProvider with this authority.
     * getUriForFile throws IllegalArgumentException if the provider's configured paths do not
     * cover the file; both callers catch it and finish.
     */
    private Uri getImageUri() {
        String imagePath = getImagePath();
        if (imagePath != null) {
            return FileProvider.getUriForFile(this, "tek.games.net.jigsawpuzzle.provider", new File(imagePath));
        }
        return null;
    }

    /**
     * Returns false only for a null Uri. The cropper's maximum image size is set to the screen
     * width and height (index 0 and 1) before the Uri is handed over.
     */
    private boolean loadImage(Uri uri) {
        if (uri != null) {
            int[] screenMaxSize = AppUtils.getScreenSize(this);
            int maxWidth = screenMaxSize[0];
            int maxHeight = screenMaxSize[1];
            cropper.setMaxImageSize(maxWidth, maxHeight);
            cropper.setImageUri(uri);
            return true;
        }
        return false;
    }

    /**
     * A missing "imageSource" defaults to the gallery, and any other value takes the camera path.
     * A missing "actionPrice" defaults to 55 coins.
     */
    private void startImageSource(Bundle bundle) {
        try {
            String imageSource = bundle.getString("imageSource", "galleryCrop");

            // Init our helper dialogs and views before setting image
            initViews(
                    bundle.getString("imageUUID", UUID.randomUUID().toString()),
                    bundle.getInt("actionPrice", 55)
            );
            // initViews calls finish() when any view lookup or listener setup throws, so stop
            // before launching a picker or the camera.
            if (isFinishing()) {
                return;
            }

            if (imageSource.equalsIgnoreCase("galleryCrop")) {
                try {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // Request code 24186 is matched again in onActivityResult as the gallery
                    // result.
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), 24186);

                    // The event is only logged after a successful launch; a SecurityException
                    // skips it.
                    Bundle eventBundle = new Bundle();
                    eventBundle.putString("source", "gallery");
                    AppUtils.logEvent(getApplicationContext(), "build_puzzle", eventBundle);
                }
                catch (SecurityException exc) {
                    galleryPermissionDenied = true;
                    finish();
                }
            }
            else {
                Bundle eventBundle = new Bundle();
                eventBundle.putString("source", "camera");
                AppUtils.logEvent(getApplicationContext(), "build_puzzle", eventBundle);

                // The camera needs external storage mounted to write its output file. Otherwise
                // the player sees a toast and the activity closes.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Uri imageUri = getImageUri();
                    if (imageUri != null) {
                        // We don't need to convert to a bitmap immediately, we can use the returned file path within
                        // the intent as the cropper input image
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // With EXTRA_OUTPUT the camera writes the full image to this Uri, and the
                        // result intent carries no image. onActivityResult rebuilds the same Uri
                        // from the stored "imageUUID" extra.
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        // Request code 45236 is matched again in onActivityResult as the camera
                        // result.
                        startActivityForResult(cameraIntent, 45236);
                    }
                    else {
                        finish();
                    }
                }
                else {
                    AppUtils.logError("CropImageActivity", "Storage error, SD card is unavailable!");
                    showToast("Storage error, SD card is unavailable!");
                    finish();
                }
            }
        }
        catch (Exception e) {
            AppUtils.logException(e);
            finish();
        }
    }

    /**
     * Package-private so PuzzleReadyTask and PlayClickListener can call it; initDialogs must have
     * run first.
     */
    final void showPuzzleDialog(PuzzleItem puzzleItem) {
        puzzleDialog.setPuzzle(puzzleItem);
        puzzleDialog.show();
    }

    /**
     * imageUuid is captured here, so a confirmed purchase builds the puzzle under the UUID from
     * the launching intent.
     */
    private void initDialogs(final String imageUuid) {
        // Initialise the Dialog that will display a puzzle that has been created
        puzzleDialog = new PuzzleItemDialog(this, new PuzzleItemDialog.Listener() {
            @Override
            public void onPlay(final PuzzleItem puzzleItem, final boolean fromHistory,
                          final boolean rotationsEnabled, final String metaDataPath,
                          final String puzzleImagePath, final String uuid, final int puzzleCoinAward,
                          final int puzzleStarAward) {
                // The puzzle play intent
                final Intent intent = new Intent(CropImageActivity.this, PuzzlePlayActivity.class);
                intent.putExtra("puzzleItem", puzzleItem.toBundle());
                intent.putExtra("fromHistory", fromHistory);
                intent.putExtra("rotationEnabled", rotationsEnabled);
                intent.putExtra("puzzleUUID", uuid);
                intent.putExtra("metaDataPath", metaDataPath);
                intent.putExtra("puzzleImagePath", puzzleImagePath);
                intent.putExtra("puzzleCoinAward", puzzleCoinAward);
                intent.putExtra("puzzleStarAward", puzzleStarAward);

                // Perform the navigation request (Completely close and recycle the cropper view)
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recycleCropper();
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                        ActivityCompat.finishAffinity(CropImageActivity.this);
                        puzzleDialog.dismiss();
                    }
                }, 300);
            }

            // Closing the puzzle dialog leaves the screen in its ready state; the Play button
            // reopens it.
            @Override
            public void onCancel() {

            }
        });

        // Initialise a coin purchase dialog to use
        coinPurchaseDialog = new PurchaseDialog(this, new PurchaseDialog.Listener() {
            @Override
            public void onGetCoins() {
                if (coinPurchaseDialog != null) {
                    coinPurchaseDialog.dismiss();
                }
            }

            @Override
            public void onPurchased(ArrayList<PuzzleItem> puzzleItems) {
                if (coinPurchaseDialog != null) {
                    coinPurchaseDialog.dismiss();
                }
            }

            @Override
            public void onCancel() {
                if (coinPurchaseDialog != null) {
                    coinPurchaseDialog.dismiss();
                }
            }

            @Override
            public void onClose() {
                if (coinPurchaseDialog != null)  {
                    setPurchaseBusy(false);
                    coinPurchaseDialog.dismiss();
                }
            }

            @Override
            public void onUnlock(PuzzleItem puzzleItem, final int actionPrice) {
                buildPuzzle(imageUuid, actionPrice);
            }
        });
    }

    /**
     * Starts in the pre-purchase layout: the post-purchase buttons stay hidden until
     * PuzzleReadyTask reveals them. Any exception prints a stack trace and finishes, which
     * startImageSource then sees through isFinishing.
     */
    private void initViews(final String imageUuid, final int actionPrice) {
        try {
            cropper = findViewById(R.id.cropperView);
            selectButton = findViewById(R.id.btnSelect);
            cancelButton = findViewById(R.id.btnCancel);
            rotateClockwiseButton = findViewById(R.id.btnRotateCW);
            rotateCounterClockwiseButton = findViewById(R.id.btnRotateCCW);
            zoomInButton = findViewById(R.id.btnZoomIn);
            zoomOutButton = findViewById(R.id.btnZoomOut);
            playNowButton = findViewById(R.id.btnPlayNow);
            cancelAltButton = findViewById(R.id.btnCancelAlt);
            horizontalFlipButton = findViewById(R.id.btnHorizontalFlip);
            verticalFlipButton = findViewById(R.id.btnVerticalFlip);
            categoryPriceTag = findViewById(R.id.txtCategoryPriceTag);
            categoryPriceHolder = findViewById(R.id.pnlCategoryPriceHolder);
            postPurchaseButtonHolder = findViewById(R.id.pnlPostPurchaseButtonHolder);
            prePurchaseButtonHolder = findViewById(R.id.pnlPrePurchaseButtonHolder);
            postPurchaseButtonHolder.setVisibility(View.GONE);
            prePurchaseButtonHolder.setVisibility(View.VISIBLE);

            loadingIndicator = findViewById(R.id.loadingIndicator);
            // The indicator starts hidden and is shown only while an operation runs.
            loadingIndicator.smoothToHide();

            // Each rotate or flip button sets the shared flag, makes itself unclickable and shows
            // the spinner. The cropper callback undoes all three, whatever result it reports. The
            // other transform buttons stay clickable but return at the flag check.
            rotateClockwiseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isProcessing) {
                        return;
                    }
                    playFeedback(25L, "button_click");

                    isProcessing = true;
                    rotateClockwiseButton.setClickable(false);
                    loadingIndicator.show();

                    cropper.rotateClockwise(new ResultCallback() {
                        @Override
                        public void onResult(Object arg) {
                            loadingIndicator.hide();
                            rotateClockwiseButton.setClickable(true);
                            isProcessing = false;
                        }
                    });
                }
            });

            rotateCounterClockwiseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isProcessing) {
                        return;
                    }
                    playFeedback(25L, "button_click");

                    isProcessing = true;
                    rotateCounterClockwiseButton.setClickable(false);
                    loadingIndicator.show();

                    cropper.rotateCounterClockwise(new ResultCallback() {
                        @Override
                        public void onResult(Object arg) {
                            loadingIndicator.hide();
                            rotateCounterClockwiseButton.setClickable(true);
                            isProcessing = false;
                        }
                    });
                }
            });

            horizontalFlipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isProcessing) {
                        return;
                    }
                    playFeedback(25L, "button_click");

                    isProcessing = true;
                    horizontalFlipButton.setClickable(false);
                    loadingIndicator.show();

                    cropper.flipHorizontal(new ResultCallback() {
                        @Override
                        public void onResult(Object arg) {
                            loadingIndicator.hide();
                            horizontalFlipButton.setClickable(true);
                            isProcessing = false;
                        }
                    });
                }
            });

            verticalFlipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isProcessing) {
                        return;
                    }
                    playFeedback(25L, "button_click");

                    isProcessing = true;
                    verticalFlipButton.setClickable(false);
                    loadingIndicator.show();

                    cropper.flipVertical(new ResultCallback() {
                        @Override
                        public void onResult(Object arg) {
                            loadingIndicator.hide();
                            verticalFlipButton.setClickable(true);
                            isProcessing = false;
                        }
                    });
                }
            });

            // The zoom buttons skip the isProcessing check, so they respond even during a rotate,
            // a flip or a build.
            zoomInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playFeedback(25L, "button_click");
                    cropper.zoomIn();
                }
            });

            zoomOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playFeedback(25L, "button_click");
                    cropper.zoomOut();
                }
            });

            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Blocks the purchase dialog while a transform runs and after a successful
                    // build.
                    if (isProcessing) {
                        return;
                    }
                    // showPurchase's callback decides whether the dialog opens. The analytics
                    // event is logged only when it does.
                    coinPurchaseDialog.showPurchase(CropImageActivity.this, actionPrice,
                            R.string.build_this_puzzle, false, new ResultCallback() {
                        @Override
                        public void onResult(Object arg) {
                            try {
                                boolean success = ((Boolean) arg).booleanValue();
                                if (success) {
                                    coinPurchaseDialog.show();

                                    Bundle eventBundle = new Bundle();
                                    eventBundle.putInt("count", actionPrice);
                                    eventBundle.putString("action", "own_puzzle_build");
                                    AppUtils.logEvent(getApplicationContext(), "coin_purchase", eventBundle);
                                }
                            }
                            catch (Exception e) {
                                // A non-Boolean or null result is logged here, and the dialog is
                                // not shown.
                                AppUtils.logException(e);
                            }
                        }
                    });
                }
            });

            // Both cancel buttons simply finish; onDestroy then deletes the camera image file and
            // recycles the cropper.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playFeedback(25L, "button_click");
                    finish();
                }
            });

            cancelAltButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playFeedback(25L, "button_click");
                    finish();
                }
            });

            // The price tag shows only for a positive price. For zero or a negative price the
            // holder is hidden, but Select still opens the purchase dialog with that price.
            if (actionPrice > 0) {
                categoryPriceTag.setText(String.valueOf(actionPrice));
                categoryPriceHolder.setVisibility(View.VISIBLE);
            }
            else {
                categoryPriceHolder.setVisibility(View.GONE);
            }

            // Finish view init
            initDialogs(imageUuid);
        }
        catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Any non-OK result finishes, whatever the request code, for example when the player
            // backs out of the camera or the chooser. An OK result with an unknown code does
            // nothing.
            if (resultCode != RESULT_OK) {
                finish();
            }
            else if (requestCode == 24186) { // Gallery Image Source
                Uri imageUri = null;
                if (data != null) {
                    imageUri = data.getData();
                    if (!loadImage(imageUri)) {
                        finish();
                    }
                }
                else {
                    finish();
                }
            }
            else if (requestCode == 45236) { // Camera Image Source
                // The camera result carries no Uri, so the file path is rebuilt from the
                // "imageUUID" extra that startImageSource's camera branch already stored.
                Uri imageUri = getImageUri();
                if (!loadImage(imageUri)) {
                    finish();
                }
            }
        }
        catch (Exception e) {
            AppUtils.logException(e);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // When isActivityValid returns false, no layout is set and no image source starts.
        if (!isActivityValid()) {
            return;
        }
        setContentView(R.layout.activity_crop_image);

        super.setHeaderTitle(R.string.build_your_own);
        super.setHeaderIcon(R.drawable.ic_bookmark_border_white_48dp);
        super.setHeaderButtonVisibility(View.VISIBLE);

        // startImageSource needs the extras, so an intent without extras closes the activity at
        // once.
        Bundle sourceBundle = getIntent().getExtras();
        if (sourceBundle != null) {
            startImageSource(sourceBundle);
        }
        else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Delete the saved source image file
        AppUtils.deleteFile(getImagePath());
        // The null check covers an activity that finished before initViews ever found the cropper,
        // for example one launched without extras.
        recycleCropper();
        super.onDestroy();
    }

    private void recycleCropper() {
        if (cropper != null) {
            cropper.recycle();
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the task runs on that thread after
     * delayMillis.
     */
    private void scheduleReadyState(PuzzleItem puzzleItem, int delayMillis) {
        PuzzleReadyTask puzzleReadyTask = new PuzzleReadyTask(this, puzzleItem);
        new Handler().postDelayed(puzzleReadyTask, delayMillis);
    }

}
