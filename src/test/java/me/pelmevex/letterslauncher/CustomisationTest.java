/*
 * Robolectric tests for the customisation screens: each opens a settings activity, drives its
 * widgets or answers its picture picker, then checks what it wrote to P.appPrefs or to files under
 * the external files directory. Where the home screen is involved, home is paused and stopped
 * first and restarted afterwards, so the change shows on the rebuilt screen. Shared helpers answer
 * the picker, tap seek bars and open letter popups.
 */
package me.pelmevex.letterslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomisationTest {

    private static File filesDir() {
        // The external files directory with no type, the root of the icons and wallpapers folders
        // these tests check.
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    /**
     * Answers the screen's picture request with a picture file, as the system's picker does.
     */
    private static void pickPicture(Activity screen) throws Exception {
        // Written to a fixed cache path; the recreate case later answers with this path again
        // without rewriting it.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        HomeJobsTest.writePicture(picture);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The screen must have asked through GET_CONTENT before it is answered with a file Uri and
        // RESULT_OK.
        assertEquals("android.intent.action.GET_CONTENT", request.intent.getAction());
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    private static void release(SeekBar bar, float fraction) {
        // x is the point at the given fraction of the track between the paddings: width 200,
        // paddings 20 and 20 and fraction 0.5 give 20 + 160 × 0.5 = 100.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        // DOWN and UP at the same x move the thumb there and end the touch in one tap.
        Host.touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        Host.touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
    }

    private static View popupOf(Activity home, String letter) {
        // Opens a letter's popup by tapping its cell and waits until it shows.
        return Host.awaitPopup(() -> Host.withText(home.findViewById(R.id.letter_layout), letter).performClick());
    }

    @Test
    public void favouritesMarkedInTheirScreenShowOnTheFavouritesPageAndUnderTheStar() {
        Host.installApp("com.alpha", "Alpha");
        // The favourites page switch is committed and reloaded into P before home is built.
        Host.prefs().putBoolean("favorite_page_switch", true).commit();
        Host.reloadPrefs();
        ActivityController<? extends Activity> home = Host.startHome();
        // Home is paused and stopped while FavoriteA runs, as when another activity covers it, and
        // restarted later to show the change.
        home.pause().stop();
        ActivityController<FavoriteA> favourites = Robolectric.buildActivity(FavoriteA.class).setup();
        Host.topWindow();
        View row = (View) Host.withText(favourites.get().findViewById(R.id.recyclerView), "Alpha").getParent();
        row.performClick();
        // A background on the tapped row marks it as a favourite.
        assertNotNull(row.getBackground());
        favourites.pause().stop();
        // The stored list is the hashCode of "com.alphacom.alpha.Main" followed by "&".
        Host.waitFor(() -> P.appPrefs.getString("favorite_apps", "").equals(("com.alphacom.alpha.Main").hashCode() + "&"));
        home.restart().resume();
        Host.topWindow();
        assertNotNull(Host.withText(home.get().findViewById(R.id.app_grid), "Alpha"));
        assertNotNull(Host.withText(popupOf(home.get(), "☆"), "Alpha"));

        // Alpha plus 15 more makes 16 favourites, all accepted; the 17th is refused with a toast.
        for (int i = 0; i < 15; i++) {
            ItemData more = new ItemData();
            more.shortLabel = "more" + i;
            assertTrue(P.iconCache.addFavorite(more));
        }
        assertFalse(P.iconCache.addFavorite(new ItemData()));
        assertEquals("At most 16 favourites", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAppIsRenamedGivenAPictureAndResetInTheIconScreen() throws Exception {
        Host.installApp("com.alpha", "Alpha");
        ActivityController<? extends Activity> home = Host.startHome();
        home.pause().stop();
        ActivityController<IconA> iconScreen = Robolectric.buildActivity(IconA.class).setup();
        IconA icons = iconScreen.get();
        Host.topWindow();
        View editor = Host.awaitPopup(() -> ((View) Host.withText(icons.findViewById(R.id.iconRecyclerView), "Alpha")
                .getParent()).performClick());
        // Each button label must fit on one line.
        assertEquals(1, ((TextView) editor.findViewById(R.id.cancel_button)).getLineCount());
        assertEquals(1, ((TextView) editor.findViewById(R.id.save_button)).getLineCount());
        ((EditText) editor.findViewById(R.id.editorTitle)).setText("Alfa");
        editor.findViewById(R.id.editorIcon).performClick();
        pickPicture(icons);
        editor.findViewById(R.id.save_button).performClick();
        // The same hash string as the favourites entry, without "&"; it names both the PNG file
        // and the label preference.
        String key = ("com.alphacom.alpha.Main").hashCode() + "";
        File icon = new File(filesDir(), "icons/" + key + ".png");
        Host.waitForPicture(icon);
        // The stored icon is 150 pixels wide.
        assertEquals(150, BitmapFactory.decodeFile(icon.getPath()).getWidth());
        assertEquals("Alfa", P.appPrefs.getString(key, null));

        Host.returnHomeAfterAppsChanged(home);
        assertNotNull(Host.withText(popupOf(home.get(), "A"), "Alfa"));

        View again = Host.awaitPopup(() -> ((View) Host.withText(icons.findViewById(R.id.iconRecyclerView), "Alfa")
                .getParent()).performClick());
        // Cancel on an edited app resets it: the picture file and the custom label are both
        // removed and the list shows Alpha again.
        again.findViewById(R.id.cancel_button).performClick();
        Host.waitFor(() -> !icon.exists());
        assertFalse(P.appPrefs.contains(key));
        Host.waitFor(() -> Host.withText(icons.findViewById(R.id.iconRecyclerView), "Alpha") != null);
        // Home is stopped again so returnHomeAfterAppsChanged starts from the same state as
        // before.
        home.pause().stop();
        Host.returnHomeAfterAppsChanged(home);
        assertNotNull(Host.withText(popupOf(home.get(), "A"), "Alpha"));

        // Made again (as on turning) while the picture picker is open: no editor is left, and
        // the picture is dropped.
        Host.awaitPopup(() -> ((View) Host.withText(icons.findViewById(R.id.iconRecyclerView), "Alpha")
                .getParent()).performClick()).findViewById(R.id.editorIcon).performClick();
        // The pending request is kept so its answer can be delivered to the recreated activity.
        ShadowActivity.IntentForResult request = shadowOf(icons).getNextStartedActivityForResult();
        iconScreen.recreate();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        shadowOf(iconScreen.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertFalse(icon.exists());
    }

    @Test
    public void theLetterBackgroundChoiceShowsOnTheLetterCells() throws Exception {
        ActivityController<? extends Activity> home = Host.startHome();
        home.pause().stop();
        LBA screen = Robolectric.buildActivity(LBA.class).setup().get();
        screen.findViewById(R.id.image).performClick();
        pickPicture(screen);
        // The picked image is stored as letter_background.png in the icons folder.
        assertTrue(new File(filesDir(), "icons/letter_background.png").exists());
        // radio5 stores lb_type 4.
        screen.findViewById(R.id.radio5).performClick();
        assertEquals(4, P.appPrefs.getInt("lb_type", 0));
        release(screen.findViewById(R.id.level), 0.5f);
        // Releasing at half the bar stores an alpha near the middle of 0 to 255; the test accepts
        // 101 to 154 instead of one exact value.
        int alpha = P.appPrefs.getInt("lb_alpha", 255);
        assertTrue("alpha " + alpha, alpha > 100 && alpha < 155);
        assertTrue(((TextView) screen.findViewById(R.id.value)).getText().toString().endsWith("" + alpha));

        home.restart().resume();
        Host.topWindow();
        View cell = Host.withText(home.get().findViewById(R.id.letter_layout), "A");
        assertTrue(cell.getBackground() instanceof BitmapDrawable);
        // The cell background carries the saved alpha.
        assertEquals(alpha, cell.getBackground().getAlpha());

        // A built-in background in random colours: each cell has its own, and the resource keeps
        // its own alpha for the icon mask that draws it too.
        home.pause().stop();
        Host.prefs().putBoolean("colorful_letters_bkg", true).commit();
        Host.reloadPrefs();
        // radio3 picks a built-in background; with colorful_letters_bkg on, each cell is expected
        // to get its own colour.
        screen.findViewById(R.id.radio3).performClick();
        home.restart().resume();
        Host.topWindow();
        ViewGroup letters = home.get().findViewById(R.id.letter_layout);
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        for (int i = 0; i < letters.getChildCount(); i++) {
            View letter = letters.getChildAt(i);
            // Each background is drawn into a bitmap of the cell's size and its centre pixel
            // sampled; more than one distinct colour across the cells shows they differ.
            android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(letter.getWidth(), letter.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            letter.getBackground().setBounds(0, 0, letter.getWidth(), letter.getHeight());
            letter.getBackground().draw(new android.graphics.Canvas(drawn));
            colours.add(drawn.getPixel(letter.getWidth() / 2, letter.getHeight() / 2));
        }
        assertTrue(colours + "", colours.size() > 1);
        assertEquals(255, screen.getDrawable(R.drawable.mask_default_bkg).getAlpha());
    }

    @Test
    public void theIconMaskIsSavedPreviewedAndAppliedToTheAppIcons() {
        Host.installApp("com.alpha", "Alpha");
        Host.prefs().putBoolean("icon_mask", true).commit();
        Host.reloadPrefs();
        ActivityController<? extends Activity> home = Host.startHome();
        home.pause().stop();
        ActivityController<MaskSettings> screen = Robolectric.buildActivity(MaskSettings.class).setup();
        screen.get().findViewById(R.id.maskCircle).performClick();
        // maskCircle stores mask_type 1 and shows a preview at once.
        assertEquals(1, P.appPrefs.getInt("mask_type", 0));
        assertNotNull(((ImageView) screen.get().findViewById(R.id.maskPreview)).getDrawable());
        release(screen.get().findViewById(R.id.maskClip), 0.7f);
        // P.clipSize follows the stored clip_size once the bar is released, and a release at 70%
        // gives more than 10.
        assertEquals(P.clipSize, P.appPrefs.getInt("clip_size", 0));
        assertTrue(P.clipSize > 10);
        screen.get().findViewById(R.id.maskCustom).performClick();
        // A custom mask without a picked picture is refused with a toast; the circle is chosen
        // again so the icons below use it.
        assertEquals("Pick a mask picture first", ShadowToast.getTextOfLatestToast());
        screen.get().findViewById(R.id.maskCircle).performClick();
        screen.pause().stop();

        Host.returnHomeAfterAppsChanged(home);
        // After the rebuild Alpha's icon is a 150-pixel bitmap; >>> 24 takes a pixel's alpha byte.
        ItemData alpha = P.iconCache.getAppsByLetter('A').get(0);
        assertTrue(alpha.icon instanceof BitmapDrawable);
        assertEquals(150, ((BitmapDrawable) alpha.icon).getBitmap().getWidth());
        // The circle mask leaves the corners clear.
        assertEquals(0, ((BitmapDrawable) alpha.icon).getBitmap().getPixel(1, 1) >>> 24);
    }

    @Test
    public void dayAndNightChoicesAreSavedUnderTheirKeys() {
        ThemeA screen = Robolectric.buildActivity(ThemeA.class).setup().get();
        ((Spinner) screen.findViewById(R.id.day_letter_color)).setSelection(2);
        ((Spinner) screen.findViewById(R.id.night_wallpaper)).setSelection(1);
        Host.topWindow();
        // Spinner positions are stored directly as ints under keys named after the spinners.
        assertEquals(2, P.appPrefs.getInt("day_letter_color", 0));
        assertEquals(1, P.appPrefs.getInt("night_wallpaper", 0));
        assertFalse("folder colours are a paid feature", screen.findViewById(R.id.day_folder).isEnabled());
    }

    @Test
    public void aPickedLettersBackgroundIsSavedAndShownOnHome() throws Exception {
        // letters_background is set to "1" before home starts; the picker then saves the day
        // picture in the wallpapers folder.
        Host.prefs().putString("letters_background", "1").commit();
        ActivityController<? extends Activity> home = Host.startHome();
        home.pause().stop();
        WallpaperPicker screen = Robolectric.buildActivity(WallpaperPicker.class).setup().get();
        // Tapping this view starts the picture request that pickPicture answers; the other view
        // then shows the picked image.
        screen.findViewById(R.id.dup_0x7f07007d).performClick();
        pickPicture(screen);
        assertNotNull(((ImageView) screen.findViewById(R.id.dup_0x7f07007f)).getDrawable());
        File saved = new File(filesDir(), "wallpapers/day_letters_bkg.png");
        Host.waitForPicture(saved);
        home.restart().resume();
        ImageView background = home.get().findViewById(R.id.letters_background);
        // The home background image appears later, so it is polled for.
        Host.waitFor(() -> background.getDrawable() != null);
    }

    @Test
    public void theNoteDialogSavesOnOkOnlyAndTheColourScreenOpens() {
        // noteText starts as "old" so the cancel case can show nothing was written.
        P.noteText = "old";
        EditDialog cancelled = Robolectric.buildActivity(EditDialog.class).setup().get();
        ((EditText) cancelled.findViewById(R.id.dup_0x7f07009d)).setText("new");
        // This button closes without saving; a fresh dialog still shows the old text.
        cancelled.findViewById(R.id.dup_0x7f070038).performClick();
        assertEquals("old", P.noteText);
        EditDialog saved = Robolectric.buildActivity(EditDialog.class).setup().get();
        assertEquals("old", ((EditText) saved.findViewById(R.id.dup_0x7f07009d)).getText().toString());
        ((EditText) saved.findViewById(R.id.dup_0x7f07009d)).setText("new");
        // The other button returns RESULT_OK and saves the text under note_text.
        saved.findViewById(R.id.dup_0x7f0700b2).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(saved).getResultCode());
        assertEquals("new", P.appPrefs.getString("note_text", null));

        // ColorPicker only has to open without finishing itself.
        assertFalse(Robolectric.buildActivity(ColorPicker.class).setup().get().isFinishing());
    }

    @Test
    public void anIconPackGivesTheAppsItNamesItsDrawableAndLeavesTheOthers() {
        Host.installApp("com.alpha", "Alpha");
        Host.installApp("com.beta", "Beta");
        android.content.ComponentName pack = Host.installApp("com.icons", "Round icons");
        android.content.pm.PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        // The THEME intent filter is what lists the app as an icon pack for the icon_pack choice.
        shadowOf(packages).addIntentFilterForActivity(pack, new android.content.IntentFilter("com.novalauncher.THEME"));
        android.graphics.drawable.ColorDrawable packIcon = new android.graphics.drawable.ColorDrawable(0xFFFF0000);
        android.content.res.Resources own = RuntimeEnvironment.getApplication().getResources();
        // The pack's resources: it has a drawable named after Alpha's activity and no other.
        org.robolectric.shadows.ShadowPackageManager.resources.put("com.icons", new android.content.res.Resources(
                own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String packageName) {
                // getIdentifier returns 0, Android's not-found id, for every name but the one for
                // Alpha, and getDrawable answers only the id handed out here.
                return "drawable".equals(type) && "com.icons".equals(packageName)
                        && "com_alpha_com_alpha_main".equals(name) ? 0x7f990001 : 0;
            }

            @Override
            public android.graphics.drawable.Drawable getDrawable(int id) {
                return id == 0x7f990001 ? packIcon : null;
            }
        });
        Host.prefs().putString("icon_pack", "com.icons").commit();
        Host.reloadPrefs();
        Host.startHome();
        // Alpha gets exactly the pack's drawable object; Beta, with no drawable in the pack, keeps
        // a non-null icon of its own.
        assertSame(packIcon, P.iconCache.getAppsByLetter('A').get(0).icon);
        org.junit.Assert.assertNotSame(packIcon, P.iconCache.getAppsByLetter('B').get(0).icon);
        assertNotNull(P.iconCache.getAppsByLetter('B').get(0).icon);
    }
}
