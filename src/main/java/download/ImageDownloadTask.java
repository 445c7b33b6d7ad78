/*
 * Downloads a batch of images on a background thread: doInBackground walks the requests in order,
 * calls fetch for each, retries a failure once when retry is set and sorts each request into items
 * or failedItems. After each success it publishes the running success count, and onPostExecute
 * hands the result to the listener. A cancel stops the loop before the next request, and AsyncTask
 * then calls onCancelled instead of onPostExecute, so onFinished is not called.
 */
package download;

import android.content.Context;
import android.os.AsyncTask;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.AppUtils;

/**
 * Fetches puzzle images one after another through Glide and saves each under its request's
 * custom name. A request without a custom name names an image already on the device and counts
 * as done. Progress and the result arrive on the main thread.
 */
public class ImageDownloadTask extends AsyncTask<ImageDownloadTask.DownloadRequest, ImageDownloadTask.ProgressEvent, ImageDownloadTask.DownloadResult> {

    public interface DownloadCallbackListener {
        void onProgress(ProgressEvent event);
        void onFinished(DownloadResult result);
    }

    public static class DownloadRequest {
        private final String url;
        private final String customName;

        public DownloadRequest(Context context, String url, String destinationFolder, String fileName) {
            this.url = url;
            // The custom name is the path the image is saved as.
            this.customName = fileName.length() > 0 ? new File(destinationFolder, fileName).getPath() : "";
        }

        public String getUrl() {
            return url;
        }

        public boolean hasCustomName() {
            return customName.length() > 0;
        }

        public String getCustomName() {
            return customName;
        }
    }

    public static class ProgressEvent {
        private final DownloadRequest request;
        private final int completed;

        ProgressEvent(DownloadRequest request, int completed) {
            this.request = request;
            this.completed = completed;
        }

        public DownloadRequest getRequest() {
            return request;
        }

        public int getCompleted() {
            return completed;
        }
    }

    /**
     * items holds the requests whose image is on the device at the end, failedItems the rest.
     */
    public static class DownloadResult {
        /**
         * Requests still waiting when the loop stops on a cancel or an interrupt are in neither
         * list.
         */
        public final List<DownloadRequest> items = new ArrayList<>();
        public final List<DownloadRequest> failedItems = new ArrayList<>();
    }

    private final RequestManager glide;
    private final int timeoutSeconds;
    private final int retryDelayMillis;
    private final boolean retry;
    private final DownloadCallbackListener listener;

    public ImageDownloadTask(RequestManager glide, int timeoutSeconds, int retryDelayMillis, boolean retry, DownloadCallbackListener listener) {
        this.glide = glide;
        this.timeoutSeconds = timeoutSeconds;
        this.retryDelayMillis = retryDelayMillis;
        this.retry = retry;
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(DownloadRequest... requests) {
        DownloadResult result = new DownloadResult();
        for (DownloadRequest request : requests) {
            if (isCancelled()) {
                break;
            }
            boolean done = fetch(request);
            // There is only one retry, and a second failure records the request as failed. No
            // retry starts once the task is cancelled.
            if (!done && retry && !isCancelled()) {
                try {
                    Thread.sleep(retryDelayMillis);
                } catch (InterruptedException e) {
                    // An interrupted sleep ends the whole batch, and the request being retried is
                    // recorded in neither list.
                    break;
                }
                done = fetch(request);
            }
            if (done) {
                result.items.add(request);
                // The count is the number of successes so far, not the position in the batch: with
                // three requests where the second fails, the events carry 1 and then 2.
                publishProgress(new ProgressEvent(request, result.items.size()));
            } else {
                result.failedItems.add(request);
            }
        }
        return result;
    }

    private boolean fetch(DownloadRequest request) {
        if (!request.hasCustomName()) {
            // Nothing is downloaded for such a request; it counts as a success and still produces
            // a progress event.
            return true;
        }
        try {
            // Glide fetches the original-size file into its own cache. get blocks this background
            // thread for up to timeoutSeconds and throws on a timeout or a load failure.
            File cached = glide.load(request.getUrl())
                    .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .get(timeoutSeconds, TimeUnit.SECONDS);
            File destination = new File(request.getCustomName());
            destination.getParentFile().mkdirs();
            // The cached file is copied in 8 KB chunks to the custom-name path, replacing any file
            // already there.
            InputStream in = new FileInputStream(cached);
            try {
                OutputStream out = new FileOutputStream(destination);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (Exception e) {
            // Every error, from a timeout to a failed copy, is logged and reported as a failed
            // fetch, so the batch carries on.
            AppUtils.logException(e);
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(ProgressEvent... values) {
        // Progress that arrives after a cancel is dropped.
        if (!isCancelled() && listener != null) {
            listener.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (listener != null) {
            listener.onFinished(result);
        }
    }
}
