/*
 * Shows a shared image full screen, taking its file name from the intent extra "31415" and reading
 * the file from the "share/" folder under the app's external files directory. onCreate sets the
 * window's cutout mode and background, installs a ZoomImageView, and then handleIntent decodes the
 * bitmap on a worker thread and gives it to the view on the UI thread. The pin listener closes the
 * viewer on swipe down, turns the zoom scale into window alpha, and on swipe up deletes the file,
 * stores the negated timestamp in P.lastTime and removes the pin's saved position three seconds
 * later. The activity finishes itself whenever it is stopped.
 */
package me.pelmevex.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;

import me.pelmevex.letterslauncher.P;
import me.pelmevex.letterslauncher.R;

/**
 * PinA - Pinned Image Viewer Activity
 * A full-screen activity showing a pinned/shared image.
 * Its pin listener can dismiss the view, fade it, or delete the pin.
 */
public class PinA extends Activity {
    /** Image view widget */
    private ZoomImageView imageView;

    /**
     * {@inheritDoc}
     * Override to remove transition animation.
     */
    @Override
    public void finish() {
        super.finish();
        // remove transition animation
        this.overridePendingTransition(0, 0);
    }

    /**
     * {@inheritDoc}
     * Creates activity with edge-to-edge display, loads image from intent.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // lay out into the display cutout area
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        // Background
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color._rr0));
        super.onCreate(savedInstanceState);
        imageView = new ZoomImageView(getApplicationContext());
        setContentView(imageView);
        handleIntent(getIntent());
    }

    /**
     * Processes the intent to load and display the pinned image.
     *
     * @param intent The intent containing image file name in extras
     */
    private void handleIntent(Intent intent) {
        // PinLayout puts the pin view's tag under this same key, so the name is also the pin's
        // preferences key; with no name the activity stays open with an empty view.
        final String filename = intent.getStringExtra("31415");
        if (filename == null) {
            return;
        }
        final String path = getExternalFilesDir(null) + "/" + "share/" + filename;
        final File file = new File(path);
        // A file that has gone away closes the viewer at once, without showing anything.
        if (!file.exists()) {
            finish();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Decoding runs off the UI thread; if it fails, finish() is called straight from
                // this worker thread.
                final Bitmap bm = BitmapFactory.decodeFile(path);
                if (bm == null) {
                    finish();
                    return;
                }
                // The decoded bitmap and the listener must be attached on the UI thread, because
                // they touch the view.
                runOnUiThread(new Runnable() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bm);
                        imageView.setClickable(true);
                        imageView.setPinListener(new ZoomImageView.PinListener() {
                            @Override
                            public void onSwipeDown() {
                                finish();
                            }

                            @Override
                            public void onScale(float scale) {
                                // The scale is used directly as alpha, so a scale of 0.5 makes the
                                // whole window half transparent.
                                getWindow().getDecorView().setAlpha(scale);
                            }

                            @Override
                            public void onSwipeUp() {
                                // Nothing else happens unless the delete succeeds, so a failed
                                // delete leaves the viewer open.
                                if (file.delete()) {
                                    final int index = filename.indexOf(".");
                                    // ShareGetA names files "<millis>.jpg", so "123.jpg" gives 123
                                    // and P.lastTime becomes -123; the sign tells this removal
                                    // apart from the positive value stored when a pin is added.
                                    final long pinTime = Long.parseLong(filename.substring(0, index));
                                    P.lastTime = pinTime * (-1L);
                                    // remove the stored pin position after a short delay
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Thread.sleep(3000L);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            // The file name is the key under which PinLayout saved
                                            // this pin's "left,top" position.
                                            P.appPrefs.edit().remove(filename).apply();
                                        }
                                    }).start();
                                    Toast.makeText(PinA.this, R.string.dup_0x7f0a00a6, Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * {@inheritDoc}
     * Finishes activity when stopped.
     */

    @Override
    protected void onStop() {
        super.onStop();
        // Closing when stopped means returning to the launcher never brings back a stale viewer.
        if (!isFinishing()) {
            finish();
        }
    }

}
