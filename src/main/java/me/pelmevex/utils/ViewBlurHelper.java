package me.pelmevex.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import me.pelmevex.letterslauncher.BitmapUtils;
import me.pelmevex.letterslauncher.B;

/**
 * Helper class for creating blurred drawables from views.
 */
public class ViewBlurHelper {

    /**
     * Creates a blurred Drawable from a View's content.
     *
     * @param sourceView The View to capture and blur
     * @return Blurred Drawable, or null if blur failed
     */
    public Drawable createBlurredDrawable(View sourceView) {
        final BitmapUtils bitmapUtils = new BitmapUtils();
        // The view is captured at 0.15 scale, so the blur runs on a small bitmap. For example,
        // 1080 px wide becomes 162.
        final Bitmap capturedBitmap = bitmapUtils.captureViewWithWallpaper(sourceView, 0.15f);
        final B blurHelper = new B();
        final Bitmap blurredBitmap = blurHelper.blur(capturedBitmap, 10, true);
        // Only a failed blur is checked, and in that case the caller gets null.
        if (blurredBitmap == null) {
            return null;
        }
        return new BitmapDrawable(sourceView.getContext().getResources(), blurredBitmap);
    }
}
