/*
 * Screen for choosing four images: day and night wallpapers and day and night letter backgrounds.
 * On creation it loads any saved PNGs from the wallpapers folder under the app's external files
 * directory on a worker thread and shows them. Each button opens the system image picker with its
 * own request code from 23 to 26. onActivityResult decodes the chosen image, shows it in the
 * matching preview and saves it under the matching file name on a background thread; a new letter
 * background also sets P.backgroundImageChanged.
 */
package me.pelmevex.letterslauncher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public class WallpaperPicker extends Activity {

    private ImageView dayWallpaperView;
    private ImageView nightWallpaperView, dayLettersView, nightLettersView;

    private Bitmap loadBitmap(Uri data){
        Bitmap bitmap = null;
        // try-with-resources closes the stream; an IOException leaves the result null.
        try (InputStream stream = getContentResolver().openInputStream(data)) {
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private void initViews(){
        dayWallpaperView = findViewById(R.id.dup_0x7f070050);
        nightWallpaperView = findViewById(R.id.dup_0x7f07009a);
        dayLettersView = findViewById(R.id.dup_0x7f07007f);
        nightLettersView = findViewById(R.id.dup_0x7f070082);

        ImageView dayWallpaperButton = findViewById(R.id.dup_0x7f070048);
        ImageView nightWallpaperButton = findViewById(R.id.dup_0x7f070093);
        ImageView dayLettersButton = findViewById(R.id.dup_0x7f07007d);
        ImageView nightLettersButton = findViewById(R.id.dup_0x7f070080);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 26 is the default, so the night letters button and any other view map to it;
                // these codes must match the names chosen in onActivityResult.
                int requestCode = 26;
                if (v.getId() == R.id.dup_0x7f070048){
                    requestCode = 23;
                } else if (v.getId() == R.id.dup_0x7f070093){
                    requestCode = 24;
                } else if (v.getId() == R.id.dup_0x7f07007d){
                    requestCode = 25;
                }
                pickImage(requestCode);
            }
        };

        dayWallpaperButton.setOnClickListener(clickListener);
        nightWallpaperButton.setOnClickListener(clickListener);
        dayLettersButton.setOnClickListener(clickListener);
        nightLettersButton.setOnClickListener(clickListener);

        // This is the same folder that saveWallpaper writes to, and the file names below must
        // match the names it is given plus ".png".
        final String dir = getExternalFilesDir(null) + "/wallpapers/";

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A missing file decodes to null, which leaves that preview empty.
                final Bitmap dayBitmap = BitmapFactory.decodeFile(dir + "day_wallpaper.png");
                final Bitmap nightBitmap = BitmapFactory.decodeFile(dir + "night_wallpaper.png");
                final Bitmap dayLettersBitmap = BitmapFactory.decodeFile(dir + "day_letters_bkg.png");
                final Bitmap nightLettersBitmap = BitmapFactory.decodeFile(dir + "night_letters_bkg.png");
                // Decoding happens off the UI thread, but views may only be updated on it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dayWallpaperView.setImageBitmap(dayBitmap);
                        nightWallpaperView.setImageBitmap(nightBitmap);
                        dayLettersView.setImageBitmap(dayLettersBitmap);
                        nightLettersView.setImageBitmap(nightLettersBitmap);
                    }
                });
            }
        }).start();
    }

    private void pickImage(int requestCode){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        try {
            startActivityForResult(intent, requestCode);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void saveWallpaper(final Bitmap bitmap, final String name){
        final String dir = getExternalFilesDir(null) + "/wallpapers/";
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            // mkdir creates only the final folder; getExternalFilesDir has already created its
            // parent.
            dirFile.mkdir();
        }
        Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        // The real display size, including system bar areas, is handed to saveBitmap, and
        // isWallpaper tells the two wallpapers apart from the letter backgrounds.
        display.getRealSize(size);
        final boolean isWallpaper = "day_wallpaper".equals(name) || "night_wallpaper".equals(name);
        // The thread holds the bitmap and the chosen name, so the file write does not block the
        // UI.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new BitmapUtils().saveBitmap(bitmap, dir + name + ".png", size.x, size.y, isWallpaper, 0.9f);
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns another result code and changes nothing.
        if (resultCode == RESULT_OK) {
            // The picked image is decoded here on the UI thread before it is shown and saved.
            final Bitmap bitmap = loadBitmap(data.getData());
            String name;
            if (requestCode == 23){
                name = "day_wallpaper";
                dayWallpaperView.setImageBitmap(bitmap);
            } else if (requestCode == 24){
                name = "night_wallpaper";
                nightWallpaperView.setImageBitmap(bitmap);
            } else {
                if (requestCode == 25) {
                    name = "day_letters_bkg";
                    dayLettersView.setImageBitmap(bitmap);
                } else {
                    name = "night_letters_bkg";
                    nightLettersView.setImageBitmap(bitmap);
                }
                // Only letter background changes set this shared flag; wallpaper changes do not.
                P.backgroundImageChanged = true;
            }
            saveWallpaper(bitmap, name);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dup_0x7f09000b);
        initViews();
        // requireNonNull throws if the window has no action bar.
        Objects.requireNonNull(getActionBar()).setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            // The up arrow behaves the same as the back button.
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


}
