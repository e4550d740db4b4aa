/*
 * Shows image files from the share folder under the app's external files directory as masked
 * square thumbnails in a PinLayout, tagging each child with its file name. loadAll reads the whole
 * folder on a background thread, and updateThumbnail adds or removes one file chosen by a signed
 * id. Decoding and masking run on the caller's thread. Every change to the layout is posted to its
 * UI thread, including hiding the layout when it empties and showing it again when a thumbnail
 * arrives.
 */
package me.pelmevex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.File;

import me.pelmevex.letterslauncher.P;
import me.pelmevex.letterslauncher.R;

public class SharedImageLoader {

    /**
     * Returns null when the file cannot be decoded; otherwise scales the image so its shorter side
     * matches the mask, crops a centred square and masks it.
     */
    private Drawable decodeThumbnail(Context context, String fileName, IconMaskRenderer iconMaskRenderer) {
        // Decode image
        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
        Drawable image = null;
        if (bitmap != null) {

            // Resize image
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            float scale;
            // For example, 400x300 with a 120x120 mask gives scale 0.4, a 160x120 bitmap, then a
            // 120x120 crop starting at x 20.
            if(width>height)
                scale = (float) (iconMaskRenderer.getHeight()) / height;
            else
                scale = (float) (iconMaskRenderer.getWidth()) / width;

            int xsize = (int) (width * scale);
            int ysize = (int) (height * scale);

            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, xsize, ysize, true);

            // Crop to a centered square
            if(xsize>ysize)
                scaled = Bitmap.createBitmap(scaled,(xsize-ysize)/2,0,ysize,ysize);
            else if(xsize<ysize)
                scaled = Bitmap.createBitmap(scaled,0,(ysize-xsize)/2,xsize,xsize);

            image = iconMaskRenderer.applyMask(context, new BitmapDrawable(context.getResources(), scaled), 0);
        }

        return image;
    }

    /**
     * Null when decoding fails; padding is size/20 and elevation size/10, so size 100 gives 5 and
     * 10.
     */
    private View createThumbnailView(Context context, String fileName, IconMaskRenderer iconMaskRenderer, int size) {
        Drawable image = decodeThumbnail(context, fileName, iconMaskRenderer);
        ImageView iv = null;
        if (image != null) {
            iv = new ImageView(context);
            iv.setImageDrawable(image);
            iv.setBackground(iconMaskRenderer.getMaskDrawable(context, P.maskType));
            int padding = size/20;
            iv.setPadding(padding, padding, padding, padding);
            iv.setElevation(size/10f);
        }

        return iv;
    }

    /**
     * Only the first child whose tag matches is removed; the removal is posted, and the layout is
     * hidden once it has no children left.
     */
    private void removeThumbnail(String tag,final PinLayout layout) {
        for(int i = 0;i<layout.getChildCount();i++)
            if(tag.equals(layout.getChildAt(i).getTag())){
                final View child = layout.getChildAt(i);

                layout.post(new Runnable() {
                    @Override
                    public void run() {
                        layout.removeView(child);
                        if(layout.getChildCount()==0)
                            layout.setVisibility(View.GONE);
                    }
                });
                break;
            }
    }

    /**
     * The tag doubles as the file name; a missing file or a failed decode adds nothing.
     */
    private void addThumbnail(String tag, final PinLayout layout, IconMaskRenderer iconMaskRenderer) {
        String fileName = layout.getContext().getApplicationContext().getExternalFilesDir(null) + "/share/" + tag;
        File f = new File(fileName);
        if(f.exists()) {
            final View view = createThumbnailView(layout.getContext().getApplicationContext(), fileName, iconMaskRenderer, layout.getViewSize());
            if(view != null){
                view.setTag(tag);

                layout.post(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the layout again if removeThumbnail had hidden it.
                        if(layout.getVisibility()==View.GONE)
                            layout.setVisibility(View.VISIBLE);
                        layout.addView(view);
                        Animation a = AnimationUtils.loadAnimation(layout.getContext().getApplicationContext(), R.anim.pin_entry);
                        view.startAnimation(a);
                    }
                });
            }
        }
    }

    /**
     * The mask is loaded once on the calling thread at the layout's view size and shared by every
     * file; nothing happens for a folder that is missing or empty, or whose listing returns null.
     */
    public void loadAll(final PinLayout layout){
        String dirname = layout.getContext().getApplicationContext().getExternalFilesDir(null) + "/share/";
        File f = new File(dirname);

        if(f.exists()) {
            final String[] fileArr = f.list();
            if (fileArr !=null && fileArr.length > 0) {
                final IconMaskRenderer iconMaskRenderer = new IconMaskRenderer();
                int size = layout.getViewSize();
                iconMaskRenderer.loadMask(layout.getContext().getApplicationContext(), P.maskType, size, size);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (String name : fileArr) {
                            addThumbnail(name, layout, iconMaskRenderer);
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * The sign of id selects the action on file abs(id).jpg: 42 adds 42.jpg, -42 removes it, and 0
     * is ignored. Adding decodes on the calling thread.
     */
    public void updateThumbnail(PinLayout layout, long id) {
        if (id == 0) return;

        String tag = Math.abs(id) + ".jpg";

        if (id > 0) {
            IconMaskRenderer iconMaskRenderer = new IconMaskRenderer();
            int size = layout.getViewSize();
            iconMaskRenderer.loadMask(layout.getContext().getApplicationContext(), P.maskType, size, size);
            addThumbnail(tag, layout, iconMaskRenderer);
        } else {
            removeThumbnail(tag, layout);
        }
    }
}
