/*
 * Forwards download task events to a DownloadDialog. Each progress event updates the bar and the
 * preview, counting against a total fixed at construction. The final result goes to a
 * DownloadFinishRunnable after a 750 ms delay on the dialog's handler.
 */
package dialogs;

import download.ImageDownloadTask;

class DownloadCallback implements ImageDownloadTask.DownloadCallbackListener {

    final DownloadDialog dialog;
    final int totalCount;

    DownloadCallback(DownloadDialog dialog, int totalCount) {
        this.dialog = dialog;
        this.totalCount = totalCount;
    }

    @Override
    public void onProgress(ImageDownloadTask.ProgressEvent event) {
        String url = event.getRequest().getUrl();
        String preview = event.getRequest().hasCustomName()
                ? event.getRequest().getCustomName()
                : url;

        dialog.updateProgress(preview, event.getCompleted(), totalCount);
    }

    @Override
    public void onFinished(ImageDownloadTask.DownloadResult result) {

        // Closing the dialog during this delay removes the runnable, so the result is then never
        // shown.
        dialog.handler.postDelayed(new DownloadFinishRunnable(this, result), 750);
    }
}
