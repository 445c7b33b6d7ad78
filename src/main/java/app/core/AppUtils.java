/*
 * Static helpers for the whole app; the only mutable state is promoShown. The logging methods wrap
 * android.util.Log with String.valueOf, so a null message prints as "null", and analytics is
 * forwarded to Firebase Analytics. File helpers treat a path starting with "assets/" as a bundled
 * asset and any other path as a file; the folder walkers recurse with level limits. The cipher
 * helpers use AES-GCM for values and SHA-256 for setting names, both as unpadded URL-safe Base64,
 * so decrypt reads only what encrypt produced under the same key.
 */
package app.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the whole app: logging and analytics sinks, device and screen
 * queries, app folders and files, and the app's own cipher for what it stores locally.
 */
public class AppUtils {

    private static final String TAG = "JigsawPuzzle";
    private static final String ASSET_PREFIX = "assets/";
    /**
     * A compile-time constant, so isDebugMode always returns false.
     */
    private static final boolean DEBUG_MODE = false;
    /**
     * Process-wide and never reset, so the promo is offered again only after the process restarts.
     */
    private static boolean promoShown = false;

    // ---------------------------------------------------------------- logging and analytics

    public static void logException(Throwable e) {
        if (e != null) {
            Log.e(TAG, String.valueOf(e.getMessage()), e);
        }
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void logWarning(String tag, String msg, Exception e) {
        Log.w(tag, String.valueOf(msg), e);
    }

    /**
     * The analytics sink (Firebase Analytics): one named event with its parameters.
     */
    public static void logEvent(Context context, String event, Bundle params) {
        FirebaseAnalytics.getInstance(context).logEvent(event, params);
    }

    public static void setUserProperty(Context context, String name, String value) {
        FirebaseAnalytics.getInstance(context).setUserProperty(name, value);
    }

    public static boolean isDebugMode() {
        return DEBUG_MODE;
    }

    // ---------------------------------------------------------------- device and screen

    public static boolean isTablet(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // Uses the smallest width in dp, which does not depend on rotation. For example, a 411 dp
        // phone is not a tablet, while a 600 dp device is.
        return config.smallestScreenWidthDp >= 600;
    }

    /**
     * Tablets may rotate freely; phones are held in landscape.
     */
    public static boolean isOrientationFree(Context context) {
        return isTablet(context);
    }

    /**
     * Window flags need to be applied only once where immersive mode does not exist.
     */
    public static boolean checkFlag(boolean applied) {
        // Below API 19 (KitKat) this is true even when the flags were not applied, so callers
        // treat them as done and do not apply them again. From API 19 on it returns applied as
        // given.
        return applied || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    public static void prepareWindow(Activity activity) {
        // Android requires this before the activity's content view is set.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static void applyWindowFlags(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The LAYOUT flags lay out content as if the bars were hidden, so it does not shift when
        // they appear. IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide again.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds the scaled value to the nearest pixel. For example, 16 dp at density 2.75 gives
        // 44 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * {width, height, width taken by system bars beside the app window} in pixels.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int realWidth = width;
        // Only an Activity can reach its display's real metrics. For any other context the third
        // value is 0. For example, a real width of 2400 and an app width of 2280 give 120.
        if (context instanceof Activity) {
            DisplayMetrics real = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getRealMetrics(real);
            realWidth = real.widthPixels;
        }
        return new int[]{width, height, Math.max(0, realWidth - width)};
    }

    /**
     * The memory class of the device in MB.
     */
    public static int getPerformanceClass(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Falls back to 64 MB when the activity service is unavailable.
        return am != null ? am.getMemoryClass() : 64;
    }

    public static boolean isLowEndDevice() {
        // Integer division of the heap limit in bytes by 1 MB. Any limit under 65 MB, including 64
        // MB itself, counts as low end.
        return Runtime.getRuntime().maxMemory() / (1024 * 1024) <= 64;
    }

    /**
     * True until the promo has been consumed once in this process.
     */
    public static boolean shouldShowPromo(boolean consume) {
        // With consume false the flag is only read, so repeated checks before the promo is
        // consumed all return true.
        boolean show = !promoShown;
        if (consume) {
            promoShown = true;
        }
        return show;
    }

    public static long getBuildNumber(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older versions read the int versionCode. Any
            // lookup failure returns 0.
            return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceSeed(Context context) {
        // Settings.Secure.ANDROID_ID; a null value becomes "".
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    // ---------------------------------------------------------------- resources and text

    public static int getBadgeResId(Context context, String name) {
        if (name == null || name.length() == 0) {
            return 0;
        }
        // getIdentifier returns 0 when no resource has that name, the same value as the empty-name
        // case.
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static int getDrawableResourceId(Context context, String name) {
        if (name == null || name.length() == 0) {
            return 0;
        }
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static CharSequence fromHtml(String text) {
        // A null text is rendered as an empty string rather than throwing.
        return Html.fromHtml(text != null ? text : "", Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Web images keep their URL; a bundled image is addressed through the asset loader; a local
     * file keeps its path.
     */
    public static String buildThumbnailUrl(Context context, String url, int width, int height) {
        if (url == null) {
            return "";
        }
        if (url.startsWith(ASSET_PREFIX)) {
            return "file:///android_asset/" + url.substring(ASSET_PREFIX.length());
        }
        return url;
    }

    // ---------------------------------------------------------------- folders and files

    public static String getDataDir(Context context) {
        return context.getApplicationInfo().dataDir;
    }

    public static String getCacheDirPath(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    public static String getUsageDirectory(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * The folder of puzzle images (built, downloaded and cached puzzles), named <id>.jpg.
     */
    public static String getImageDirectory(Context context) {
        File dir = new File(context.getFilesDir(), "puzzles");
        // The result of mkdirs is not checked, so the path is returned even if the folder could
        // not be created.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * A path starting with "assets/" names a bundled asset; any other path is a file.
     */
    public static boolean fileExists(Context context, String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        if (path.startsWith(ASSET_PREFIX)) {
            // Opening the asset is the existence test. try-with-resources closes the stream at
            // once.
            try (InputStream in = context.getAssets().open(path.substring(ASSET_PREFIX.length()))) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        // isFile returns false for directories, so a folder path counts as missing.
        return new File(path).isFile();
    }

    public static String readFile(Context context, String path) {
        // Failures while opening the stream, including a null path, are caught below. Any failure
        // returns null, which callers must tell apart from an empty file's "".
        try (InputStream in = path.startsWith(ASSET_PREFIX)
                ? context.getAssets().open(path.substring(ASSET_PREFIX.length()))
                : new java.io.FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            logException(e);
            return null;
        }
    }

    public static void writeFile(String path, String content) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // Replaces the whole file. An I/O failure is rethrown unchecked, and a null content throws
        // NullPointerException.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // Directories are never deleted here. False also means the deletion failed.
        return file.isFile() && file.delete();
    }

    public static void deleteFolder(String path) {
        // Children go first because File.delete fails on a non-empty folder. Failures are ignored.
        // If path is a file, listFiles returns null and only the file itself is deleted.
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteFolder(child.getAbsolutePath());
                } else {
                    child.delete();
                }
            }
        }
        dir.delete();
    }

    /**
     * Returns the total size of dir in bytes. Every folder below dir (depth counts the levels
     * already descended, up to 10) whose size is at least minSize is put into out.
     */
    public static long collectFolderSizes(String dir, long minSize, Map<String, Long> out, int depth) {
        long total = 0;
        File[] children = new File(dir).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Called with depth 0, this records folders down to 11 levels below dir. At
                    // depth 10 a child folder is still recorded, but its size comes from
                    // folderSize, which sums everything beneath it without recording.
                    long size = depth < 10
                            ? collectFolderSizes(child.getAbsolutePath(), minSize, out, depth + 1)
                            : folderSize(child);
                    if (size >= minSize) {
                        out.put(child.getAbsolutePath(), size);
                    }
                    total += size;
                } else {
                    // File sizes count toward the total, but only folders are put into out.
                    total += child.length();
                }
            }
        }
        return total;
    }

    private static long folderSize(File dir) {
        long total = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // No depth limit: every nested folder is summed.
                total += child.isDirectory() ? folderSize(child) : child.length();
            }
        }
        return total;
    }

    /**
     * Deletes the files in dir (and in its subfolders, up to level levels down) last changed more
     * than maxAgeHours hours ago.
     */
    public static void deleteFilesOlderThan(String dir, long maxAgeHours, int level) {
        deleteFilesOlderThanAndList(dir, maxAgeHours, false, level);
    }

    /**
     * Lists the paths of the files in dir (and in its subfolders, up to level levels down) last
     * changed more than maxAgeHours hours ago. With listOnly the files are kept, so the caller can
     * decide which of them may go; otherwise they are deleted.
     */
    public static ArrayList<String> deleteFilesOlderThanAndList(String dir, long maxAgeHours, boolean listOnly, int level) {
        ArrayList<String> paths = new ArrayList<>();
        // For example, maxAgeHours 24 sets the limit to now minus 86,400,000 ms. Files whose
        // lastModified is strictly earlier count as old.
        long limit = System.currentTimeMillis() - maxAgeHours * 60L * 60L * 1000L;
        collectOldFiles(new File(dir), limit, listOnly, level, paths);
        return paths;
    }

    private static void collectOldFiles(File dir, long limit, boolean listOnly, int level, ArrayList<String> paths) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // Level 0 covers only dir's own files, and level 1 adds its immediate subfolders.
                // Folders themselves are never deleted, even when emptied.
                if (level > 0) {
                    collectOldFiles(child, limit, listOnly, level - 1, paths);
                }
            } else if (child.lastModified() < limit) {
                // In delete mode only files that were actually deleted are listed, so a file that
                // could not be removed is left out.
                if (listOnly || child.delete()) {
                    paths.add(child.getAbsolutePath());
                }
            }
        }
    }

    // ---------------------------------------------------------------- the app's own cipher

    private static byte[] keyBytes(String key) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // SHA-256 gives 32 bytes, so the cipher runs AES-256. A null key is hashed as "".
        return sha.digest((key != null ? key : "").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * AES-GCM under the SHA-256 of key, with a random 12-byte nonce in front; URL-safe Base64.
     * An empty value stays empty, so that a stored "" still reads as absent.
     */
    public static String encrypt(String key, String plain) {
        if (plain == null || plain.length() == 0) {
            return "";
        }
        try {
            byte[] iv = new byte[12];
            // A new random nonce on every call, so the same plaintext gives a different result
            // each time. The output is the 12-byte nonce followed by the ciphertext with its
            // 16-byte tag.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes(key), "AES"), new GCMParameterSpec(128, iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(body, 0, all, iv.length, body.length);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(all);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns "" when the text was not made by encrypt under this key.
     */
    public static String decrypt(String key, String text) {
        try {
            byte[] all = Base64.getUrlDecoder().decode(text);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are taken as the nonce. A wrong key or altered text fails the tag
            // check, and invalid Base64 or a null text also throws; the catch turns all of these
            // into "".
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes(key), "AES"), new GCMParameterSpec(128, all, 0, 12));
            return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Stores of older app versions: this build can read none of them, so every value yields "".
     */
    public static String decryptLegacy(String key, String text) {
        return "";
    }

    /**
     * Values of the version-1 store come back from it already readable and are kept as they are.
     */
    public static String decodeValue(String value, String extra) {
        return value;
    }

    /**
     * A stable, non-readable store key for a setting name: URL-safe Base64 of SHA-256(name + extra).
     */
    public static String encodeKey(String key, String extra) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // A null extra is treated as "", so the same name and extra always map to the same
            // store key.
            String source = key + (extra != null ? extra : "");
            return Base64.getUrlEncoder().withoutPadding().encodeToString(sha.digest(source.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
