/*
 * Applies a finished download result to its DownloadDialog on the main thread after the callback's
 * delay. It counts as success when the result holds as many items as the package total. Otherwise
 * it shows the error panel with the failure count and a retry button. Both branches make the
 * dialog cancelable again.
 */
package dialogs;

import android.view.View;

import download.ImageDownloadTask;
import tek.games.net.jigsawpuzzle.R;

class DownloadFinishRunnable implements Runnable {

    final DownloadCallback callback;
    final ImageDownloadTask.DownloadResult result;

    DownloadFinishRunnable(DownloadCallback callback, ImageDownloadTask.DownloadResult result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        int downloadedCount = result.items.size();

        DownloadDialog dialog = callback.dialog;

        // With 10 sub-items, a result of 10 items succeeds, while 9 items leads to the error
        // panel, which reports the size of the failed list.
        if (downloadedCount == callback.totalCount) {
            // completed is set before the listener runs, so a close started from the listener or
            // later does not also report a cancel.
            dialog.completed = true;
            if (dialog.downloadListener != null) {
                callback.dialog.downloadListener
                        .onDownloadCompleted(callback.dialog.puzzle);
            }

            callback.dialog.titleLabel.setText(R.string.download_completed);
            callback.dialog.retryButton.setVisibility(View.GONE);
            // The cancel button fades into the done button, which closes the dialog without a
            // cancel report.
            dialog.crossFade(callback.dialog.cancelButton,
                    callback.dialog.doneButton, true);
            callback.dialog.setCancelable(true);
        } else {

            // XX in the message becomes the number of failed items.
            String errorMessage = dialog.getContext().getResources()
                    .getString(R.string.downloading_x_failed)
                    .replace("XX", String.valueOf(result.failedItems.size()));

            callback.dialog.errorLabel.setText(errorMessage);
            callback.dialog.titleLabel.setText(R.string.download_error);
            callback.dialog.retryButton.setVisibility(View.VISIBLE);

            callback.dialog.logEvent(0L, "puzzle_package_download_failed");

            dialog.crossFade(callback.dialog.progressPanel,
                    callback.dialog.errorPanel, true);
            callback.dialog.setCancelable(true);
        }
    }
}
