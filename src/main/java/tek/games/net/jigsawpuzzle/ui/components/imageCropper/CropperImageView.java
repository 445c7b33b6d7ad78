/*
 * Keeps one bitmap and shows it scaled to cover a crop frame inset from the view edges, with a pan
 * offset and a zoom from 1 to 4. Loading, rotating and flipping run on one single-thread executor,
 * so they finish in the order they were called. Their results come back on the main thread through
 * replaceBitmap, which resets zoom and pan and frees the old bitmap. Dragging and zooming only
 * change the offset and zoom, clamped so the frame stays covered. getCropRegion maps the frame
 * back into bitmap pixels for saving. recycle ends the worker for good.
 */
package tek.games.net.jigsawpuzzle.ui.components.imageCropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

import app.core.AppUtils;

/**
 * Shows a picture under a fixed crop frame. The picture always covers the frame; it can be dragged,
 * zoomed, rotated and flipped, and the part under the frame is saved as a JPEG. Decoding, rotating,
 * flipping and saving run on a worker thread; every callback is delivered on the main thread.
 */
public class CropperImageView extends View {

    private static final float ZOOM_STEP = 1.25f;
    /**
     * Zoom stays between 1, where the picture just covers the frame, and this value.
     */
    private static final float MAX_ZOOM = 4f;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs the tasks one at a time in the order they were submitted; it is a daemon, so
     * it never keeps the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "CropperImageView");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix drawMatrix = new Matrix();
    private final RectF cropFrame = new RectF();

    private Bitmap bitmap;
    /**
     * Read when the decode runs on the worker, so setMaxImageSize should be called before
     * setImageUri.
     */
    private int maxImageWidth = 2048;
    private int maxImageHeight = 2048;
    private float zoom = 1f;
    /**
     * Pan of the picture's centre from the frame's centre, in view pixels; clampOffset keeps it
     * within the picture's overhang.
     */
    private float offsetX;
    private float offsetY;
    private float lastTouchX;
    private float lastTouchY;

    public CropperImageView(Context context) {
        this(context, null);
    }

    public CropperImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(Color.argb(150, 0, 0, 0));
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3f * getResources().getDisplayMetrics().density);
    }

    /**
     * Pictures larger than this are scaled down when loaded.
     */
    public void setMaxImageSize(int maxWidth, int maxHeight) {
        // A value of zero or less leaves that side's limit unchanged.
        if (maxWidth > 0) {
            maxImageWidth = maxWidth;
        }
        if (maxHeight > 0) {
            maxImageHeight = maxHeight;
        }
    }

    /**
     * Reads the picture behind a content:// or file:// URI on the worker thread and shows it.
     */
    public void setImageUri(final Uri uri) {
        final Context context = getContext();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                decodeImage(context, uri);
            }
        });
    }

    private void decodeImage(Context context, Uri uri) {
        Bitmap decoded = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the size, without allocating pixels, to choose the sample
            // size.
            bounds.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample while halving once more would still reach the limit. Example:
            // 6000x4000 with limits of 2048: 3000 at sample 2 still reaches the limit, 1500 at
            // sample 4 does not, so sample 2 gives about 3000x2000.
            while (bounds.outWidth / (options.inSampleSize * 2) >= maxImageWidth
                    || bounds.outHeight / (options.inSampleSize * 2) >= maxImageHeight) {
                options.inSampleSize *= 2;
            }
            // The stream is opened again because the first pass has already read it.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(in, null, options);
            }
            // The sampled picture can still exceed the limit: 3000x2000 scales by min(2048/3000,
            // 2048/2000) = 0.683 to 2048x1365, keeping its shape.
            if (decoded != null && (decoded.getWidth() > maxImageWidth || decoded.getHeight() > maxImageHeight)) {
                float scale = Math.min((float) maxImageWidth / decoded.getWidth(), (float) maxImageHeight / decoded.getHeight());
                Bitmap scaled = Bitmap.createScaledBitmap(decoded, Math.max(1, Math.round(decoded.getWidth() * scale)),
                        Math.max(1, Math.round(decoded.getHeight() * scale)), true);
                if (scaled != decoded) {
                    decoded.recycle();
                }
                decoded = scaled;
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        final Bitmap result = decoded;
        // Posted even when null, so a failed load clears the previous picture.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                replaceBitmap(result);
            }
        });
    }

    public void rotateClockwise(ResultCallback callback) {
        transform(90f, 1f, 1f, callback);
    }

    public void rotateCounterClockwise(ResultCallback callback) {
        transform(-90f, 1f, 1f, callback);
    }

    public void flipHorizontal(ResultCallback callback) {
        transform(0f, -1f, 1f, callback);
    }

    public void flipVertical(ResultCallback callback) {
        transform(0f, 1f, -1f, callback);
    }

    public void zoomIn() {
        setZoom(zoom * ZOOM_STEP);
    }

    public void zoomOut() {
        setZoom(zoom / ZOOM_STEP);
    }

    /**
     * Saves the part of the picture under the crop frame to outputPath as a JPEG. The longer side of
     * the output is brought into the range minSize..maxSize. The callback gets Boolean true when
     * the file was written.
     */
    public void saveCroppedImage(final String outputPath, final int maxSize, final int minSize, final ResultCallback callback) {
        // Bitmap and region are taken now on the main thread, so panning during the save does not
        // change what is written.
        final Bitmap source = bitmap;
        final Rect region = getCropRegion();
        if (source == null || region == null) {
            deliver(callback, false);
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                deliver(callback, writeJpeg(source, region, outputPath, maxSize, minSize));
            }
        });
    }

    private boolean writeJpeg(Bitmap source, Rect region, String outputPath, int maxSize, int minSize) {
        boolean saved = false;
        try {
            int longer = Math.max(region.width(), region.height());
            // Example: a 1500x1000 region with maxSize 1024 and minSize 512 gives a target of 1024
            // and a scale of 0.683, about 1024x683. A 300x200 region is scaled up to 512 on its
            // longer side. If minSize exceeds maxSize, minSize wins.
            int target = Math.max(minSize, Math.min(maxSize, longer));
            float scale = (float) target / longer;
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            Bitmap cropped = Bitmap.createBitmap(source, region.left, region.top, region.width(), region.height(), matrix, true);
            File file = new File(outputPath);
            // Missing parent folders are created; a bare file name has no parent.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                // JPEG at quality 90; saved becomes true only when compress reports success and
                // stays false on any exception.
                saved = cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Recycles only the new copy, never the displayed bitmap, in case createBitmap
            // returned the source itself.
            if (cropped != source) {
                cropped.recycle();
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return saved;
    }

    /**
     * Releases the picture and stops the worker; the view shows nothing afterwards.
     */
    public void recycle() {
        // After shutdownNow the executor rejects new tasks, so any later load, transform or save
        // fails; tasks still queued are dropped.
        worker.shutdownNow();
        Bitmap old = bitmap;
        bitmap = null;
        if (old != null) {
            old.recycle();
        }
        invalidate();
    }

    private void transform(final float degrees, final float scaleX, final float scaleY, final ResultCallback callback) {
        // Captured so the result can be matched against the picture shown when it arrives.
        final Bitmap source = bitmap;
        if (source == null) {
            deliver(callback, false);
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                deliverTransformed(source, transformed(source, degrees, scaleX, scaleY), callback);
            }
        });
    }

    private Bitmap transformed(Bitmap source, float degrees, float scaleX, float scaleY) {
        Bitmap result = null;
        try {
            Matrix matrix = new Matrix();
            // Scales first, then rotates; a flip is -1 on one axis. createBitmap fits the output
            // to the turned bounds, so a 90-degree turn of 2048x1365 gives 1365x2048.
            matrix.setScale(scaleX, scaleY);
            matrix.postRotate(degrees);
            result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return result;
    }

    private void deliverTransformed(final Bitmap source, final Bitmap transformed, final ResultCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The result replaces the picture only if no other picture took its place
                // meanwhile; the callback still gets true whenever a result was made.
                if (transformed != null && bitmap == source) {
                    replaceBitmap(transformed);
                }
                if (callback != null) {
                    callback.onResult(transformed != null);
                }
            }
        });
    }

    /**
     * Even an immediate result goes through the handler, so callbacks always arrive on the main
     * thread after the calling method returns.
     */
    private void deliver(final ResultCallback callback, final boolean result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    private void replaceBitmap(Bitmap newBitmap) {
        Bitmap old = bitmap;
        bitmap = newBitmap;
        // Zoom and pan are reset because the old values were fitted to another picture size.
        zoom = 1f;
        offsetX = 0f;
        offsetY = 0f;
        // The old bitmap is freed only when it is really replaced, so passing the same bitmap
        // again keeps it usable.
        if (old != null && old != newBitmap) {
            old.recycle();
        }
        invalidate();
    }

    private void setZoom(float value) {
        // Zooming in from 1 gives 1.25, 1.56, 1.95, 2.44, 3.05, 3.81 and then 4. The offset is
        // clamped again because a lower zoom shrinks the allowed pan.
        zoom = Math.max(1f, Math.min(MAX_ZOOM, value));
        clampOffset();
        invalidate();
    }

    /**
     * Scale at which the picture just covers the crop frame, times the zoom.
     */
    private float getScale() {
        // Callers must first check that bitmap is not null. Example: a 900x900 frame over a
        // 2048x1365 picture gives max(0.44, 0.66) = 0.66 at zoom 1, so the picture is shown at
        // 1350x900.
        return Math.max(cropFrame.width() / bitmap.getWidth(), cropFrame.height() / bitmap.getHeight()) * zoom;
    }

    private void clampOffset() {
        if (bitmap == null || cropFrame.isEmpty()) {
            return;
        }
        float scale = getScale();
        // Half the overhang on each axis: in the 1350x900 example offsetX stays within ±225 and
        // offsetY stays 0.
        float spareX = Math.max(0f, (bitmap.getWidth() * scale - cropFrame.width()) / 2f);
        float spareY = Math.max(0f, (bitmap.getHeight() * scale - cropFrame.height()) / 2f);
        offsetX = Math.max(-spareX, Math.min(spareX, offsetX));
        offsetY = Math.max(-spareY, Math.min(spareY, offsetY));
    }

    private void updateMatrix() {
        float scale = getScale();
        drawMatrix.setScale(scale, scale);
        // Puts the centre of the scaled picture at the frame's centre, moved by the offset.
        drawMatrix.postTranslate(cropFrame.centerX() + offsetX - bitmap.getWidth() * scale / 2f,
                cropFrame.centerY() + offsetY - bitmap.getHeight() * scale / 2f);
    }

    /**
     * The crop frame in picture pixels, or null when nothing is shown.
     */
    private Rect getCropRegion() {
        if (bitmap == null || cropFrame.isEmpty()) {
            return null;
        }
        // Refreshed here because the matrix is otherwise only updated while drawing.
        updateMatrix();
        Matrix inverse = new Matrix();
        drawMatrix.invert(inverse);
        RectF region = new RectF(cropFrame);
        // The inverse maps the frame into bitmap pixels. Rounding can step a pixel past the edge,
        // so the result is clipped to the bitmap.
        inverse.mapRect(region);
        Rect result = new Rect(Math.round(region.left), Math.round(region.top), Math.round(region.right), Math.round(region.bottom));
        if (!result.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) || result.isEmpty()) {
            return null;
        }
        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The inset is 6% of the shorter side, e.g. 64.8px on a 1080x1500 view, inside the
        // padding.
        float inset = Math.min(w, h) * 0.06f;
        cropFrame.set(getPaddingLeft() + inset, getPaddingTop() + inset, w - getPaddingRight() - inset, h - getPaddingBottom() - inset);
        // Clamps the pan again, since a new frame size changes the scale and the overhang.
        clampOffset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || bitmap.isRecycled() || cropFrame.isEmpty()) {
            return;
        }
        updateMatrix();
        canvas.drawBitmap(bitmap, drawMatrix, imagePaint);
        // Four strips shade everything outside the frame: full-width bands above and below it, and
        // side strips only between its top and bottom, so no area is shaded twice.
        canvas.drawRect(0, 0, getWidth(), cropFrame.top, shadePaint);
        canvas.drawRect(0, cropFrame.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, cropFrame.top, cropFrame.left, cropFrame.bottom, shadePaint);
        canvas.drawRect(cropFrame.right, cropFrame.top, getWidth(), cropFrame.bottom, shadePaint);
        canvas.drawRect(cropFrame, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Consuming DOWN is needed to receive the MOVE events of the same gesture.
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                offsetX += event.getX() - lastTouchX;
                offsetY += event.getY() - lastTouchY;
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                clampOffset();
                invalidate();
                return true;
            // Up, cancel and every other action are consumed but change nothing; a drag needs no
            // clean-up.
            default:
                return true;
        }
    }
}
