/*
 * Renders one completed-puzzle record as a list cell: it sizes the image, buttons and stats panels
 * to the cell size, fills the labels, loads the thumbnail through Glide and routes taps to a
 * PuzzleHistoryListener. Panel visibility is the shared state: loadThumbnail resets it, Glide's
 * callbacks set it on success or failure, and the thumbnail tap reads it to choose between
 * retrying, opening or playing. The stats and buttons panels swap through short animations, and
 * every tap handler logs a "button_click" analytics event. bind attaches fresh click listeners on
 * each call, and unbind must run on recycle to drop them and clear the image request.
 */
package puzzle.history;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.analytics.Analytics;

import app.core.AppUtils;
import app.progress.CompletionRecord;

import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class PuzzleHistoryViewHolder extends RecyclerView.ViewHolder {
    private ImageView previewImage;
    private ImageView defaultImage;
    private ImageView rotationImage;
    private ImageView rotationImageAlt;

    private RelativeLayout thumbnailHolder;
    private RelativeLayout titleHolder;
    private RelativeLayout statsHolder;
    private RelativeLayout buttonsHolder;
    private LinearLayout thumbnailErrorHolder;
    private LinearLayout itemHolder;
    private LinearLayout statsButton;
    private LinearLayout shareButton;
    private LinearLayout saveButton;
    private LinearLayout pieceCountButton;

    private LabelView sizeLabel;
    private LabelView titleLabel;
    private LabelView coinsLabel;
    private LabelView starsLabel;
    private LabelView durationLabel;
    private LabelView sizeLabelAlt;

    private AVLoadingIndicatorView loadingView;

    private Context context;

    /**
     * Sizes are fixed here for the life of the holder. The preview, buttons panel and stats panel
     * all get width by height so they cover the same area, while the title takes only the width
     * and keeps its layout height.
     */
    public PuzzleHistoryViewHolder(View itemView, Context context, int width, int height) {
        super(itemView);
        this.context = context;
        this.itemHolder = itemView.findViewById(R.id.pnlItemHolder);
        this.previewImage = itemView.findViewById(R.id.imgPuzzlePreview);
        this.defaultImage = itemView.findViewById(R.id.imgDefaultImage);
        this.thumbnailHolder = itemView.findViewById(R.id.pnlThumbnailHolder);
        this.titleHolder = itemView.findViewById(R.id.pnlTitleHolder);
        this.thumbnailErrorHolder = itemView.findViewById(R.id.thumbnailErrorHolder);
        this.sizeLabel = itemView.findViewById(R.id.lblPuzzleSize);
        this.rotationImage = itemView.findViewById(R.id.imgPieceRotation);
        this.sizeLabelAlt = itemView.findViewById(R.id.lblPuzzleSizeAlt);
        this.rotationImageAlt = itemView.findViewById(R.id.imgPieceRotationAlt);
        this.titleLabel = itemView.findViewById(R.id.lblTitle);
        this.coinsLabel = itemView.findViewById(R.id.lblGameCoins);
        this.starsLabel = itemView.findViewById(R.id.lblGameStars);
        this.durationLabel = itemView.findViewById(R.id.lblGameDuration);
        this.statsHolder = itemView.findViewById(R.id.pnlStatsHolder);
        this.buttonsHolder = itemView.findViewById(R.id.pnlButtonsHolder);
        this.statsButton = itemView.findViewById(R.id.btnItemStats);
        this.shareButton = itemView.findViewById(R.id.btnItemShare);
        this.saveButton = itemView.findViewById(R.id.btnItemSave);
        this.pieceCountButton = itemView.findViewById(R.id.btnItemPieceCount);
        this.loadingView = itemView.findViewById(R.id.thumbnailLoadingView);

        ViewGroup.LayoutParams imageLayoutParams = previewImage.getLayoutParams();
        imageLayoutParams.width = width;
        imageLayoutParams.height = height;
        previewImage.setLayoutParams(imageLayoutParams);

        ViewGroup.LayoutParams buttonLayoutParams = buttonsHolder.getLayoutParams();
        buttonLayoutParams.width = width;
        buttonLayoutParams.height = height;
        buttonsHolder.setLayoutParams(buttonLayoutParams);

        ViewGroup.LayoutParams statsLayoutParams = statsHolder.getLayoutParams();
        statsLayoutParams.width = width;
        statsLayoutParams.height = height;
        statsHolder.setLayoutParams(statsLayoutParams);

        ViewGroup.LayoutParams titleLayoutParams = titleHolder.getLayoutParams();
        titleLayoutParams.width = width;
        titleHolder.setLayoutParams(titleLayoutParams);
    }

    /**
     * Does nothing for a null record, leaving the previous content in place. The click listeners
     * are new on each call and capture this record, listener and size, so taps act on the record
     * of the latest bind. Any exception is logged and stops the remaining steps, so a failure
     * partway through can leave earlier labels updated and later listeners unset.
     */
    public void bind(CompletionRecord puzzle, int width, int height, PuzzleHistoryListener listener) {
        if (puzzle != null) {
            try {
                sizeLabel.setText(String.valueOf(puzzle.getPuzzleSize()));
                // The alt label copies the size text just set, so both size labels show the same
                // value.
                sizeLabelAlt.setText(sizeLabel.getText());
                // The title shows when the puzzle was completed rather than a name.
                titleLabel.setText(formatDate(puzzle.getCompletionTime()));

                coinsLabel.setText(String.valueOf(puzzle.getCoins()));
                starsLabel.setText(String.valueOf(puzzle.getStars()));
                durationLabel.setText(formatDuration(puzzle.getDuration()));

                if (puzzle.isRotationEnabled()) {
                    rotationImage.setBackgroundResource(R.drawable.ic_rotating_piece_alt_white_48dp);
                    rotationImageAlt.setBackgroundResource(R.drawable.ic_rotating_piece_alt_white_48dp);
                }
                else {
                    rotationImage.setBackgroundResource(R.drawable.ic_none_rotating_piece_alt_white_48dp);
                    rotationImageAlt.setBackgroundResource(R.drawable.ic_none_rotating_piece_alt_white_48dp);
                }

                // Captured by the thumbnail click below so the retry path reloads the same image.
                String thumbnailUrl = puzzle.getImagePath(context);
                thumbnailHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The order of checks matters. A visible error panel turns the tap into a
                        // retry, and the default image, left by a 403-style failure, turns it into
                        // an open. Anything else, including a load still in progress, starts play.
                        if (thumbnailErrorHolder.getVisibility() == View.VISIBLE) {
                            loadThumbnail(thumbnailUrl, width, height);
                            return;
                        }
                        else if (defaultImage.getVisibility() == View.VISIBLE) {
                            onDefaultImageClick(puzzle, listener);
                            return;
                        }

                        onPlayClick(puzzle, listener);
                    }
                });

                // Tapping the stats panel itself closes it and brings the buttons back.
                statsHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideStatsAnimation();
                    }
                });

                statsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showStatsAnimation();
                    }
                });

                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onShareClick(puzzle, listener);
                    }
                });

                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSaveClick(puzzle, listener);
                    }
                });

                // Opens the same stats panel as the stats button.
                pieceCountButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showStatsAnimation();
                    }
                });

                // Resets panel visibility to the loading state before the request, so overlays
                // left from the previous record do not show.
                loadThumbnail(thumbnailUrl, width, height);
            }
            catch (Exception ex) {
                AppUtils.logException(ex);
            }
        }
    }

    /**
     * Fades the save button in over 200 ms as tap feedback, then hands the record to onSavePuzzle.
     * With a null listener, only the feedback and the log happen.
     */
    private void onSaveClick(CompletionRecord puzzle, PuzzleHistoryListener listener) {
        try {
            if (saveButton != null) {
                logEvent(50, "button_click");
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(200);
                saveButton.startAnimation(anim);

                if (listener != null) {
                    listener.onSavePuzzle(puzzle);
                }
            }
        }
        catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Same flow as onSaveClick but for sharing: log, a 200 ms fade-in on the share button, then
     * onSharePuzzle if a listener is set.
     */
    private void onShareClick(CompletionRecord puzzle, PuzzleHistoryListener listener) {
        try {
            if (shareButton != null) {
                logEvent(50, "button_click");
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(200);
                shareButton.startAnimation(anim);

                if (listener != null) {
                    listener.onSharePuzzle(puzzle);
                }
            }
        }
        catch (Exception ex) {
            AppUtils.logException(ex);
        }

    }

    /**
     * The buttons become INVISIBLE rather than GONE, so they keep their space while the stats
     * panel appears and plays the animation loaded from resources.
     */
    private void showStatsAnimation() {
        try {
            if (statsHolder != null && buttonsHolder != null) {
                logEvent(50, "button_click");
                buttonsHolder.setVisibility(View.INVISIBLE);
                final Animation scaleUp = AnimationUtils.loadAnimation(context, R.anim.game_video_bonus_anim);

                statsHolder.setVisibility(View.VISIBLE);
                statsHolder.startAnimation(scaleUp);
            }
        }
        catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Clears every click listener so a recycled view cannot fire callbacks for the record it
     * showed before. It also clears Glide's request on the preview, so a late result cannot land
     * in a view now showing another record, then removes the bitmap still displayed.
     */
    public void unbind() {
        if (thumbnailHolder != null) {
            thumbnailHolder.setOnClickListener(null);
        }

        if (statsHolder != null) {
            statsHolder.setOnClickListener(null);
        }

        if (statsButton != null) {
            statsButton.setOnClickListener(null);
        }

        if (shareButton != null) {
            shareButton.setOnClickListener(null);
        }

        if (saveButton != null) {
            saveButton.setOnClickListener(null);
        }

        if (pieceCountButton != null) {
            pieceCountButton.setOnClickListener(null);
        }

        if (previewImage != null) {
            Glide.clear(previewImage);
            previewImage.setImageBitmap(null);
        }
    }

    /**
     * Reached only when the default image is showing, which the 403 branch of loadThumbnail sets;
     * it opens the record through onOpenPuzzle.
     */
    private void onDefaultImageClick(CompletionRecord puzzle, PuzzleHistoryListener listener) {
        try {
            if (thumbnailHolder != null) {
                logEvent(50, "button_click");
                if (listener != null) {
                    listener.onOpenPuzzle(puzzle);
                }
            }
        }
        catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Each call starts from the loading state: overlays and the default image hidden, save and
     * share restored because the 403 branch hides them, and the spinner shown. The path must not
     * be null, since it is lowercased below.
     */
    private void loadThumbnail(String thumbnailPath, int width, int height) {
        statsHolder.setVisibility(View.GONE);
        buttonsHolder.setVisibility(View.GONE);
        thumbnailErrorHolder.setVisibility(View.GONE);
        defaultImage.setVisibility(View.GONE);
        saveButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
        loadingView.show();

        // Local images get a higher load priority than remote ones
        Priority priority = Priority.HIGH;
        if (thumbnailPath.toLowerCase().indexOf("http://") > -1 || thumbnailPath.toLowerCase().indexOf("https://") > -1) {
            priority = Priority.NORMAL;
        }

        // The raw path only sets the priority; what Glide loads is the address
        // AppUtils.buildThumbnailUrl builds from it and the cell size.
        Glide.with(context)
                .load(AppUtils.buildThumbnailUrl(context, thumbnailPath, width, height))
                .asBitmap()
                .priority(priority)
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        // A 403/forbidden response shows the default image instead of the retry panel
                        boolean is403Error = false;
                        // The match needs a space on one side, so "HTTP 403 Forbidden" counts
                        // while "HTTP403" does not.
                        if (e != null && e.getMessage() != null) {
                            String msg = e.getMessage();
                            if (msg != null) {
                                msg = msg.toLowerCase();
                                is403Error = msg.contains(" 403") || msg.contains("403 ") || msg.contains(" forbidden") || msg.contains("forbidden ");
                            }
                        }

                        loadingView.smoothToHide();

                        // A 403-style failure keeps the buttons panel but hides save and share,
                        // leaving only stats. Any other failure shows the error panel, which turns
                        // the next thumbnail tap into a retry.
                        if (is403Error) {
                            defaultImage.setVisibility(View.VISIBLE);
                            buttonsHolder.setVisibility(View.VISIBLE);
                            saveButton.setVisibility(View.GONE);
                            shareButton.setVisibility(View.GONE);
                        }
                        else {
                            thumbnailErrorHolder.setVisibility(View.VISIBLE);
                        }

                        // Returning true tells Glide the failure is handled, so it does not apply
                        // its own error drawable to the preview.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        loadingView.smoothToHide();
                        thumbnailErrorHolder.setVisibility(View.GONE);
                        defaultImage.setVisibility(View.GONE);
                        buttonsHolder.setVisibility(View.VISIBLE);
                        saveButton.setVisibility(View.VISIBLE);
                        shareButton.setVisibility(View.VISIBLE);
                        // Returning false lets Glide set the bitmap into previewImage as usual.
                        return false;
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .into(previewImage);
    }

    /**
     * Shows the day, short month name and 24-hour time in the device's default locale and time
     * zone, with no year; a new formatter is built on each call.
     */
    private String formatDate(long dateInMillis) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
        return dateFormatter.format(dateInMillis);
    }

    /**
     * Takes seconds, converts them to milliseconds and splits off hours, leftover minutes and
     * leftover seconds. For example, 3725 s gives 1 h, 62 - 60 = 2 min and 3725 - 3720 = 5 s, so
     * "01:02:05". Hours do not wrap at 24, so 90000 s gives "25:00:00".
     */
    private String formatDuration(long gameSeconds) {
        long millis = gameSeconds * 1000;
        return String.format(
                "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
    }

    /**
     * The default thumbnail tap, used when neither the error panel nor the default image is
     * showing; it starts play through onPlayPuzzle.
     */
    private void onPlayClick(CompletionRecord puzzle, PuzzleHistoryListener listener) {
        try {
            if (thumbnailHolder != null) {
                logEvent(50, "button_click");
                if (listener != null) {
                    listener.onPlayPuzzle(puzzle);
                }
            }
        }
        catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Every tap handler passes 50 with the "button_click" event; with a null context nothing is
     * logged.
     */
    private void logEvent(long time, String event) {
        if (context != null) {
            Analytics appAnalytics = Analytics.getInstance(context);
            appAnalytics.logEvent(event, time);
        }
    }

    /**
     * Fades the stats panel out over 250 ms. The end callback then makes the buttons visible,
     * hides the stats panel and fades the buttons in over 150 ms.
     */
    private void hideStatsAnimation() {
        try {
            if (statsHolder != null && buttonsHolder != null) {
                logEvent(50, "button_click");
                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(250);
                statsHolder.startAnimation(anim);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        buttonsHolder.setVisibility(View.VISIBLE);
                        // Without GONE here, the stats panel would return at full opacity, since
                        // the fade-out does not keep its end state.
                        statsHolder.setVisibility(View.GONE);

                        AlphaAnimation newAnim = new AlphaAnimation(0.0f, 1.0f);
                        newAnim.setDuration(150);
                        buttonsHolder.startAnimation(newAnim);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }
        catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }
}
