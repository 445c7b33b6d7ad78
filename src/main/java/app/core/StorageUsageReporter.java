/*
 * Measures the app's cache and data folders, reports their sizes as analytics events and removes
 * aged files from selected large folders. init must run first: it stores the context, records the
 * total sizes and fills the per-folder maps, passing a 15 MB threshold to
 * AppUtils.collectFolderSizes. report and cleanupStorage then work only from those maps and the
 * context. Old image files in the data folder are not deleted here; their ids are handed to
 * PuzzleListDatabase.deleteImageIfUnused.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;

import app.progress.PuzzleListDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StorageUsageReporter {

    private Context context = null;
    private String cacheDir = "";
    private String dataDir = "";
    /**
     * Totals in bytes, returned by collectFolderSizes in init.
     */
    private long cacheSize = 0;
    private long dataSize = 0;
    private Map<String,Long> cacheEntries = new HashMap<String,Long>();
    private Map<String,Long> dataEntries = new HashMap<String,Long>();
    /**
     * Cache and data entries merged for reporting; a data entry replaces a cache entry with the
     * same path.
     */
    private Map<String,Long> allEntries = new HashMap<String,Long>();

    /**
     * Sends one StorageUsageInfo event whose single parameter name is built from the key. Example:
     * "/files/images" becomes "files/images" after the leading slash is cut, then "files_images";
     * keys are cut to 20 characters before the replacement and values to 80.
     */
    private void reportEntry(String key, String value) {
        if(key.startsWith("/"))
            key = key.substring(1);
        if(value.length() > 80) {
            value = value.substring(0, 80);
        }
        if(key.length() > 20) {
            key = key.substring(0, 20);
        }
        Bundle bundle = new Bundle();
        bundle.putString(key.replace("/", "_").replace("-", "_").replace(".", "_"), value);
        AppUtils.logEvent(context,"StorageUsageInfo",bundle);
    }

    public void init(Context appContext) {
        try {
            context = appContext;
            cacheDir = AppUtils.getCacheDirPath(context);
            dataDir = AppUtils.getDataDir(context);

            int depth = 0;
            // 15 × 1024 × 1024 = 15,728,640 bytes, passed to collectFolderSizes along with depth
            // 0.
            long minSize = (1024*1024*15);
            cacheSize = AppUtils.collectFolderSizes(cacheDir, minSize, cacheEntries, depth);
            dataSize = AppUtils.collectFolderSizes(dataDir, minSize, dataEntries, depth);

            if(cacheEntries.size() > 0) {
                allEntries.putAll(cacheEntries);
            }
            if(dataEntries.size() > 0) {
                allEntries.putAll(dataEntries);
            }
        } catch(Exception ex) { AppUtils.logException(ex); }
    }

    public void report() {
        try {
            // Sizes are first rounded to two decimals by toMegabytes, then to whole megabytes
            // here.
            reportEntry("cacheSize", String.valueOf(Math.round(getCacheSizeMb())));
            reportEntry("appDataSize", String.valueOf(Math.round(getDataSizeMb())));

            for(String key : allEntries.keySet()) {
                String normalizedKey = key;
                String pkgName = context.getPackageName();
                // Drops everything up to and including the package name. Example:
                // "/data/<pkg>/cache/x" becomes "/cache/x" and is reported as "cache_x".
                if(normalizedKey.contains(pkgName)) {
                    int pkgIndex = normalizedKey.indexOf(pkgName);
                    normalizedKey = normalizedKey.substring(pkgIndex + pkgName.length());
                }
                reportEntry(normalizedKey, String.valueOf(Math.round(toMegabytes(allEntries.get(key)))));
            }
        } catch(Exception ex) { AppUtils.logException(ex); }
    }

    public void cleanupStorage() {
        try {
            SettingManager settings = SettingManager.getInstance(context);
            // Shrinking is on unless the setting is stored as something other than "true" or "1".
            if(settings.getBoolean("allowStorageShrinking", true)) {
                for(String key : cacheEntries.keySet()) {
                    // Checks only folders that init recorded; each path is matched
                    // case-insensitively by suffix or substring.
                    if(key.toLowerCase().endsWith("/adc3/media")) {
                        long maxAge = 12;
                        int level = 0;
                        AppUtils.deleteFilesOlderThan(key, maxAge, level);
                    } else if(key.toLowerCase().endsWith("/adc3/tmp")) {
                        long maxAge = 12;
                        int level = 0;
                        AppUtils.deleteFilesOlderThan(key, maxAge, level);
                    } else if(key.toLowerCase().endsWith("/admobvideostreams")) {
                        AppUtils.deleteFolder(key);
                    } else if(key.toLowerCase().endsWith("/org.chromium.android_webview")) {
                        AppUtils.deleteFolder(key);
                    } else if(key.toLowerCase().endsWith("/image_manager_disk_cache")) {
                        // 60 × 1024 × 1024 = 62,914,560 bytes; smaller image caches are left
                        // alone.
                        long cacheSizeLimit = (1024*1024*60);
                        Long itemSize = cacheEntries.get(key);
                        if(itemSize != null && itemSize > cacheSizeLimit) {
                            long maxAge = 960;
                            int level = 10;
                            AppUtils.deleteFilesOlderThan(key, maxAge, level);
                        }
                    } else if(key.toLowerCase().contains("/tek.games.net.jigsawpuzzle/cache/")) {
                        long maxAge = 360;
                        int level = 10;
                        AppUtils.deleteFilesOlderThan(key, maxAge, level);
                    }
                }

                String imageDir = AppUtils.getImageDirectory(context);
                for(String key : dataEntries.keySet()) {
                    // The image directory is matched case-insensitively inside the recorded data
                    // paths.
                    if(key.toLowerCase().contains(imageDir.toLowerCase())) {
                        // 40 × 1024 × 1024 = 41,943,040 bytes; below this size no image ids are
                        // collected.
                        long dataSizeLimit = (1024*1024*40);
                        Long itemSize = dataEntries.get(key);
                        if(itemSize != null && itemSize > dataSizeLimit) {
                            // Skipped while the database is not initialized, so no image id is
                            // passed on without it.
                            if (PuzzleListDatabase.isInitialized()) {
                                long maxAge = 360;
                                boolean listOnly = true;
                                int level = 10;
                                // listOnly is passed as true, and each returned path is turned
                                // into an id below and handed to the database.
                                ArrayList<String> oldFilePaths = AppUtils.deleteFilesOlderThanAndList(key, maxAge, listOnly, level);
                                if(oldFilePaths.size() > 0) {
                                    for (int i = 0; i < oldFilePaths.size(); i++) {
                                        // An old image path is reduced to its file id, keeping its case.
                                        // For example, "<imageDir>/ABC123.jpg" becomes "ABC123".
                                        String itemKey = oldFilePaths.get(i).replace(imageDir, "").replace(".jpg", "").replace("/", "");
                                        PuzzleListDatabase database = PuzzleListDatabase.getInstance(context);
                                        database.deleteImageIfUnused(itemKey, true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch(Exception ex) { AppUtils.logException(ex); }
    }

    /**
     * Rounds to two decimals: 1,572,864 bytes gives 150 hundredths, so the result is 1.5.
     */
    private float toMegabytes(long value) {
        float baseVal = 100.0f * value / 1048576.0f;
        return Math.round(baseVal) * 1.0f / 100.0f;
    }

    public float getDataSizeMb() {
        return toMegabytes(dataSize);
    }

    public float getCacheSizeMb() {
        return toMegabytes(cacheSize);
    }
}
