package me.pelmevex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;

import me.pelmevex.letterslauncher.R;

/**
 * Renderer for applying mask to launcher icons.
 * Composites the app icon with a mask shape to create the final icon appearance.
 */
public class IconMaskRenderer {
    /**
     * This field is set only by loadMask. Until then applyMask returns icons unchanged.
     */
    private Bitmap maskBitmap;
    /**
     * One Paint is reused, and its xfermode is switched inside compositeIcon, so calls must not
     * overlap.
     */
    private Paint paint = new Paint();
    private PorterDuffXfermode xfermode;
    private int width;
    private int height;

    public IconMaskRenderer() {
        paint.setAntiAlias(true);
        // SRC_ATOP draws the icon only where the mask already has pixels, so the mask's shape cuts
        // the icon.
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        // Drawables with no intrinsic size give null. For example, a ColorDrawable reports -1.
        if (width <= 0 || height <= 0) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return bitmap;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Composites an icon with a mask to create the final icon.
     * 
     * @param iconBitmap The icon bitmap
     * @param customMaskBitmap Custom mask bitmap, or null to use default
     * @param width Final icon width
     * @param height Final icon height
     * @param pad Padding adjustment
     * @return Composited icon bitmap
     */
    public Bitmap compositeIcon(Bitmap iconBitmap, Bitmap customMaskBitmap, int width, int height, int pad) {
        if (iconBitmap == null) {
            return null;
        }

        Bitmap finalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);

        // The mask is inset 2 px on each side. For example, 192x192 becomes 188x188 drawn at
        // (2,2).
        Bitmap maskToUse = customMaskBitmap == null ? maskBitmap : Bitmap.createScaledBitmap(customMaskBitmap, width - 4, height - 4, true);
        canvas.drawBitmap(maskToUse, 2, 2, paint);

        // The mask must be drawn before this mode is set, because the icon is clipped to what is
        // already on the canvas.
        paint.setXfermode(xfermode);

        // The icon is enlarged by pad on each side and shifted back by pad. For example, width 100
        // and pad 10 give 120 px drawn at -10, cropping 10 px per edge. A negative pad shrinks the
        // icon instead.
        Bitmap scaledIcon = Bitmap.createScaledBitmap(iconBitmap, width + pad * 2, height + pad * 2, true);
        canvas.drawBitmap(scaledIcon, -pad, -pad, paint);

        // The mode is reset so the next mask draw is a plain draw.
        paint.setXfermode(null);

        return finalBitmap;
    }

    /**
     * Gets the mask drawable based on the selected option.
     * 
     * @param context Application context
     * @param maskOption Mask option (0-2 built-in shapes, 3=custom image)
     * @return Mask Drawable, or null if not available
     */
    public Drawable getMaskDrawable(Context context, int maskOption) {
        Drawable maskDrawable = null;
        int resourceId = 0;

        switch (maskOption) {
            case 0:
                resourceId = R.drawable.dup_0x7f060007;
                maskDrawable = context.getDrawable(resourceId);
                break;
            case 1:
                resourceId = R.drawable.dup_0x7f06001d;
                maskDrawable = context.getDrawable(resourceId);
                break;
            case 2:
                resourceId = R.drawable.dup_0x7f060021;
                maskDrawable = context.getDrawable(resourceId);
                break;
            case 3:
                final File file = new File(context.getExternalFilesDir(null) + "/icons/mask_icon.png");
                if (file.exists()) {
                    final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                    if (bitmap != null) {
                        maskDrawable = new BitmapDrawable(context.getResources(), bitmap);
                    }
                }
                break;
        }

        return maskDrawable;
    }

    public Drawable applyMask(Context context, Drawable iconDrawable, int pad) {
        if (maskBitmap == null || iconDrawable == null) {
            return iconDrawable;
        }

        Bitmap iconBitmap = drawableToBitmap(iconDrawable);
        // An icon with no intrinsic size cannot be masked, and is shown as it is.
        if (iconBitmap == null) return iconDrawable;
        // This uses the size stored by the last successful loadMask.
        Bitmap resultBitmap = compositeIcon(iconBitmap, null, width, height, pad);

        return new BitmapDrawable(context.getResources(), resultBitmap);
    }

    public boolean loadMask(Context context, int maskOption, int width, int height) {
        Drawable maskDrawable = getMaskDrawable(context, maskOption);

        if (maskDrawable == null) {
            // A failed load clears the mask so icons pass through unchanged. Width and height keep
            // their old values.
            maskBitmap = null;
            return false;
        }

        maskBitmap = drawableToBitmap(maskDrawable);
        // The size must exceed 4 on both sides, since the mask is scaled to the inset size that
        // compositeIcon draws at (2,2).
        maskBitmap = Bitmap.createScaledBitmap(maskBitmap, width - 4, height - 4, true);
        this.width = width;
        this.height = height;

        return true;
    }

    public int getHeight() {
        return height;
    }
}
