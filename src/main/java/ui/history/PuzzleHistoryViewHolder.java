/*
 * Shows one puzzle completion record in a history row: size, whether rotation was enabled,
 * completion time, coins, stars and play time as text, plus a thumbnail loaded with Glide. bind()
 * fills the labels and starts the thumbnail load, and loadThumbnail() switches between the loading
 * indicator, the image and an error panel; a tap on the thumbnail retries only while that error
 * panel is showing. unbind(), called by the adapter when the row is recycled, removes the tap
 * handler and clears the image so a reused row starts empty.
 */
package ui.history;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

import app.core.AppUtils;
import app.progress.CompletionRecord;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class PuzzleHistoryViewHolder extends RecyclerView.ViewHolder {

    /**
     * Context passed in by the adapter, used for string and dimension resources and for Glide
     * requests.
     */
    private Context context;
    private LinearLayout itemHolder;
    private ImageView previewImage;
    private RelativeLayout thumbnailHolder;

    private AVLoadingIndicatorView loadingView;
    private LinearLayout thumbnailErrorHolder;

    private LabelView sizeLabel;
    private LabelView rotationLabel;
    private LabelView completionDateLabel;

    private RelativeLayout rewardHolder;
    private LinearLayout coinRewardHolder;
    private LabelView coinsLabel;
    private LinearLayout starRewardHolder;
    private LabelView starsLabel;
    private LabelView durationLabel;


    public PuzzleHistoryViewHolder(View itemView, Context context) {
        super(itemView);
        this.context                = context;
        itemHolder                  = itemView.findViewById(R.id.pnlItemHolder);
        previewImage                = itemView.findViewById(R.id.imgPuzzlePreview);
        thumbnailHolder             = itemView.findViewById(R.id.pnlThumbnailHolder);
        thumbnailErrorHolder        = itemView.findViewById(R.id.thumbnailErrorHolder);
        sizeLabel                   = itemView.findViewById(R.id.lblPuzzleSize);
        rotationLabel               = itemView.findViewById(R.id.lblPuzzleRotation);
        completionDateLabel         = itemView.findViewById(R.id.lblPuzzleCompletionDate);

        rewardHolder                = itemView.findViewById(R.id.pnlRewardHolder);
        coinRewardHolder            = itemView.findViewById(R.id.pnlCoinRewardHolder);
        coinsLabel                  = itemView.findViewById(R.id.lblGameCoins);
        starRewardHolder            = itemView.findViewById(R.id.pnlStarRewardHolder);
        starsLabel                  = itemView.findViewById(R.id.lblGameStars);
        durationLabel               = itemView.findViewById(R.id.lblGameDuration);

        loadingView                 = itemView.findViewById(R.id.thumbnailLoadingView);
    }

    public void unbind() {
        if (thumbnailHolder != null) {
            thumbnailHolder.setOnClickListener(null);
        }
        if (previewImage != null) {
            // Cancels any pending request for this view, so a slow load for the old record cannot
            // land in the reused row.
            Glide.clear(previewImage);
            previewImage.setImageBitmap(null);
        }
    }

    public void bind(final CompletionRecord completionRecord) {
        // A null record leaves every view as the previous bind left it.
        if (completionRecord != null) {
            try {
                // The size string resource holds a literal XX placeholder; for a puzzle size of
                // 100 it becomes the text with XX replaced by 100.
                sizeLabel.setText(getString(R.string.puzzle_size_value).replace("XX", String.valueOf(completionRecord.getPuzzleSize())));
                rotationLabel.setText(completionRecord.isRotationEnabled() ? getString(R.string.yes) : getString(R.string.no));
                completionDateLabel.setText(formatDate(completionRecord.getCompletionTime()));

                coinsLabel.setText(String.valueOf(completionRecord.getCoins()));
                starsLabel.setText(String.valueOf(completionRecord.getStars()));
                durationLabel.setText(formatDuration(completionRecord.getDuration()));

                // Captured once so the retry handler reloads the same path this bind resolved.
                final String url = completionRecord.getImagePath(context);

                // Tapping the thumbnail retries loading after a failure
                thumbnailHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (thumbnailErrorHolder.getVisibility() == View.VISIBLE) {
                            loadThumbnail(url);
                        }
                    }
                });

                loadThumbnail(url);
            }
            catch(Exception e) {
                AppUtils.logException(e);
            }
        }
    }

    private void loadThumbnail(String url) {
        // Resets to the loading state before every attempt, including retries started by a tap.
        thumbnailErrorHolder.setVisibility(View.GONE);
        loadingView.show();

        // getDimension returns pixels for the device density as a float; the cast drops the
        // fraction.
        int targetWidth = (int)context.getResources().getDimension(R.dimen.puzzle_history_item_image_width_dp);
        int targetHeight = (int)context.getResources().getDimension(R.dimen.puzzle_history_item_image_height_dp);

        // Local images get a higher priority than remote ones
        Priority priority = Priority.NORMAL;
        if (!(url.toLowerCase().indexOf("http://")>-1 || url.toLowerCase().indexOf("https://")>-1)) {
            priority = Priority.HIGH;
        }

        Glide.with(context)
                .load(AppUtils.buildThumbnailUrl(context, url, targetWidth, targetHeight))
                .asBitmap()
                .priority(priority)
                .listener(new RequestListener<String, Bitmap>() {
            // Returning true tells Glide the failure is handled here, so Glide does not apply its
            // own failure handling to the ImageView; the visible error panel is what enables the
            // tap retry.
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                loadingView.smoothToHide();
                thumbnailErrorHolder.setVisibility(View.VISIBLE);
                return true;
            }

            // Returning false lets Glide put the bitmap into previewImage as usual.
            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                loadingView.smoothToHide();
                thumbnailErrorHolder.setVisibility(View.GONE);
                return false;
            }
        }).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().into(previewImage);
    }

    /**
     * Formats epoch milliseconds as day, short month name and 24-hour time in the device locale,
     * without a year.
     */
    private String formatDate(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
        return sdf.format(timestamp);
    }

    /**
     * Converts seconds to milliseconds, then splits into whole hours, leftover minutes and
     * leftover seconds: 3725 s gives 1 h, 62 - 60 = 2 min and 3725 - 3720 = 5 s, printed as
     * 01:02:05; hours above 99 print with more digits.
     */
    private String formatDuration(long durationSeconds) {
        long duration = durationSeconds * 1000;
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(duration),
                TimeUnit.MILLISECONDS.toMinutes(duration) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
    }

    private String getString(int resId) {
        return context.getResources().getString(resId);
    }
}
