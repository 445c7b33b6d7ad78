/*
 * Maps a request code to a runtime permission and asks the context whether it is held; any code
 * other than the storage one reports false.
 */
package app.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Whether the permission behind one of the app's permission request codes is granted.
 */
public class PermissionChecker {

    // Reading the user's pictures from the gallery.
    public static final int STORAGE_READ_REQUEST = 13446;

    public static boolean isGranted(Context context, int requestCode) {
        String permission;
        if (requestCode == STORAGE_READ_REQUEST) {
            // From API level 33 the image-only media permission applies; older versions use the
            // general storage-read permission.
            permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
                    : Manifest.permission.READ_EXTERNAL_STORAGE;
        } else {
            return false;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
