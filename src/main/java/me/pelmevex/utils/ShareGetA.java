/*
 * Receives ACTION_SEND intents without showing any UI, and finishes as soon as onCreate has
 * handled the intent. Shared text is placed before the stored note, separated by a blank line, and
 * saved to preferences. A shared image is decoded downsampled to about screen size, then written
 * as "<millis>.jpg" in the "share/" folder under external files on a worker thread, and the same
 * timestamp is kept in P.lastTime. A toast confirms both cases, while empty input or other types
 * return without one.
 */
package me.pelmevex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import me.pelmevex.letterslauncher.BitmapUtils;
import me.pelmevex.letterslauncher.P;
import me.pelmevex.letterslauncher.R;
import me.pelmevex.letterslauncher.ScreenColumnCounter;

/**
 * Activity for receiving shared content (text or images) via intent.
 * Shared text is prepended to the note; shared images are saved as pins.
 */
public class ShareGetA extends Activity {

    /**
     * Decodes and scales a bitmap from URI to fit screen dimensions.
     *
     * @param context Application context
     * @param imageUri URI of the image to decode
     * @return Scaled bitmap, or null if decoding failed
     */
    private Bitmap decodeScaledBitmap(final Context context, Uri imageUri) {
        Bitmap bitmap = null;
        // Two passes are needed: the first reads only the image size and uses up the stream, so
        // the second reopens the URI to decode the pixels.
        try (InputStream input = context.getContentResolver().openInputStream(imageUri)) {
            // only get bounds
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, boundsOptions);
            int width = boundsOptions.outWidth;
            int height = boundsOptions.outHeight;
            final Point point = new ScreenColumnCounter().getScreenSize(getApplicationContext());
            int widthScale = 1;
            // calculate scale
            if (width > point.x) {
                // With a 4000x3000 image on a 1080x1920 screen, width gives round(3.70)=4 and
                // height round(1.56)=2; the larger value, 4, is used. A 1500-wide image gives
                // round(1.39)=1, so it is not reduced at all.
                widthScale = Math.round((float) width / point.x);
            }
            int heightScale = 1;
            if (height > point.y) {
                heightScale = Math.round((float) height / point.y);
            }
            // set the scale value
            final BitmapFactory.Options decodeOptions = boundsOptions;
            // The bounds options object is reused; clearing this flag makes the second pass return
            // a real bitmap.
            decodeOptions.inJustDecodeBounds = false;
            // use the bigger scale value
            decodeOptions.inSampleSize = Math.max(widthScale, heightScale);
            if (input != null) {
                input.close();
            }
            // get image
            try (InputStream retrieveInput = context.getContentResolver().openInputStream(imageUri)) {
                // If the data cannot be decoded, this returns null and the caller gives up on the
                // image quietly.
                bitmap = BitmapFactory.decodeStream(retrieveInput, null, decodeOptions);
            }
        } catch (IOException e) {
            // A failed open or read also ends with a null result.
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Handles share intent and saves the content.
     *
     * @param intent The share intent containing text or image data
     */
    private void handleSendIntent(Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            String type = intent.getType();

            if (type != null) {
                // A substring test accepts any text subtype, such as "text/plain" or "text/html".
                if (type.contains("text/")) {
                    final String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (TextUtils.isEmpty(sharedText)) {
                        return;
                    }
                    // The newest share goes first: with the note "a" and the shared text "b", the
                    // result is "b\n\na".
                    P.noteText = P.noteText == null ? sharedText : sharedText + "\n\n" + P.noteText;
                    P.appPrefs.edit().putString(PrefKeys.keyNoteText, P.noteText).apply();
                } else if (type.contains("image/")) {
                    final Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (imageUri == null) {
                        return;
                    }
                    final Bitmap bitmap = decodeScaledBitmap(getApplicationContext(), imageUri);
                    if (bitmap == null) {
                        return;
                    }

                    // This millisecond timestamp is used as the file name, and PinA later parses
                    // it back from that name.
                    final long pinTime = System.currentTimeMillis();
                    final String timeText = "" + pinTime;
                    final String pinPath = getExternalFilesDir(null) + "/" + "share/";
                    final File pinDir = new File(pinPath);
                    if (!pinDir.exists()){
                        pinDir.mkdirs();
                    }
                    final String bitmapName = pinPath + timeText + ".jpg";
                    P.lastTime = pinTime;
                    // The file is written off the main thread, so the toast and finish() do not
                    // wait for the write.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            BitmapUtils bitmapUtils = new BitmapUtils();
                            bitmapUtils.saveBitmap(bitmap, bitmapName, 0, 0, false, 1f);
                        }
                    }).start();
                } else {
                    return;
                }
                // Only the text and image branches reach this toast.
                Toast.makeText(getApplicationContext(), R.string.dup_0x7f0a0096, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * {@inheritDoc}
     * Processes the share intent and finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleSendIntent(getIntent());
        // The activity finishes right away, whether or not anything was saved.
        finish();
    }
}
