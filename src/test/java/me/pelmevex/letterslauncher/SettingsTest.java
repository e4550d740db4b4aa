/*
 * Reaches SA through home's long-press menu as a user does and checks that preferences store what
 * the launcher reads, that changes show on returning home and that each entry starts its screen
 * with the expected intent. The home controller is kept in a field between openSettings and
 * returnHome, so each test calls openSettings first. Home is stopped while SA is in front and
 * restarted and resumed on return, as the lifecycle runs on a device.
 */
package me.pelmevex.letterslauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import me.pelmevex.utils.backup.BackupAndRestoreA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set by openSettings and reused by returnHome and the tests.
     */
    private ActivityController<? extends Activity> home;

    /**
     * Opens SA from the home screen's menu, as a user does; home is then stopped behind it.
     */
    private SA openSettings() {
        home = Host.startHome();
        View back = home.get().findViewById(R.id.back_layout);
        Host.withText(Host.awaitPopup(() -> HomeJobsTest.pressLong(back)), "Settings").performClick();
        Host.topWindow();
        // The captured intent is taken off home's queue and the queue cleared, so later
        // getNextStartedActivity calls on home see only what the test itself starts.
        Intent settings = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        shadowOf(home.get()).clearNextStartedActivities();
        // SA is built from the captured intent only after home is stopped, so it carries whatever
        // home put in it.
        home.pause().stop();
        return Robolectric.buildActivity(SA.class, settings).setup().get();
    }

    private void returnHome(SA settings) {
        // Finishing SA and then restarting and resuming home lets home pick up changed settings;
        // topWindow idles so work posted on resume has run.
        settings.finish();
        home.restart().resume();
        Host.topWindow();
    }

    /**
     * Taps the preference's row in the settings list.
     */
    private static void click(SA settings, String key) {
        Preference preference = settings.findPreference(key);
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        // Rows are matched by identity with the Preference object and clicked by position and id
        // with no view; a key with no row in the top-level list fails.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    @Test
    public void preferencesStoreTheTypesAndValuesThatTheLauncherReads() {
        SA settings = openSettings();
        ((TwoStatePreference) settings.findPreference("dark_letters")).setChecked(true);
        // Values are changed through the Preference objects, and P's static fields are expected to
        // follow at once, without returning home.
        assertTrue(P.darkLetters);
        ListPreference lettersBackground = (ListPreference) settings.findPreference("letters_background");
        assertArrayEquals(new CharSequence[]{"0", "1", "2"}, lettersBackground.getEntryValues());
        ListPreference folderAnim = (ListPreference) settings.findPreference("folder_anim");
        assertArrayEquals(new CharSequence[]{"0", "1", "2", "3"}, folderAnim.getEntryValues());
        // List values are strings while P holds ints, e.g. "3" becomes 3.
        folderAnim.setValue("3");
        assertEquals(3, P.folderAnim);
        ((ListPreference) settings.findPreference("recent_size")).setValue("2");
        assertEquals(2, P.recentSize);
        assertTrue(P.dockChanged);
        // Numbers that the launcher parses are chosen from lists of values it can read.
        String[] integers = {"letter_column", "recent_size", "column_of_apps", "widget_layout_height"};
        String[] decimals = {"font_margin", "letter_alpha", "folder_alpha"};
        // findIndexOfValue gives -1 for a stored value missing from the list, and Integer.parseInt
        // throws on a value such as 1.5, so integer lists must hold whole positive numbers.
        for (String[] keys : new String[][]{integers, decimals}) {
            for (String key : keys) {
                ListPreference choice = (ListPreference) settings.findPreference(key);
                assertTrue(key, choice.findIndexOfValue(choice.getValue()) >= 0);
                for (CharSequence value : choice.getEntryValues()) {
                    assertTrue(key, keys == integers ? Integer.parseInt(value.toString()) > 0 : Float.parseFloat(value.toString()) > 0);
                }
            }
        }
    }

    @Test
    public void aChangedSettingIsSeenOnReturningHome() {
        SA settings = openSettings();
        ((ListPreference) settings.findPreference("letter_column")).setValue("5");
        ((TwoStatePreference) settings.findPreference("recent_bar")).setChecked(false);
        returnHome(settings);
        assertEquals(5, ((GridLayout) home.get().findViewById(R.id.letter_layout)).getColumnCount());
        assertEquals(View.GONE, home.get().findViewById(R.id.apps_grid).getVisibility());
    }

    @Test
    public void theContactsSwitchGivesTheLettersTheirLongPressOnReturningHome() {
        // A contacts provider from another test is registered under the contacts authority and the
        // read permission granted before home starts, so the contacts cache can load.
        Robolectric.setupContentProvider(ContactsBillingBackupTest.Contacts.class, android.provider.ContactsContract.AUTHORITY);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        SA settings = openSettings();
        ((TwoStatePreference) settings.findPreference("long_click_open_contacts")).setChecked(true);
        returnHome(settings);
        // The cache loads asynchronously after return, so the long press waits until it has
        // entries.
        Host.waitFor(() -> P.contactsCache.getEntries() != null);
        P.themeName = "paid";
        View letterB = Host.withText(home.get().findViewById(R.id.letter_layout), "B");
        assertNotNull(Host.withText(Host.awaitPopup(letterB::performLongClick), "Bob"));
    }

    @Test
    public void eachEntryOpensItsScreen() {
        SA settings = openSettings();
        // LinkedHashMap keeps the listed order and each assert message is the key, so a failure
        // names the entry; getNextStartedActivity removes what it returns, so each check sees its
        // own click.
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("screen_icons", IconA.class);
        screens.put("screen_favorites", FavoriteA.class);
        screens.put("screen_letter_background", LBA.class);
        screens.put("screen_icon_mask", MaskSettings.class);
        screens.put("screen_day_night", ThemeA.class);
        screens.put("screen_wallpapers", WallpaperPicker.class);
        screens.put("screen_shortcuts", ShortcutListA.class);
        screens.put("screen_note", EditDialog.class);
        screens.put("screen_colors", ColorPicker.class);
        for (Map.Entry<String, Class<?>> screen : screens.entrySet()) {
            click(settings, screen.getKey());
            assertEquals(screen.getKey(), screen.getValue().getName(),
                    shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        click(settings, "screen_hidden_apps");
        Intent hidden = shadowOf(settings).getNextStartedActivity();
        assertEquals(AA.class.getName(), hidden.getComponent().getClassName());
        assertEquals(AA.MODE_APPS, hidden.getIntExtra("from_flag", -1));
        click(settings, "backup");
        Intent backup = shadowOf(settings).getNextStartedActivity();
        assertEquals(BackupAndRestoreA.class.getName(), backup.getComponent().getClassName());
        // The numeric extra differs between backup and restore; the file list names the default
        // shared preferences file, package name plus _preferences.
        assertEquals(81, backup.getIntExtra("31415", 0));
        assertArrayEquals(new String[]{settings.getPackageName() + "_preferences"}, backup.getStringArrayExtra("31416"));
        click(settings, "restore");
        assertEquals(80, shadowOf(settings).getNextStartedActivity().getIntExtra("31415", 0));
    }

    @Test
    public void theChosenIconPackIsStoredAndTheAppsAreReloaded() {
        ComponentName pack = Host.installApp("com.icons", "Round icons");
        // The pack's activity also gets a THEME filter; the list then shows None first and the
        // pack's label, with values none and its package.
        IntentFilter theme = new IntentFilter("com.novalauncher.THEME");
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(pack, theme);
        SA settings = openSettings();
        ListPreference packs = (ListPreference) settings.findPreference("icon_pack");
        assertArrayEquals(new CharSequence[]{"None", "Round icons"}, packs.getEntries());
        assertArrayEquals(new CharSequence[]{"none", "com.icons"}, packs.getEntryValues());
        packs.setValue("com.icons");
        assertEquals("com.icons", P.iconPack);
        assertTrue(P.appsChanged);
        returnHome(settings);
        // appsChanged, set by the choice, is expected to clear once home has reloaded its apps.
        Host.waitFor(() -> !P.appsChanged);
    }

    @Test
    public void anAppOrShortcutPickedForDoubleTapIsStartedByTwoTaps() {
        ComponentName alpha = Host.installApp("com.alpha", "Alpha");
        SA settings = openSettings();
        ((TwoStatePreference) settings.findPreference("double_click_action")).setChecked(true);
        // Clicking double_click asks the picker for any app or shortcut; the result extras are
        // those the picker returns.
        click(settings, "double_click");
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(AA.MODE_ALL, pick.intent.getIntExtra("from_flag", -1));
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("package", "com.alpha").putExtra("class_name", "com.alpha.Main"));
        returnHome(settings);
        View back = home.get().findViewById(R.id.back_layout);
        // Two clicks on the background start the picked app; home's queue holds only this start
        // because openSettings cleared it.
        back.performClick();
        back.performClick();
        assertEquals(alpha, shadowOf(home.get()).getNextStartedActivity().getComponent());

        Bundle shortcut = new Bundle();
        shortcut.putParcelable(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW).setPackage("com.beta"));
        shortcut.putString(Intent.EXTRA_SHORTCUT_NAME, "Call Beta");
        // A second SA is built without an intent while home stays resumed, and its result stores a
        // shortcut, flagged by double_click_s.
        SA again = Robolectric.buildActivity(SA.class).setup().get();
        click(again, "double_click");
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("is_shortcut", true).putExtra("shortcut_extras", shortcut));
        assertTrue(P.appPrefs.getBoolean("double_click_s", false));
        back.performClick();
        back.performClick();
        assertEquals("com.beta", shadowOf(home.get()).getNextStartedActivity().getPackage());
    }

    @Test
    public void theCountdownShowsTheDaysLeftInTheInfoView() {
        // Committed before home starts so the launcher reads it on create.
        Host.prefs().putInt("widget1", 0).commit();
        SA settings = openSettings();
        ((TwoStatePreference) settings.findPreference("31420")).setChecked(true);
        ((EditTextPreference) settings.findPreference("31421")).setText("%d days left");
        // The date is picked through the dialog that countdown_date opens; adding three days rolls
        // over month ends, e.g. January 30 becomes February 2, and %d is filled with 3.
        click(settings, "countdown_date");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar target = Calendar.getInstance();
        target.add(Calendar.DAY_OF_MONTH, 3);
        picker.updateDate(target.get(Calendar.YEAR), target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.topWindow();
        returnHome(settings);
        TextView note = home.get().findViewById(R.id.note_text);
        assertEquals("3 days left", note.getText().toString());
    }

    @Test
    public void restoringAndBuyingAgainstTheStandInGrantNothing() {
        SA settings = openSettings();
        // Restoring only shows a toast, buying starts no activity, and afterwards the theme stays
        // null and the letters_pro check false.
        click(settings, "restore_purchases");
        Host.topWindow();
        assertEquals("Restoring purchases", ShadowToast.getTextOfLatestToast());
        click(settings, "buy");
        assertNull(shadowOf(settings).getNextStartedActivityForResult());
        assertNull(P.themeName);
        assertFalse(P.PA(settings, new String[]{"letters_pro"}, null));
    }
}
