/*
 * Ten spinners choose, separately for day and night, the letter colour, wallpaper, letters
 * background, status bar and folder style. Each spinner's selected position is stored in
 * P.appPrefs as an int under a key spelled like its view id, and is restored from there when the
 * screen opens. One shared listener turns a spinner's view id into that key. The stored values are
 * plain positions, so they keep their meaning only while each spinner's entry order stays the
 * same.
 */
package me.pelmevex.letterslauncher;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.Objects;

public class ThemeA extends Activity {

    private void bindSpinners() {
        Spinner dayLetterColors = findViewById(R.id.day_letter_color);
        Spinner dayWallpapers = findViewById(R.id.day_wallpaper);
        Spinner dayLettersBkgs = findViewById(R.id.day_letters_bkg);
        Spinner dayStatusBars = findViewById(R.id.day_status_bar);
        Spinner dayFolderColors = findViewById(R.id.day_folder);
        Spinner nightLetterColors = findViewById(R.id.night_letter_color);
        Spinner nightWallpapers = findViewById(R.id.night_wallpaper);
        Spinner nightLettersBkgs = findViewById(R.id.night_letters_bkg);
        Spinner nightStatusBars = findViewById(R.id.night_status_bar);
        Spinner nightFolderColors = findViewById(R.id.night_folder);

        // Folder choices can be changed only when P.themeName is set, but their saved positions
        // are still restored and shown.
        dayFolderColors.setEnabled(P.themeName != null);
        nightFolderColors.setEnabled(P.themeName != null);

        // A missing key falls back to position 0, the first entry.
        dayLetterColors.setSelection(P.appPrefs.getInt("day_letter_color", 0));
        dayWallpapers.setSelection(P.appPrefs.getInt("day_wallpaper", 0));
        dayLettersBkgs.setSelection(P.appPrefs.getInt("day_letters_bkg", 0));
        dayStatusBars.setSelection(P.appPrefs.getInt("day_status_bar", 0));
        dayFolderColors.setSelection(P.appPrefs.getInt("day_folder", 0));
        nightLetterColors.setSelection(P.appPrefs.getInt("night_letter_color", 0));
        nightWallpapers.setSelection(P.appPrefs.getInt("night_wallpaper", 0));
        nightLettersBkgs.setSelection(P.appPrefs.getInt("night_letters_bkg", 0));
        nightStatusBars.setSelection(P.appPrefs.getInt("night_status_bar", 0));
        nightFolderColors.setSelection(P.appPrefs.getInt("night_folder", 0));

        // Selections are restored before the listener is attached. When Spinner later reports the
        // initial selection, the listener writes back the same stored position.
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String key = null;
                // Switches on the spinner's view id to find its preference key. An id not listed
                // here leaves key null, and nothing is saved.
                switch (parent.getId()) {
                    case R.id.day_letter_color:
                        key = "day_letter_color";
                        break;
                    case R.id.day_wallpaper:
                        key = "day_wallpaper";
                        break;
                    case R.id.day_letters_bkg:
                        key = "day_letters_bkg";
                        break;
                    case R.id.day_status_bar:
                        key = "day_status_bar";
                        break;
                    case R.id.day_folder:
                        key = "day_folder";
                        break;
                    case R.id.night_letter_color:
                        key = "night_letter_color";
                        break;
                    case R.id.night_wallpaper:
                        key = "night_wallpaper";
                        break;
                    case R.id.night_letters_bkg:
                        key = "night_letters_bkg";
                        break;
                    case R.id.night_status_bar:
                        key = "night_status_bar";
                        break;
                    case R.id.night_folder:
                        key = "night_folder";
                        break;
                    default:
                        break;
                }
                if (key != null) {
                    // Stores the entry's position, not its text or value.
                    P.appPrefs.edit().putInt(key, position).apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };

        dayLetterColors.setOnItemSelectedListener(listener);
        dayWallpapers.setOnItemSelectedListener(listener);
        dayLettersBkgs.setOnItemSelectedListener(listener);
        dayStatusBars.setOnItemSelectedListener(listener);
        dayFolderColors.setOnItemSelectedListener(listener);
        nightLetterColors.setOnItemSelectedListener(listener);
        nightWallpapers.setOnItemSelectedListener(listener);
        nightLettersBkgs.setOnItemSelectedListener(listener);
        nightStatusBars.setOnItemSelectedListener(listener);
        nightFolderColors.setOnItemSelectedListener(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);
        Objects.requireNonNull(getActionBar()).setDisplayHomeAsUpEnabled(true);
        bindSpinners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home arrow behaves like back, and the call still falls through to super, whose
            // result is returned.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
