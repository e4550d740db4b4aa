/*
 * Runtime permission helpers. Below Android M, permissions are granted at install, so both methods
 * report true without checking. requestPermissionsIfNeeded returns true when every permission is
 * already held. Otherwise it starts the system request and returns false, and the answer arrives
 * in the activity's onRequestPermissionsResult with the given request code.
 */
package me.pelmevex.letterslauncher;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionUtils {

    public static boolean requestPermissionsIfNeeded(Activity context, String[] permission, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        if (hasPermissions(permission, context)) {
            return true;
        } else {
            context.requestPermissions(permission, requestCode);
        }
        return false;
    }

    static boolean hasPermissions(String[] permissions, Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        // All listed permissions must be granted, and an empty array counts as granted.
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

}
