/*
 * Keeps one process-wide holder of the application context so any caller can clear Glide's memory
 * cache.
 */
package cache;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * The in-memory image cache of the image loader (Glide).
 */
public class ImageCache {

    private static ImageCache instance;
    private final Context context;

    private ImageCache(Context context) {
        // Holding the application context keeps the singleton from pinning an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCache(context);
        }
        return instance;
    }

    public void clear() {
        Glide.get(context).clearMemory();
    }
}
