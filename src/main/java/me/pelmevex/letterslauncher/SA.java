/*
 * Builds the settings screen from R.xml.settings, fills the icon-pack choice from the installed
 * packs, and keeps a billing service bound for the screen's lifetime. A tap goes first to
 * screenIntent, which opens a sub-screen, and otherwise to the switch in onPreferenceTreeClick,
 * which starts the gesture pickers, the countdown date dialog or a billing call. Gesture picks
 * return through onActivityResult into P.appPrefs. While the screen is resumed,
 * onSharedPreferenceChanged reloads P after every change and, per key, raises the flag naming what
 * the home screen must rebuild.
 */
package me.pelmevex.letterslauncher;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.List;

import me.pelmevex.iconpack.IconPack;
import me.pelmevex.iconpack.IconPackList;
import me.pelmevex.utils.backup.BackupAndRestoreA;

/**
 * Settings screen. A changed preference is loaded into P at once, and the flag that EA.onRestart
 * acts on is raised, so the home screen shows the change when it is shown again.
 */
public class SA extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Request codes of the app pickers for the double-tap and swipe-up actions.
     */
    private static final int PICK_DOUBLE_CLICK = 90;
    private static final int PICK_SWIPE_UP = 91;
    /**
     * One helper for the screen's whole life: bound in onCreate, unbound in onDestroy, and used by
     * the restore and buy taps.
     */
    private final BillingHelper billingHelper = new BillingHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        // The first pack is "none", which keeps the apps' own icons.
        List<IconPack> packs = new IconPackList(this).loadPacks(true);
        // labels and names are parallel arrays, so the list shows each pack's label but stores its
        // package name under icon_pack.
        String[] labels = new String[packs.size()];
        String[] names = new String[packs.size()];
        for (int i = 0; i < packs.size(); i++) {
            labels[i] = packs.get(i).label;
            names[i] = packs.get(i).packageName;
        }
        // findPreference only finds preferences already added, so this must follow
        // addPreferencesFromResource; the cast relies on icon_pack being a ListPreference in the
        // settings XML.
        ListPreference iconPacks = (ListPreference) findPreference("icon_pack");
        iconPacks.setEntries(labels);
        iconPacks.setEntryValues(names);

        billingHelper.bindBillingService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so a change made while another screen
        // covers this one raises no flags here.
        P.defaultPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        P.defaultPrefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        billingHelper.unbindBillingService(this);
        super.onDestroy();
    }

    /**
     * The screen that a preference opens, or null for one that opens none.
     */
    private Intent screenIntent(String key) {
        // Keys that only open another screen; onPreferenceTreeClick tries this table first and
        // handles the remaining keys itself.
        switch (key) {
            case "screen_icons":
                return new Intent(this, IconA.class);
            case "screen_favorites":
                return new Intent(this, FavoriteA.class);
            case "screen_hidden_apps":
                // AA serves several pickers and from_flag selects its mode: the hidden-apps key
                // opens it in MODE_APPS, the gesture keys in MODE_ALL.
                return new Intent(this, AA.class).putExtra("from_flag", AA.MODE_APPS);
            case "screen_letter_background":
                return new Intent(this, LBA.class);
            case "screen_icon_mask":
                return new Intent(this, MaskSettings.class);
            case "screen_day_night":
                return new Intent(this, ThemeA.class);
            case "screen_wallpapers":
                return new Intent(this, WallpaperPicker.class);
            case "screen_shortcuts":
                return new Intent(this, ShortcutListA.class);
            case "screen_note":
                return new Intent(this, EditDialog.class);
            case "screen_colors":
                return new Intent(this, ColorPicker.class);
            case "backup":
                // BackupAndRestoreA reads its mode from "31415"; the backup key passes 81 with a
                // "31416" list holding only the default shared-preferences name, while the restore
                // key passes 80 and no list.
                return new Intent(this, BackupAndRestoreA.class).putExtra("31415", 81)
                        .putExtra("31416", new String[]{PreferenceManager.getDefaultSharedPreferencesName(this)});
            case "restore":
                return new Intent(this, BackupAndRestoreA.class).putExtra("31415", 80);
            default:
                return null;
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        // screenIntent switches on the key and a switch on a null String throws, so keyless
        // preferences go straight to the framework.
        if (key == null) {
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        Intent screen = screenIntent(key);
        if (screen != null) {
            startActivity(screen);
            return true;
        }
        switch (key) {
            case "double_click":
            case "swipe_up":
                // Both gestures open the same picker; only the request code differs, and
                // onActivityResult maps it back to the key.
                startActivityForResult(new Intent(this, AA.class).putExtra("from_flag", AA.MODE_ALL),
                        "double_click".equals(key) ? PICK_DOUBLE_CLICK : PICK_SWIPE_UP);
                return true;
            case "countdown_date":
                showCountdownDatePicker();
                return true;
            case "restore_purchases":
                billingHelper.restorePurchases(this, true);
                return true;
            case "buy":
                billingHelper.startPurchase(this, "letters_pro");
                return true;
            default:
                return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
    }

    /**
     * The countdown counts to the start of the picked day, stored as milliseconds under "31422".
     */
    private void showCountdownDatePicker() {
        // The same Calendar seeds the dialog with today's date and later receives the picked one.
        final Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // month is zero-based in both DatePickerDialog and Calendar, so it passes through
                // unchanged; the time is taken in the default time zone.
                calendar.set(year, month, dayOfMonth, 0, 0, 0);
                P.defaultPrefs.edit().putLong("31422", calendar.getTimeInMillis()).apply();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Stores the picked app or shortcut where ShortcutLauncher reads it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a missing result or a request this screen did not start leaves the
        // stored gesture as it was.
        if (resultCode != RESULT_OK || data == null
                || (requestCode != PICK_DOUBLE_CLICK && requestCode != PICK_SWIPE_UP)) {
            return;
        }
        String key = requestCode == PICK_DOUBLE_CLICK ? "double_click" : "swipe_up";
        SharedPreferences.Editor editor = P.appPrefs.edit();
        // A shortcut is stored under the key itself as ShortcutCodec's encoding of its extras; an
        // app stores its package there and its class under key + "_c"; key + "_s" records which
        // form was stored.
        if (data.getBooleanExtra("is_shortcut", false)) {
            editor.putString(key, new ShortcutCodec().encodeBundle(data.getBundleExtra("shortcut_extras")))
                    .putBoolean(key + "_s", true);
        } else {
            editor.putString(key, data.getStringExtra("package"))
                    .putString(key + "_c", data.getStringExtra("class_name"))
                    .putBoolean(key + "_s", false);
        }
        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // bi(80) runs P.loadPreferences; with loadFlags every P field mirrors the preferences
        // again. The font file is read only when its path changes.
        ((P) getApplication()).bi(80);
        P.loadFlags();
        // A null key reaches listeners when preferences are cleared; the reload above still runs,
        // but no change flag is raised.
        if (key == null) {
            return;
        }
        if ("letters_font".equals(key)) {
            ((P) getApplication()).loadFont();
        }
        // This method only ever sets flags to true; keys not listed here update P's values without
        // any rebuild flag.
        switch (key) {
            case "custom_letters":
            case "letter_column":
            case "font_margin":
            case "letters_font":
            case "dark_letters":
            case "letters_shadow":
            case "colorful_letters":
            case "colorful_letters_bkg":
            case "free_style":
                P.lettersChanged = true;
                break;
            case "recent_bar":
            case "recent_bar_bkg":
            case "recent_size":
                P.dockChanged = true;
                break;
            case "long_click_open_contacts":
                // contactsPermissionNeeded copies the freshly loaded longClickContacts, so it
                // turns false again when the option is switched off.
                P.contactsPermissionNeeded = P.longClickContacts;
                // The letters get their long-press listener only when they are built.
                P.lettersChanged = true;
                break;
            case "letter_alpha":
            case "widget_layout_height":
            case "favorite_page_switch":
            case "set_main_favorite":
            case "column_of_apps":
            case "show_favorite_label":
                P.pagesChanged = true;
                break;
            case "dark_status_bar":
                P.statusBarChanged = true;
                break;
            case "dark_folder":
                P.settingsChanged = true;
                break;
            case "letters_background":
                P.backgroundImageChanged = true;
                break;
            case "icon_pack":
                // The icon cache drops its current pack and appsChanged asks for the app icons to
                // be built again with the new one.
                P.iconCache.clearIconPack();
                P.appsChanged = true;
                break;
            case "icon_mask":
                // A mask change keeps the pack but still needs the app icons redrawn.
                P.appsChanged = true;
                break;
            default:
                break;
        }
    }
}
