package de.DORMETRO.erfasstterminal.util;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionHelper {

    /**
     * Whether this app holds the permission; before Android 6 that is what the manifest asks for.
     */
    public static boolean isSelfPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
