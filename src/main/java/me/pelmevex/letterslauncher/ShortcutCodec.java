/*
 * Converts legacy install-shortcut data. It encodes a Bundle's shortcut intent and name as Base64
 * text of its Parcel bytes, decodes such text back into a Bundle, and resolves a shortcut's icon
 * bitmap. The icon comes from the bundled bitmap when present, then from the named icon resource,
 * and last from the owning app's icon.
 */
package me.pelmevex.letterslauncher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

public class ShortcutCodec {

    private Drawable loadShortcutDrawable(Context context, Bundle bundle){
        Drawable drawable = null;
        PackageManager pm = context.getPackageManager();
        Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) bundle.get(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        if (iconResource != null) {
            try {
                Resources resources = pm.getResourcesForApplication(iconResource.packageName);
                if (resources != null) {
                    // The resource is looked up by name as a drawable in the owning package; a
                    // missing package or resource only logs, leaving the drawable null.
                    int id = resources.getIdentifier(iconResource.resourceName, "drawable", iconResource.packageName);
                    drawable = resources.getDrawable(id);
                }
            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                e.printStackTrace();
            }
            if (drawable == null){
                // Falls back to the owning app's icon, which is itself null if the package is
                // unknown.
                drawable = AppInfo.loadAppIcon(context, iconResource.packageName);
            }
        }
        return drawable;
    }

    public Bitmap getShortcutIcon(Context context, Bundle bundle) {
        Bitmap icon = bundle.getParcelable(Intent.EXTRA_SHORTCUT_ICON);
        if (icon == null) {
            Drawable drawable = loadShortcutDrawable(context, bundle);
            // If no icon resource was given or none resolved, drawableToBitmap receives null.
            icon = new BitmapUtils().drawableToBitmap(drawable);
        }
        return icon;
    }

    public Bundle decodeBundle(String encoded) {
        // Flag 0 is Base64.DEFAULT, which matches the flag used by encodeBundle.
        byte[] data = Base64.decode(encoded,0);
        Bundle bundle = new Bundle();
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        // unmarshall leaves the read position at the end, so it is rewound before the Bundle is
        // read.
        parcel.setDataPosition(0);
        bundle.readFromParcel(parcel);
        parcel.recycle();
        return bundle;
    }

    public String encodeBundle(Bundle data) {
        // Only the intent and name are copied, so icon extras are not part of the encoded string.
        Bundle bundle = new Bundle();
        bundle.putParcelable(Intent.EXTRA_SHORTCUT_INTENT,
                data.getParcelable(Intent.EXTRA_SHORTCUT_INTENT));
        bundle.putString(Intent.EXTRA_SHORTCUT_NAME,
                data.getString(Intent.EXTRA_SHORTCUT_NAME));

        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return Base64.encodeToString(bytes, 0, bytes.length, 0);
    }
}
