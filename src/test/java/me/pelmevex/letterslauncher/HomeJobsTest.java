/*
 * Robolectric tests that drive the launcher's home activity as a user would: they install fake
 * apps, start home, open popups from letter cells, the dock or the back layout, tap rows, and then
 * check the intents the activity started and the prefs it saved. Most tests set prefs first, call
 * Host.reloadPrefs, and only then start home, so the new values are read when home builds its
 * views. Static fields on P such as iconCache, layoutEditing, themeName and lastTime are read and
 * sometimes set here. Anything a test changes beyond its own activity, such as themeName or the
 * default time zone, is put back in a finally block.
 */
package me.pelmevex.letterslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Robolectric runner gives every test a shadowed framework, so shadowOf can read the next
 * started activity, answer a result, and inject package and shortcut events.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    private static View letter(Activity home, String letter) {
        return Host.withText(home.findViewById(R.id.letter_layout), letter);
    }

    /**
     * A finger held still on the view: its touch down starts a new gesture.
     */
    static void pressLong(View view) {
        Host.touch(view, android.view.MotionEvent.ACTION_DOWN, 10, 10);
        view.performLongClick();
        // Cancel, not up, closes the gesture, so the press ends without a lift at the touch point
        // after the long click has run.
        Host.touch(view, android.view.MotionEvent.ACTION_CANCEL, 10, 10);
    }

    /**
     * The click goes to the label's parent, not the label itself, and every popup row and grid
     * cell in these tests is tapped this way.
     */
    private static void tapItem(View popup, String label) {
        ((View) Host.withText(popup, label).getParent()).performClick();
    }

    @Test
    public void letterPopupShowsItsAppsAndStartsThemIntoTheRecentBar() {
        ComponentName alpha = Host.installApp("com.alpha", "Alpha");
        Host.installApp("com.beta", "Beta");
        Host.installApp("com.wechat", "微信");
        Activity home = Host.startHome().get();

        // Host.awaitPopup runs the action and returns the popup's view, which lets later lookups
        // search only that window.
        View popup = Host.awaitPopup(() -> letter(home, "A").performClick());
        assertNotNull(Host.withText(popup, "Alpha"));
        assertNull(Host.withText(popup, "Beta"));
        tapItem(popup, "Alpha");
        assertEquals(alpha, shadowOf(home).getNextStartedActivity().getComponent());
        // After one app is started from a popup, the recent bar holds exactly that one app.
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.apps_grid)).getChildCount());

        // Chinese names go under the letter of their pinyin.
        assertNotNull(Host.withText(Host.awaitPopup(() -> letter(home, "W").performClick()), "微信"));
        // The "*" cell lists every app, whatever letter its name falls under.
        View all = Host.awaitPopup(() -> letter(home, "*").performClick());
        assertNotNull(Host.withText(all, "Beta"));
        assertNotNull(Host.withText(all, "微信"));
    }

    @Test
    public void letterWithoutAppsOpensNothing() throws InterruptedException {
        Host.installApp("com.alpha", "Alpha");
        Activity home = Host.startHome().get();
        // The window count is taken before the click, so any popup opened by Q, even a late one,
        // would raise it.
        int windows = WindowManagerGlobal.getInstance().getWindowViews().size();
        letter(home, "Q").performClick();
        // The pause gives a delayed popup time to appear before the count is checked again.
        Thread.sleep(300);
        Host.topWindow();
        assertEquals(windows, WindowManagerGlobal.getInstance().getWindowViews().size());
    }

    @Test
    public void dockIconStartsItsAppAndItsMenuChangesDockAndFavourites() {
        ComponentName alpha = Host.installApp("com.alpha", "Alpha");
        Activity home = Host.startHome().get();
        tapItem(Host.awaitPopup(() -> letter(home, "A").performClick()), "Alpha");
        // Drains the intent left by the popup tap, so the next read sees only what the dock icon
        // started.
        shadowOf(home).getNextStartedActivity();
        ViewGroup dock = home.findViewById(R.id.apps_grid);
        dock.getChildAt(0).performClick();
        assertEquals(alpha, shadowOf(home).getNextStartedActivity().getComponent());

        // Child 0 of the recent bar is Alpha, the only app started so far. Its long-press menu
        // offers to add it to the dock and to favourites.
        Host.withText(Host.awaitPopup(() -> dock.getChildAt(0).performLongClick()), "Add to dock").performClick();
        assertEquals("Alpha", P.iconCache.getDock().get(0).title);
        Host.withText(Host.awaitPopup(() -> dock.getChildAt(0).performLongClick()), "Add to favourites").performClick();
        assertEquals("Alpha", P.iconCache.getFavorites().get(0).title);
        // With the zoom animation the icon menu keeps the folder alpha, not the letters' alpha.
        Host.prefs().putString("folder_anim", "3").putString("folder_alpha", "0.5").commit();
        Host.reloadPrefs();
        View menu = Host.awaitPopup(() -> dock.getChildAt(0).performLongClick());
        // From the label, the loop climbs through parents while the alpha is still 1 and stops at
        // the first view that has its own alpha, or at the root. For example, label 1 and row 1
        // with a container at 0.5 stops at the container.
        View content = Host.withText(menu, "Remove from dock");
        while (content.getAlpha() == 1f && content.getParent() instanceof View) content = (View) content.getParent();
        assertEquals(0.5f, content.getAlpha(), 0.001f);
        // Alpha is already a favourite, so the add-to-favourites row is hidden instead of offered
        // again.
        assertEquals(View.GONE, Host.withText(menu, "Add to favourites").getVisibility());
        Host.withText(menu, "Remove from dock").performClick();
        assertTrue(P.iconCache.getDock().isEmpty());
    }

    @Test
    public void longPressOnEmptyHomeOffersWidgetSettingsWallpaperAndLayoutMode() {
        Activity home = Host.startHome().get();
        View back = home.findViewById(R.id.back_layout);
        // Home's own long press opens on back_layout, the area behind the letters, so the press is
        // sent there.
        View menu = Host.awaitPopup(() -> pressLong(back));
        assertNotNull(Host.withText(menu, "Add widget"));
        assertNotNull(Host.withText(menu, "Edit letter layout"));
        // No widget has been added, so the widget settings row stays hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.m_widget_settings).getVisibility());
        Host.withText(menu, "Wallpaper").performClick();
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(home).getNextStartedActivity().getAction());
        Host.withText(Host.awaitPopup(() -> pressLong(back)), "Settings").performClick();
        Host.topWindow();
        // The Settings row starts SA, and the check compares the class name only.
        assertEquals(SA.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void layoutModeMovesLettersAndKeepsThemThereAfterARestart() {
        Activity home = Host.startHome().get();
        View back = home.findViewById(R.id.back_layout);
        Host.withText(Host.awaitPopup(() -> pressLong(back)), "Edit letter layout").performClick();
        // Choosing the edit row switches P.layoutEditing on at once.
        assertTrue(P.layoutEditing);
        Host.topWindow();
        ViewGroup letters = home.findViewById(R.id.letter_layout);
        // In edit mode every letter cell must be fully on screen, none cut off by the edge.
        for (int i = 0; i < letters.getChildCount(); i++) {
            assertWhollyDrawn(letters.getChildAt(i));
        }
        int mLeft = letter(home, "M").getLeft();
        int mTop = letter(home, "M").getTop();
        drag(home, letter(home, "M"), -80, 0);
        int left = letter(home, "A").getLeft();
        // The drag below uses dy = 5 - top so A ends at y 5. For example, a top of 130 gives dy =
        // -125.
        int top = letter(home, "A").getTop();
        // Up to the top edge of the letters area.
        drag(home, letter(home, "A"), 30, 5 - top);
        assertEquals((mLeft - 80) + "," + mTop, letter(home, "M").getLeft() + "," + letter(home, "M").getTop());
        assertEquals((left + 30) + ",5", letter(home, "A").getLeft() + "," + letter(home, "A").getTop());
        // The saved left is left + 34, 4 more than the drag's 30, after these two r_right clicks.
        home.findViewById(R.id.r_right).performClick();
        home.findViewById(R.id.r_right).performClick();
        // Locking ends edit mode, hides the resize controls and writes the positions to prefs.
        Host.withText(Host.awaitPopup(() -> pressLong(back)), "Lock letter layout").performClick();
        assertFalse(P.layoutEditing);
        assertEquals(View.GONE, home.findViewById(R.id.resize_layout).getVisibility());
        // A's entry comes first in free_layout as "x,5,…", with the left and top of the letter in
        // that order.
        assertTrue(P.appPrefs.getString("free_layout", "").startsWith((left + 34) + ",5,"));
        assertTrue(P.defaultPrefs.getBoolean("free_style", false));
        Host.topWindow();
        assertEquals(mLeft - 80, letter(home, "M").getLeft());
        assertWhollyDrawn(letter(home, "A"));

        // A second home has to read the saved free layout, so A and M keep their moved places
        // after the restart.
        Activity again = Host.startHome().get();
        Host.topWindow();
        assertEquals(left + 34, letter(again, "A").getLeft());
        assertEquals((mLeft - 80) + "," + mTop, letter(again, "M").getLeft() + "," + letter(again, "M").getTop());
    }

    private static void assertWhollyDrawn(View cell) {
        android.graphics.Rect shown = new android.graphics.Rect();
        // getGlobalVisibleRect returns false when no part of the cell shows. The cast assumes
        // every cell is a TextView.
        assertTrue(((android.widget.TextView) cell).getText() + " is drawn", cell.getGlobalVisibleRect(shown));
        // A visible rect as large as the cell means nothing is clipped.
        assertEquals(cell.getWidth() + "x" + cell.getHeight(), shown.width() + "x" + shown.height());
    }

    /**
     * A finger on the letter, moved in steps as a person drags, through the whole window.
     */
    private static void drag(Activity home, View letter, int dx, int dy) {
        // Touches go to the decor view, so the window's whole dispatch chain runs, not just the
        // letter's own handler.
        View window = home.getWindow().getDecorView();
        int[] at = new int[2];
        letter.getLocationInWindow(at);
        // The finger starts at the letter's centre in window coordinates, which the decor view
        // also uses because it sits at the window origin.
        float x = at[0] + letter.getWidth() / 2f;
        float y = at[1] + letter.getHeight() / 2f;
        Host.touch(window, android.view.MotionEvent.ACTION_DOWN, x, y);
        // Step i moves i/8 of the way. With dx -80 the finger moves to x-10, x-20 and so on down
        // to x-80.
        for (int step = 1; step <= 8; step++) {
            Host.touch(window, android.view.MotionEvent.ACTION_MOVE, x + dx * step / 8f, y + dy * step / 8f);
        }
        Host.touch(window, android.view.MotionEvent.ACTION_UP, x + dx, y + dy);
        // Host.topWindow is called after the lift, as in the other tests, before positions are
        // read.
        Host.topWindow();
    }

    @Test
    public void favouritesPageStartsItsAppsAndOffersTheAppDetailsTile() {
        ComponentName alpha = Host.installApp("com.alpha", "Alpha");
        // A favourite is stored as the hashCode of package plus activity class, each entry ending
        // in "&".
        Host.prefs().putBoolean("favorite_page_switch", true)
                .putString("favorite_apps", ("com.alpha" + "com.alpha.Main").hashCode() + "&").commit();
        Host.reloadPrefs();
        Activity home = Host.startHome().get();
        // The favourites grid may be built after start, so the test waits until it holds the one
        // app.
        Host.waitFor(() -> home.findViewById(R.id.app_grid) != null
                && ((ViewGroup) home.findViewById(R.id.app_grid)).getChildCount() == 1);
        View grid = home.findViewById(R.id.app_grid);
        tapItem(grid, "Alpha");
        assertEquals(alpha, shadowOf(home).getNextStartedActivity().getComponent());
        // A long press on a favourite opens its shortcuts popup, and the App info row is tapped
        // there.
        View shortcuts = Host.awaitPopup(() -> ((View) Host.withText(grid, "Alpha").getParent()).performLongClick());
        ((View) Host.withText(shortcuts, "App info").getParent()).performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        // The details intent carries a package URI whose scheme-specific part is the package name.
        assertEquals("com.alpha", details.getData().getSchemeSpecificPart());
    }

    @Test
    public void gesturesRunTheirActionsAndAMovedFingerCancelsTheMenu() {
        ComponentName alpha = Host.installApp("com.alpha", "Alpha");
        ComponentName beta = Host.installApp("com.beta", "Beta");
        // Each gesture action names a package and an activity class in two keys: the plain key
        // holds the package, the "_c" key holds the class.
        Host.prefs().putBoolean("double_click_action", true).putString("double_click", "com.alpha")
                .putString("double_click_c", "com.alpha.Main").putBoolean("swipe_up_action", true)
                .putString("swipe_up", "com.beta").putString("swipe_up_c", "com.beta.Main").commit();
        Host.reloadPrefs();
        Activity home = Host.startHome().get();
        View back = home.findViewById(R.id.back_layout);
        // Two clicks in a row on the back layout count as a double click and start Alpha.
        back.performClick();
        back.performClick();
        assertEquals(alpha, shadowOf(home).getNextStartedActivity().getComponent());

        // From y 400 to y 50 is a swipe upward.
        Host.swipe(back, 100, 400, 100, 50);
        assertNull("swipe up is a paid feature", shadowOf(home).getNextStartedActivity());
        // With themeName set to "paid" the same swipe starts Beta. The finally block puts it back
        // to null so later tests are not changed.
        P.themeName = "paid";
        try {
            Host.swipe(back, 100, 400, 100, 50);
            assertEquals(beta, shadowOf(home).getNextStartedActivity().getComponent());
        } finally {
            P.themeName = null;
        }

        // A 200 px move after the down is enough to cancel the pending menu, so the long click
        // below reports it was not handled.
        Host.touch(back, android.view.MotionEvent.ACTION_DOWN, 100, 100);
        Host.touch(back, android.view.MotionEvent.ACTION_MOVE, 100, 300);
        assertFalse(back.performLongClick());
        Host.touch(back, android.view.MotionEvent.ACTION_UP, 100, 300);
    }

    @Test
    public void dayAndNightChoicesAreAppliedOncePerPhase() {
        // The day and night colour choices differ, so the letter state shows which phase was
        // applied.
        Host.prefs().putBoolean("auto_change_wallpaper", true).putInt("day_letter_color", 2)
                .putInt("night_letter_color", 1).commit();
        Host.reloadPrefs();
        // clockAt changes the JVM's default zone, so the old zone is kept here and restored in the
        // finally block.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        try {
            clockAt(12);
            org.robolectric.android.controller.ActivityController<? extends Activity> home = Host.startHome();
            Host.topWindow();
            assertTrue("noon takes the day choices", P.darkLetters);
            // The day choice gives the letters this text colour at noon.
            assertEquals(0xff333333, ((android.widget.TextView) letter(home.get(), "A")).getCurrentTextColor());
            clockAt(0);
            // The full lifecycle cycle runs home's resume path again under the new clock, which is
            // where the night choices are picked up.
            home.pause().stop().restart().start().resume();
            Host.topWindow();
            assertFalse("midnight takes the night choices", P.darkLetters);
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    /**
     * Sets the local time zone so that the clock shows this hour now.
     */
    private static void clockAt(int hour) {
        long day = 24 * 3600_000L;
        // The offset is the wanted hour minus the current UTC time of day, wrapped into [-12h,
        // 12h). For example, at 15:00 UTC with hour 12: 12h - 15h + 12h = 9h, floorMod keeps 9h,
        // minus 12h gives -3h, and a UTC-3 zone reads 12:00. The result stays within ±43,200,000
        // ms, so the int cast cannot overflow.
        long offset = Math.floorMod(hour * 3600_000L - System.currentTimeMillis() % day + day / 2, day) - day / 2;
        java.util.TimeZone.setDefault(new java.util.SimpleTimeZone((int) offset, "clock"));
    }

    @Test
    public void appsInstalledOrRemovedWhileRunningJoinOrLeaveThePopups() {
        // One package name is a prefix of the other, which checks that removing quillpen leaves
        // quill alone.
        Host.installApp("com.story.quill", "Quill");
        Host.installApp("com.story.quillpen", "Quillpen");
        Host.prefs().putString("favorite_apps", ("com.story.quill" + "com.story.quill.Main").hashCode() + "&"
                + ("com.story.quillpen" + "com.story.quillpen.Main").hashCode() + "&").commit();
        Host.reloadPrefs();
        Activity home = Host.startHome().get();
        Host.installApp("com.gamma", "Gamma");
        android.content.pm.LauncherApps launcherApps = LauncherAppsManager.getLauncherApps(home);
        // The package-added event has to come through LauncherApps, because home is already
        // running and only learns of Gamma this way.
        shadowOf(launcherApps).notifyPackageAdded("com.gamma");
        // The G bucket fills asynchronously, so the test waits on the icon cache before opening
        // the popup.
        Host.waitFor(() -> P.iconCache.getAppsByLetter('G').size() == 1);
        assertNotNull(Host.withText(Host.awaitPopup(() -> letter(home, "G").performClick()), "Gamma"));
        shadowOf(launcherApps).notifyPackageRemoved("com.gamma");
        Host.waitFor(() -> P.iconCache.getAppsByLetter('G').isEmpty());

        tapItem(Host.awaitPopup(() -> letter(home, "Q").performClick()), "Quill");
        // Quill is in the recents by now, and removing quillpen must not take it out of the
        // recents, the Q bucket or the favourites.
        shadowOf(launcherApps).notifyPackageRemoved("com.story.quillpen");
        Host.waitFor(() -> P.iconCache.getAppsByLetter('Q').size() == 1);
        assertEquals("Quill", P.iconCache.getRecents().get(0).title);
        View favourites = Host.awaitPopup(() -> letter(home, "\u2606").performClick());
        assertNotNull(Host.withText(favourites, "Quill"));
        assertNull(Host.withText(favourites, "Quillpen"));
    }

    @Test
    public void hiddenAppsAreLeftOutAndCagedAppsStartThroughTheCage() {
        Host.installApp("com.alpha", "Alpha");
        Host.installApp("com.beta", "Beta");
        Host.installApp("com.alp", "Alp");
        Host.installApp("com.bet", "Bet");
        ComponentName cage = new ComponentName("me.pelmevex.appcage", "me.pelmevex.appcage.List");
        org.robolectric.shadows.ShadowPackageManager packages = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
        // The cage activity must answer the allcagedapp action with the default category, or the
        // launcher would find nothing to ask.
        packages.addActivityIfNotPresent(cage);
        android.content.IntentFilter cagedApps = new android.content.IntentFilter("me.pelmevex.appcage.allcagedapp");
        cagedApps.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(cage, cagedApps);
        // Only com.beta is hidden. Entries end in "&" like the other list prefs.
        Host.prefs().putString("hide_apps", "com.beta&").commit();
        Host.reloadPrefs();

        Activity home = Host.launchHome().get();
        // At launch home asks the cage for its caged apps through startActivityForResult.
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("me.pelmevex.appcage.allcagedapp", request.intent.getAction());
        // The cage's reply lists components as "package/class", with "&&" closing the entry.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("components", "com.alpha/com.alpha.Main&&"));
        // Letters appear only after the result is handled, so the test waits for the letter cells.
        Host.waitFor(() -> home.findViewById(R.id.letter_layout) != null
                && ((ViewGroup) home.findViewById(R.id.letter_layout)).getChildCount() > 0);

        View all = Host.awaitPopup(() -> letter(home, "*").performClick());
        assertNull(Host.withText(all, "Beta"));
        assertNotNull("a package name inside a hidden one stays", Host.withText(all, "Bet"));
        assertNotNull("a package name inside a caged one stays", Host.withText(all, "Alp"));
        // Tapping a caged app sends the cage a release intent for its package instead of starting
        // the app directly.
        tapItem(all, "Alpha");
        Intent release = shadowOf(home).getNextStartedActivity();
        assertEquals("me.pelmevex.appcage.release", release.getAction());
        assertEquals("com.alpha", release.getStringExtra("PACKAGE_NAME"));
    }

    @Test
    public void sharedPicturesShowAsPinsThatOpenMoveAndLeave() throws Exception {
        // Pictures are read from the share folder under the app's external files dir, and each
        // pin's tag is the file name.
        java.io.File share = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null), "share");
        share.mkdirs();
        writePicture(new java.io.File(share, "123.jpg"));
        org.robolectric.android.controller.ActivityController<? extends Activity> controller = Host.startHome();
        Activity home = controller.get();
        ViewGroup pins = home.findViewById(R.id.pin_layout);
        Host.waitFor(() -> pins.getChildCount() == 1);
        View pin = pins.getChildAt(0);
        assertEquals("123.jpg", pin.getTag());

        Host.touch(pin, android.view.MotionEvent.ACTION_DOWN, 5, 5);
        // P.pinTouched is true only while the finger is down, and the up clears it.
        assertTrue("a touched pin turns the home gestures off", P.pinTouched);
        Host.touch(pin, android.view.MotionEvent.ACTION_UP, 5, 5);
        assertFalse(P.pinTouched);
        // A tap that ends without a long press opens PinA and passes the file name in an extra.
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(me.pelmevex.utils.PinA.class.getName(), open.getComponent().getClassName());
        assertEquals("123.jpg", open.getStringExtra("31415"));

        Host.touch(pin, android.view.MotionEvent.ACTION_DOWN, 5, 5);
        pin.performLongClick();
        // After the long press the pin follows the finger by (40, 60), and on the lift its left
        // and top are saved under the file name.
        Host.touch(pin, android.view.MotionEvent.ACTION_MOVE, 45, 65);
        Host.touch(pin, android.view.MotionEvent.ACTION_UP, 45, 65);
        assertEquals(pin.getLeft() + "," + pin.getTop(), P.appPrefs.getString("123.jpg", null));

        writePicture(new java.io.File(share, "456.jpg"));
        // With P.lastTime at 456, the pause and resume bring in the second picture. With -123, the
        // next resume leaves only 456.jpg.
        P.lastTime = 456;
        controller.pause().resume();
        Host.waitFor(() -> pins.getChildCount() == 2);
        P.lastTime = -123;
        controller.pause().resume();
        Host.waitFor(() -> pins.getChildCount() == 1 && "456.jpg".equals(pins.getChildAt(0).getTag()));
    }

    static void writePicture(java.io.File file) throws java.io.IOException {
        // A plain 300x200 solid colour picture, stored as a JPEG at quality 90. The method is
        // package-visible so other tests can write pictures too.
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            picture.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void aPinnedShortcutOfAFavouriteIsUnpinnedByTheButtonThatSaysSo() throws Exception {
        ComponentName alpha = Host.installApp("com.alpha", "Alpha");
        Host.prefs().putBoolean("favorite_page_switch", true)
                .putString("favorite_apps", ("com.alpha" + "com.alpha.Main").hashCode() + "&").commit();
        Host.reloadPrefs();
        Activity home = Host.startHome().get();
        android.content.pm.LauncherApps launcherApps = LauncherAppsManager.getLauncherApps(home);
        // Without the shortcut host permission the launcher cannot query shortcuts, so none would
        // be listed.
        shadowOf(launcherApps).setHasShortcutHostPermission(true);
        // Building the shortcut in com.alpha's package context makes it belong to Alpha, and
        // setActivity ties it to Alpha's activity.
        android.content.pm.ShortcutInfo compose = new android.content.pm.ShortcutInfo.Builder(
                home.createPackageContext("com.alpha", 0), "compose").setShortLabel("Compose")
                .setActivity(alpha).setIntent(new Intent(Intent.ACTION_SEND)).build();
        compose.addFlags(android.content.pm.ShortcutInfo.FLAG_PINNED);
        shadowOf(launcherApps).addDynamicShortcut(compose);
        Host.waitFor(() -> home.findViewById(R.id.app_grid) != null
                && ((ViewGroup) home.findViewById(R.id.app_grid)).getChildCount() == 1);
        // A long press on the Compose row, not a tap, brings up the confirm dialog.
        View shortcuts = Host.awaitPopup(() -> ((View) Host.withText(home.findViewById(R.id.app_grid), "Alpha")
                .getParent()).performLongClick());
        ((View) Host.withText(shortcuts, "Compose").getParent()).performLongClick();
        android.app.AlertDialog confirm = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Remove", confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The positive button unpins the shortcut. Its row leaves the open popup while App info
        // stays.
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.topWindow();
        assertNull(Host.withText(shortcuts, "Compose"));
        assertNotNull(Host.withText(shortcuts, "App info"));
    }

    @Test
    public void theBackdropBlurSpreadsEachPixelOverItsRadiusInPlace() {
        // A 9x9 black picture with one white pixel in the centre makes it easy to see how far the
        // blur spreads.
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(9, 9, android.graphics.Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF000000);
        picture.setPixel(4, 4, 0xFFFFFFFF);
        // At radius 1, done in place, the centre still reads white.
        assertEquals(0xFFFFFFFF, new B().blur(picture, 1, true).getPixel(4, 4));
        // When changeIn is false a new bitmap is returned and the source pixels are left as they
        // were.
        android.graphics.Bitmap copy = new B().blur(picture, 2, false);
        assertEquals("without changeIn the picture stays", 0xFFFFFFFF, picture.getPixel(4, 4));
        // When changeIn is true the same bitmap object comes back.
        assertTrue(new B().blur(picture, 2, true) == picture);
        // At radius 2 the centre's low byte falls strictly between black and white.
        int centre = picture.getPixel(4, 4) & 0xFF;
        assertTrue(centre > 0 && centre < 0xFF);
        // (6,6), two pixels away, gets some light, while the corner four away stays black.
        assertTrue((picture.getPixel(6, 6) & 0xFF) > 0);
        assertEquals(0xFF000000, picture.getPixel(0, 0));
        // The copy and the in-place result agree at (5,3), so both paths blur the same way.
        assertEquals(picture.getPixel(5, 3), copy.getPixel(5, 3));
    }

    @Test
    public void theQuestionMarkShowsTheAppsUnderLettersLeftOutOfTheGrid() {
        Host.installApp("com.alpha", "Alpha");
        Host.installApp("com.delta", "Delta");
        Host.installApp("com.hash", "1Password");
        // With custom letters "AB?" the grid has just three cells. Names under other letters, or
        // starting with a digit, go under "?".
        Host.prefs().putString("custom_letters", "AB?").commit();
        Host.reloadPrefs();
        Activity home = Host.startHome().get();
        assertEquals(3, ((ViewGroup) home.findViewById(R.id.letter_layout)).getChildCount());
        View others = Host.awaitPopup(() -> letter(home, "?").performClick());
        assertNotNull(Host.withText(others, "Delta"));
        assertNotNull(Host.withText(others, "1Password"));
        assertNull(Host.withText(others, "Alpha"));
    }

    @Test
    public void theRecentBarKeepsAtMostRecentSizeApps() {
        Host.installApp("com.alpha", "Alpha");
        Host.installApp("com.beta", "Beta");
        // recent_size is a string pref. At "1" a second started app pushes the first out of the
        // bar.
        Host.prefs().putString("recent_size", "1").commit();
        Host.reloadPrefs();
        Activity home = Host.startHome().get();
        tapItem(Host.awaitPopup(() -> letter(home, "A").performClick()), "Alpha");
        tapItem(Host.awaitPopup(() -> letter(home, "B").performClick()), "Beta");
        ViewGroup dock = home.findViewById(R.id.apps_grid);
        assertEquals(1, dock.getChildCount());
        assertEquals("Beta", P.iconCache.getRecents().get(0).title);
    }

    @Test
    public void favouritesAreReorderedByDraggingInLayoutModeAndSavedOnLeavingIt() {
        Host.installApp("com.alpha", "Alpha");
        Host.installApp("com.beta", "Beta");
        String alpha = ("com.alpha" + "com.alpha.Main").hashCode() + "&";
        String beta = ("com.beta" + "com.beta.Main").hashCode() + "&";
        Host.prefs().putBoolean("favorite_page_switch", true).putString("favorite_apps", alpha + beta).commit();
        Host.reloadPrefs();
        Activity home = Host.startHome().get();
        ((androidx.viewpager.widget.ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1, false);
        ViewGroup grid = home.findViewById(R.id.app_grid);
        Host.waitFor(() -> grid.getChildCount() == 2);
        View back = home.findViewById(R.id.back_layout);
        Host.withText(Host.awaitPopup(() -> pressLong(back)), "Reorder favourites").performClick();
        assertTrue(P.layoutEditing);

        View first = grid.getChildAt(0);
        float startX = first.getLeft() + first.getWidth() / 2f;
        // The finger travels 1.3 times the gap between the first two cells, past the second cell.
        // For example, a 200 px gap gives 260 px.
        float distance = (grid.getChildAt(1).getLeft() - first.getLeft()) * 1.3f;
        float y = first.getTop() + first.getHeight() / 2f;
        Host.touch(grid, android.view.MotionEvent.ACTION_DOWN, startX, y);
        // Holding still for 800 ms lets a long press register before the finger moves.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
        for (int step = 1; step <= 10; step++) {
            Host.touch(grid, android.view.MotionEvent.ACTION_MOVE, startX + distance * step / 10f, y);
            // Idling 50 ms after each move lets the grid react step by step, as it would to a real
            // finger.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        Host.touch(grid, android.view.MotionEvent.ACTION_UP, startX + distance, y);
        // The new order is in the icon cache at once, while the pref only changes on lock, as the
        // wait below checks.
        assertEquals("Beta", P.iconCache.getFavorites().get(0).title);

        Host.withText(Host.awaitPopup(() -> pressLong(back)), "Lock favourites").performClick();
        assertFalse(P.layoutEditing);
        Host.waitFor(() -> (beta + alpha).equals(P.appPrefs.getString("favorite_apps", null)));
    }
}
