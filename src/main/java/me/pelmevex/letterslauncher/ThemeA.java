package me.pelmevex.letterslauncher;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.Objects;

/**
 * Day and night theme choices. Each spinner stores its selected position as an int under a key
 * matching its view id name.
 */
public class ThemeA extends Activity {

    private void bindSpinners() {
        Spinner letterColors = findViewById(R.id.day_letter_color);
        Spinner wallpapers = findViewById(R.id.day_wallpaper);
        Spinner lettersBkgs = findViewById(R.id.day_letters_bkg);
        Spinner statusBarBkgs = findViewById(R.id.day_status_bar);
        Spinner folderColors = findViewById(R.id.day_folder);
        Spinner letterColors2 = findViewById(R.id.night_letter_color);
        Spinner wallpapers2 = findViewById(R.id.night_wallpaper);
        Spinner lettersBkgs2 = findViewById(R.id.night_letters_bkg);
        Spinner statusBarBkgs2 = findViewById(R.id.night_status_bar);
        Spinner folderColors2 = findViewById(R.id.night_folder);

        // Folder spinners work only when a theme name is set, but their stored positions are still
        // shown.
        folderColors.setEnabled(P.themeName != null);
        folderColors2.setEnabled(P.themeName != null);

        // Positions default to 0, the first entry of each spinner.
        letterColors.setSelection(P.appPrefs.getInt("day_letter_color", 0));
        wallpapers.setSelection(P.appPrefs.getInt("day_wallpaper", 0));
        lettersBkgs.setSelection(P.appPrefs.getInt("day_letters_bkg", 0));
        statusBarBkgs.setSelection(P.appPrefs.getInt("day_status_bar", 0));
        folderColors.setSelection(P.appPrefs.getInt("day_folder", 0));
        letterColors2.setSelection(P.appPrefs.getInt("night_letter_color", 0));
        wallpapers2.setSelection(P.appPrefs.getInt("night_wallpaper", 0));
        lettersBkgs2.setSelection(P.appPrefs.getInt("night_letters_bkg", 0));
        statusBarBkgs2.setSelection(P.appPrefs.getInt("night_status_bar", 0));
        folderColors2.setSelection(P.appPrefs.getInt("night_folder", 0));

        // One listener serves all ten spinners and picks the preference key from the parent view
        // id.
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String key = null;
                // A switch on R.id values needs them to be compile-time constants, as they are in
                // an application module.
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
                // Spinners not listed above save nothing.
                if (key != null) {
                    P.appPrefs.edit().putInt(key, position).apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };

        // Listeners are attached after setSelection. A Spinner may still fire once on first
        // layout, which only rewrites the same positions.
        letterColors.setOnItemSelectedListener(listener);
        wallpapers.setOnItemSelectedListener(listener);
        lettersBkgs.setOnItemSelectedListener(listener);
        statusBarBkgs.setOnItemSelectedListener(listener);
        folderColors.setOnItemSelectedListener(listener);
        letterColors2.setOnItemSelectedListener(listener);
        wallpapers2.setOnItemSelectedListener(listener);
        lettersBkgs2.setOnItemSelectedListener(listener);
        statusBarBkgs2.setOnItemSelectedListener(listener);
        folderColors2.setOnItemSelectedListener(listener);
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
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
