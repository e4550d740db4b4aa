package me.pelmevex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;

import me.pelmevex.letterslauncher.R;

/**
 * Provides background drawables based on background type setting.
 * Handles loading from resources, custom icons, or solid colors.
 */
public class BackgroundDrawableProvider {

    /**
     * Loads a custom icon from the custom icons directory.
     *
     * @param context Application context
     * @param keyOrLabel Key or label to identify the icon file
     * @return Loaded Drawable, or null if not found
     */
    @SuppressWarnings("deprecation")
    private Drawable loadCustomIcon(Context context, String keyOrLabel) {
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
     * Gets a background drawable based on the background type.
     *
     * @param context Application context
     * @param bgType Background type (0-3 built-in, 1 is white, 4=custom image)
     * @param alpha Alpha value (0-255) applied to all types except 0
     * @return Background Drawable, or null if not available
     */
    public Drawable getBackgroundDrawable(Context context, int bgType, int alpha) {
        Drawable drawable = null;

        switch (bgType) {
            case 0:
                // Type 0 keeps the resource's own alpha, because setAlpha is skipped for it below.
                drawable = context.getDrawable(R.drawable.dup_0x7f06002d);
                break;
            case 1:
                // A new white drawable is created on each call.
                drawable = new ColorDrawable(Color.WHITE);
                break;
            case 2:
                drawable = context.getDrawable(R.drawable.dup_0x7f060007);
                break;
            case 3:
                drawable = context.getDrawable(R.drawable.dup_0x7f06003e);
                break;
            case 4:
                // The custom background is the file named by this key in the icons folder. Without
                // it the result is null.
                drawable = loadCustomIcon(context, PrefKeys.keyLetterBackground);
                break;
            // Unknown types give null.
            default:
                break;
        }

        // The alpha ranges from 0 to 255, where 0 is fully transparent. It is set on a mutated
        // drawable, so other uses of the same resource (such as the icon mask) keep theirs.
        if (drawable != null && bgType != 0) {
            drawable.mutate().setAlpha(alpha);
        }

        return drawable;
    }
}
