/*
 * Holds one launchable app entry (package, activity, label, icon and a selection flag) and a
 * helper that loads an app's icon through PackageManager.
 */
package me.pelmevex.letterslauncher;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

class AppInfo {
    String packageName;
    String activityName;
    String label;
    Drawable icon;
    boolean selected;

    static Drawable loadAppIcon(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info = null;
        try {
            info = pm.getApplicationInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        // A package that cannot be found only logs the exception, so the caller gets null instead
        // of an icon.
        return info != null ? info.loadIcon(pm) : null;
    }
}
