package me.pelmevex.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.io.File;

import me.pelmevex.iconpack.IconPack;
import me.pelmevex.letterslauncher.ItemData;
import me.pelmevex.letterslauncher.P;
import me.pelmevex.letterslauncher.ShortcutCodec;

/**
 * Helper class for loading icons, labels, and launch intents for launcher items.
 * Handles different item types: activities (80), custom shortcuts (81), and AppCage items (82).
 */
public class LauncherItemHelper {

    /**
     * Loads an icon from the custom icons folder.
     *
     * @param context Application context
     * @param keyOrLabel Key or label to identify the icon file
     * @return Loaded Drawable, or null if not found
     */
    @SuppressWarnings("deprecation")
    private Drawable loadCustomIcon(Context context, String keyOrLabel) {
        // The icon file is "<external files>/icons/<key>.png". A missing or undecodable file gives
        // null.
        final File file = new File(context.getExternalFilesDir(null) + "/icons/" + keyOrLabel + ".png");
        if (file.exists()) {
            final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null) {
                return new BitmapDrawable(context.getResources(), bitmap);
            }
        }
        return null;
    }

    /**
     * Loads an icon from an external icon pack.
     *
     * @param context Application context
     * @param packageName Package name of the app
     * @param className Class name of the app
     * @return Loaded Drawable, or null if not found
     */
    private Drawable loadIconPackIcon(Context context, String packageName, String className) {
        Drawable drawable = null;
        // Both a null setting and "none" mean no icon pack.
        if (P.iconPack != null && !"none".equals(P.iconPack)) {
            // A new IconPack is built on every call.
            IconPack iconPack = new IconPack(context);
            iconPack.packageName = P.iconPack;
            drawable = iconPack.getIcon(packageName, className, null);
        }
        return drawable;
    }

    /**
     * Retrieves the icon for a launcher item.
     *
     * @param context Application context
     * @param data Launcher item data
     * @param isBig Whether to look for a custom icon first
     * @return Item icon Drawable
     */
    @SuppressWarnings("deprecation")
    public Drawable getIcon(Context context, ItemData data, boolean isBig) {
        Drawable drawable;
        // The custom icon file overrides every item type, but only when isBig is set.
        if (isBig) {
            drawable = loadCustomIcon(context, data.getKey());
            if (drawable != null) {
                return drawable;
            }
        }
        final PackageManager pm = context.getPackageManager();
        switch (data.itemType) {
            case 80:
                // The pack icon wins over the system activity icon. If both fail, the result is
                // null.
                drawable = loadIconPackIcon(context, data.packageName, data.className);
                if (drawable == null) {
                    try {
                        drawable = pm.getActivityIcon(new ComponentName(data.packageName, data.className));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 81:
                // Type 81 items only have custom icon files, looked up by shortLabel, and return
                // null without one.
                return loadCustomIcon(context, data.shortLabel);
            case 82: {
                try {
                    final ApplicationInfo applicationInfo = pm.getApplicationInfo(data.packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                    return applicationInfo.loadIcon(pm);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                return null;
            }
            default:
                return null;
        }
        return drawable;
    }

    /**
     * Retrieves the label for a launcher item.
     *
     * @param context Application context
     * @param data Launcher item data
     * @return Item label string
     */
    public String getLabel(Context context, ItemData data) {
        String label = "";
        switch (data.itemType) {
            case 81:
                // Type 81 data is an encoded Bundle stored in prefs under shortLabel. A missing
                // entry returns null, while the other types return "".
                final String string = P.appPrefs.getString(data.shortLabel, null);
                if (string == null) {
                    return null;
                }
                final Bundle bundle = new ShortcutCodec().decodeBundle(string);
                // The label is null if the bundle holds no shortcut name.
                label = bundle.getString(Intent.EXTRA_SHORTCUT_NAME);
                break;
            case 80: {
                final PackageManager pm = context.getPackageManager();
                ActivityInfo activityInfo;
                try {
                    activityInfo = pm.getActivityInfo(new ComponentName(data.packageName, data.className), PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    // A missing activity leaves the label as "".
                    activityInfo = null;
                    e.printStackTrace();
                }
                if (activityInfo != null) {
                    label = "" + activityInfo.loadLabel(pm);
                }
                break;
            }
            case 82: {
                final PackageManager pm = context.getPackageManager();
                try {
                    final ApplicationInfo applicationInfo = pm.getApplicationInfo(data.packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                    label = "" + applicationInfo.loadLabel(pm);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }
            default:
                break;
        }
        return label;
    }

    /**
     * Gets the launch intent for a launcher item.
     *
     * @param context Application context
     * @param data Launcher item data
     * @return Intent to launch the item
     */
    public Intent getLaunchIntent(Context context, ItemData data) {
        Intent intent = null;
        switch (data.itemType) {
            case 80:
                final PackageManager pm = context.getPackageManager();
                // In this mode the package's own launch intent is used instead of the stored
                // class. The result is null if the package has no launchable activity.
                if (P.doubleAppInstance) {
                    intent = pm.getLaunchIntentForPackage(data.packageName);
                    if (intent != null) {
                        // Clearing the package keeps only the component to resolve the launch.
                        intent.setPackage(null);
                        // setFlags replaces any flags the intent already had.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    }
                    break;
                }
                intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setComponent(new ComponentName(data.packageName, data.className));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                break;
            case 81:
                String string = P.appPrefs.getString(data.shortLabel, null);
                if (string == null) {
                    return null;
                }
                Bundle bundle = new ShortcutCodec().decodeBundle(string);
                // The result is null when the bundle has no shortcut intent.
                intent = (Intent) bundle.get(Intent.EXTRA_SHORTCUT_INTENT);
                break;
            case 82:
                // Type 82 items launch through a custom action that carries the package name.
                intent = new Intent("me.pelmevex.appcage.release");
                intent.putExtra("PACKAGE_NAME", data.packageName);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                break;
            default:
                break;
        }
        return intent;
    }
}
