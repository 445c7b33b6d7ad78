/*
 * Runs the download of a multi-image puzzle package inside a dialog, showing progress and a
 * preview of each finished image, then success or an error with a retry button. beginDownload
 * resets state and waits 750 ms on the shared handler. startDownloadTask then builds one request
 * per sub-item and runs an ImageDownloadTask, whose DownloadCallback feeds updateProgress and
 * later posts a DownloadFinishRunnable. That runnable reads the package-visible fields here, sets
 * completed and swaps panels with crossFade. While a download runs the dialog cannot be cancelled.
 * cancel and dismiss drop pending handler work, clear the preview and Glide's memory cache, and
 * report a cancel unless completed is set.
 */
package dialogs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.wang.avi.AVLoadingIndicatorView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.core.AppUtils;
import app.progress.PuzzleItem;
import download.ImageDownloadTask;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class DownloadDialog extends BaseDialog {

    /**
     * onDownloadCompleted is sent from the finish runnable with the package item that was passed
     * to beginDownload.
     */
    public interface DownloadListener {
        void onDownloadCompleted(PuzzleItem puzzle);
        void onDownloadCancelled();
    }

    /**
     * Fields without private are read and changed by DownloadCallback and DownloadFinishRunnable
     * in this package.
     */
    CompositeButton doneButton;
    CompositeButton cancelButton;
    CompositeButton retryButton;
    LabelView titleLabel;
    LabelView errorLabel;
    LinearLayout progressPanel;
    LinearLayout errorPanel;
    /**
     * Both the delayed download start and the delayed finish step run on this handler, so removing
     * its callbacks on close stops both.
     */
    final Handler handler = new Handler();

    private LabelView progressText;
    private AVLoadingIndicatorView loadingIndicator;
    private ProgressBar progressBar;
    private ImageView previewImage;
    private ImageDownloadTask downloadTask;
    DownloadListener downloadListener;
    PuzzleItem puzzle;
    /**
     * Set only by a successful finish and reset by each beginDownload.
     */
    boolean completed;

    public DownloadDialog(Context context, DownloadListener l) {
        super(context, R.layout.dialog_puzzle_download,
                250, true, true, false, true);
        this.downloadListener = l;
        this.setupViews();
    }

    /**
     * cancel(false) lets a request already running finish. The done button also ends here; after a
     * completed download the listener is not told of a cancel.
     */
    private void cancelDownload() {
        AsyncTask task = downloadTask;
        if (task != null && !task.isCancelled()) {
            downloadTask.cancel(false);
        }
        cancel();
    }

    private void retryDownload() {
        // The retry path hides both result buttons itself and fades out the error panel, so
        // beginDownload is told not to reset the views. The same package item is downloaded again.
        this.doneButton.setVisibility(View.GONE);
        this.retryButton.setVisibility(View.GONE);
        this.titleLabel.setText(R.string.downloading_dot_dot_dot);
        crossFade(errorPanel, progressPanel, true);
        beginDownload(puzzle, false);
    }


    private void setupViews() {

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = (int) getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
        getWindow().setAttributes(lp);

        this.loadingIndicator = findViewById(R.id.puzzlePreviewLoading);
        this.progressPanel = findViewById(R.id.pnlDownloadProgressPanel);
        this.errorPanel = findViewById(R.id.pnlDownloadErrorPanel);
        this.titleLabel = findViewById(R.id.lblDownloadTitle);
        this.errorLabel = findViewById(R.id.lblDownloadError);
        this.previewImage = findViewById(R.id.imgPuzzlePreview);
        this.progressBar = findViewById(R.id.pbDownloadProgressBar);
        this.progressText = findViewById(R.id.lblDownloadProgressText);
        this.doneButton = findViewById(R.id.btnDownloadEnded);
        this.cancelButton = findViewById(R.id.btnCancelDownload);
        this.retryButton = findViewById(R.id.btnRetryDownload);

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelDownload();
            }
        });

        this.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelDownload();
            }
        });

        this.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryDownload();
            }
        });

        setDialogSize(DialogSize.LARGE);

    }

    final void updateProgress(String url, int done, int total) {

        // A done count above the total is ignored.
        if (done > total) {
            return;
        }

        // The secondary bar marks the item in progress. With 3 of 10 done it reaches 4; with 10 of
        // 10 it stays at 10.
        int secondaryDone = done == total
                ? total
                : done + 1;

        progressBar.setMax(total);
        progressBar.setProgress(done);
        progressBar.setSecondaryProgress(secondaryDone);

        // The string resource holds XX and YY placeholders, which are replaced with done and
        // total.
        String progressLabelMessage = getContext().getResources()
                .getString(R.string.downloading_x_of_y)
                .replace("XX", String.valueOf(done))
                .replace("YY", String.valueOf(total));

        progressText.setText(progressLabelMessage);

        // An empty URL, as sent by beginDownload, only resets the bar and the text. A real event
        // hides the spinner, shows the finished image and logs an event.
        if (url.length() > 0) {
            if (loadingIndicator.getVisibility() == View.VISIBLE) {
                loadingIndicator.smoothToHide();
            }
            loadPreview(url);
            logEvent(0L, "puzzle_item_downloaded");
        }
    }


    private void loadPreview(String url) {
        // Each finished image replaces the previous one in the same view, loading at high priority
        // without Glide's disk cache or animation.
        Glide.with(this.getContext())
                .load(url)
                .priority(Priority.HIGH)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .into(this.previewImage);
    }



    private void startDownloadTask() {
        // The total comes from the sub-item count, and the callback is built with the same number.
        // A finish with that many items therefore counts as success.
        int countToBeDownloaded = puzzle.getSubItems().size();

        AsyncTask task = downloadTask;
        // An earlier task that is still running is cancelled, with interruption allowed, before a
        // new one replaces it.
        if (task != null && !task.isCancelled()) {
            downloadTask.cancel(true);
        }

        downloadTask = new ImageDownloadTask(
                Glide.with(getContext()),
                20, 500, true,
                new DownloadCallback(this, countToBeDownloaded));

        String destinationFolder = AppUtils.getImageDirectory(getContext());

        // One request per package item. Index i matches item i, so counts line up with totalCount.
        ImageDownloadTask.DownloadRequest[] request = new ImageDownloadTask.DownloadRequest[countToBeDownloaded];

        for (int i = 0; i < countToBeDownloaded; i++) {

            PuzzleItem item = puzzle.getSubItems().get(i);

            // items already stored locally are loaded from their local path
            if (!item.isDownloaded(getContext())) {
                request[i] = new ImageDownloadTask.DownloadRequest(
                        getContext(),
                        item.getImageUrl(),
                        destinationFolder,
                        item.getPuzzleId() + ".jpg"
                );
            } else {
                request[i] = new ImageDownloadTask.DownloadRequest(
                        getContext(),
                        item.getLocalImagePath(getContext(), false),
                        "",
                        ""
                );
            }
        }

        downloadTask.execute(request);
    }


    final void crossFade(final View fromView, final View toView, final boolean animate) {
        // Acts only when fromView is shown and toView is not, so repeating a call with the same
        // pair does nothing.
        if (!(fromView.getVisibility() == View.VISIBLE && toView.getVisibility() != View.VISIBLE)) {
            return;
        }
        if (animate) {
            // In the animated path, fromView fades out over 400 ms and is hidden when that ends,
            // then toView fades in over 400 ms. The whole swap takes about 800 ms.
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(400L);
            fromView.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation anim) {
                }

                @Override
                public void onAnimationRepeat(Animation anim) {
                }

                @Override
                public void onAnimationEnd(Animation anim) {
                    fromView.setVisibility(View.GONE);
                    if (toView.getVisibility() != View.VISIBLE) {
                        if (animate) {
                            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                            fadeIn.setDuration(400L);
                            toView.startAnimation(fadeIn);
                            toView.setVisibility(View.VISIBLE);
                        } else {
                            toView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            return;
        }
        // Without animation the swap happens at once.
        fromView.setVisibility(View.GONE);
        toView.setVisibility(View.VISIBLE);
    }

    public void beginDownload(PuzzleItem item, boolean initializeViews) {
        // The back key cannot close the dialog until DownloadFinishRunnable makes it cancelable
        // again.
        this.setCancelable(false);
        this.loadingIndicator.show();

        if (initializeViews) {
            this.progressPanel.setVisibility(View.VISIBLE);
            this.errorPanel.setVisibility(View.GONE);
            this.cancelButton.setVisibility(View.VISIBLE);
            this.retryButton.setVisibility(View.GONE);
            this.doneButton.setVisibility(View.GONE);
            this.titleLabel.setText(R.string.downloading_dot_dot_dot);
        }

        this.puzzle = item;
        this.completed = false;

        // Shows 0 of n before any file arrives. With an empty package, done equals total at 0, so
        // the secondary bar is also 0.
        updateProgress("", 0, item.getSubItems().size());

        // If the dialog is closed within these 750 ms, the pending start is removed and no task
        // begins.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startDownloadTask();
            }
        }, 750);
    }

    @Override
    public void cancel() {
        // cancel and dismiss do the same work. cancel also runs from cancelDownload, which both
        // the cancel and done buttons call.
        super.dismiss();
        this.handler.removeCallbacksAndMessages(null);
        if (this.previewImage != null) {
            // Stops any preview load still aimed at the image view.
            Glide.clear(this.previewImage);
        }
        // Not reported after a successful download, which already sent onDownloadCompleted.
        if (downloadListener != null && !completed) {
            downloadListener.onDownloadCancelled();
        }

        Glide.get(getContext()).clearMemory();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        this.handler.removeCallbacksAndMessages(null);
        if (this.previewImage != null) {
            Glide.clear(this.previewImage);
        }
        if (downloadListener != null && !completed) {
            downloadListener.onDownloadCancelled();
        }
        Glide.get(getContext()).clearMemory();
    }

}
