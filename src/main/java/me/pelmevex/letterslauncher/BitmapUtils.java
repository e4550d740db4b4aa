/*
 * Bitmap helpers for scaling and centre-cropping an image and saving it as a PNG at a given path.
 * Others turn a drawable into a bitmap, or draw a view over the current wallpaper into a scaled
 * bitmap. The rest load a drawable from a file and delete an icon PNG under the app's external
 * files folder. The methods share no state; saveBitmap calls scaleCropBitmap when asked to crop.
 */
package me.pelmevex.letterslauncher;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    // 중심 정렬 자르기
    public Bitmap scaleCropBitmap(Bitmap src, int dstWidth, int dstHeight) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        float widthRatio = (float)dstWidth/srcWidth;
        float heightRatio = (float)dstHeight/srcHeight;
        Bitmap bitmap = src;
        // A source already at the target size is returned as the same object.
        if (srcWidth != dstWidth || srcHeight != dstHeight) {
            // 두 비율 중 큰 쪽 기준
            float ratio = widthRatio > heightRatio ? widthRatio : heightRatio;
            if (ratio < 1.0f) {
                srcWidth = (int)(srcWidth * ratio);
                srcHeight = (int)(ratio * srcHeight);
                bitmap = Bitmap.createScaledBitmap(src, srcWidth, srcHeight, true);
            } else {
                // A source smaller than the target is not enlarged; the crop shrinks instead, so a
                // 50x50 source for 100x100 (ratio 2) gives a 50x50 result.
                dstWidth = (int)(dstWidth / ratio);
                dstHeight = (int)(dstHeight / ratio);
            }
            bitmap = Bitmap.createBitmap(bitmap,
                    (srcWidth-dstWidth)/2,
                    (srcHeight-dstHeight)/2,
                    dstWidth, dstHeight);
        }
        return bitmap;
    }

    public Bitmap saveBitmap(Bitmap bitmap, String absoluteFileName, int width, int height, boolean crop, float quality) {
        int originWidth = bitmap.getWidth();
        int originHeight = bitmap.getHeight();
        // A zero-sized bitmap writes nothing and yields null.
        if (originWidth == 0 || originHeight == 0) return null;

        if (crop) bitmap = scaleCropBitmap(bitmap, width, height);

        //create a file to write bitmap data
        File f = new File(absoluteFileName);
        // Any existing file is removed first so the new PNG replaces it; a missing folder is made.
        if(f.exists()) f.delete();
        f.getParentFile().mkdirs();
        //Write the bitmap into a file
        try (BufferedOutputStream bos = new BufferedOutputStream(
                    new FileOutputStream(f))) {
            // The quality fraction is turned into the 0 to 100 range, so 0.9 becomes 90.
            bitmap.compress(Bitmap.CompressFormat.PNG, (int)(quality*100), bos);
            bos.flush();
        } catch (IOException e) {
            // A write error is only printed, and the bitmap is still returned, so the return value
            // does not show whether the file was written.
            e.printStackTrace();
        }

        return bitmap;
    }

    Bitmap drawableToBitmap(Drawable drawable) {
        // Handle null drawable
        if (drawable==null) return null;
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // The bitmap takes the drawable's intrinsic size, and the bounds below make the drawable
        // fill all of it.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public Bitmap captureViewWithWallpaper(View view,  float scale) {
        Drawable background = null;
        try {
            WallpaperManager wallpaperManager = (WallpaperManager) view.getContext().getApplicationContext().getSystemService(Context.WALLPAPER_SERVICE);
            background = wallpaperManager.getDrawable();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(view.getContext(), view.getContext().getString(R.string.screenshot_failed), Toast.LENGTH_LONG).show();
            return null;
        }
        if (background == null) return null;
        // The output is the view size times scale, for example 540x960 for a 1080x1920 view at
        // 0.5; scaling the canvas lets both layers draw in full-size coordinates.
        Bitmap bitmap = Bitmap.createBitmap((int)(view.getWidth() * scale), (int)(view.getHeight() * scale), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        // The wallpaper is drawn at its own intrinsic size from the top-left corner, and the view
        // is drawn over it.
        background.setBounds(0,0,background.getIntrinsicWidth(),background.getIntrinsicHeight());
        background.draw(canvas);
        view.draw(canvas);
        return bitmap;
    }

    Drawable loadDrawableFromPath(String rootPath) {
        File f = new File(rootPath);
        if (f.exists()) {
            return Drawable.createFromPath(f.getPath());
        }
        return null;
    }

    boolean deleteIconFile(Context c, String icon) {
        // Icons are stored as <name>.png in an icons folder under the app's external files
        // directory; false means the file was missing or could not be deleted.
        String rootPath = c.getExternalFilesDir(null) + "/icons/" + icon + ".png";
        File file = new File(rootPath);
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

}
