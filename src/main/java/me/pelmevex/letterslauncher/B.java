/*
 * Blurs a bitmap by copying its pixels into an int array, passing them to the native getBlurPixel,
 * and writing the result back. When changeIn is false the work is done on a mutable copy, so the
 * input bitmap is left untouched.
 */
package me.pelmevex.letterslauncher;

import android.graphics.Bitmap;

public class B {
    public Bitmap blur(Bitmap bitmap, int radius, boolean changeIn) {
        if (!changeIn) {
            bitmap = bitmap.copy(bitmap.getConfig(), true);
        }

        // A radius of 1 returns without blurring, but only after the copy step, so callers still
        // get a separate bitmap when changeIn is false.
        if (radius == 1) {
            return bitmap;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // One int per pixel, row by row, with stride equal to the width, so the same layout is
        // used for getPixels, the native call and setPixels.
        int[] pix = new int[bitmapWidth * bitmapHeight];
        bitmap.getPixels(pix, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);

        getBlurPixel(pix, bitmapWidth, bitmapHeight, radius);
        bitmap.setPixels(pix, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
        return bitmap;
    }

    public static native void getBlurPixel(int[] arr, int w, int h, int radius);
}
