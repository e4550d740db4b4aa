/*
 * Covers the picker's pages and results, saved shortcuts, pin-shortcut confirmation, sharing into
 * the launcher and the pinned-picture viewer. Apps are installed through Host before the screen
 * that lists them starts, results are fed back with receiveResult, and work done on other threads
 * or after delays is awaited with Host.waitFor. Tests share state through P's static fields,
 * P.appPrefs and files under the external files directory, which each test sets up for itself.
 */
package me.pelmevex.letterslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPinItemRequest;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.io.File;

import me.pelmevex.utils.PinA;
import me.pelmevex.utils.ShareGetA;
import me.pelmevex.utils.ShortcutConfirmA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PickerShareAndPinTest {

    /**
     * The mode travels as the from_flag extra; the wait covers a pager adapter that may be set
     * only after setup returns.
     */
    private static AA startPicker(int mode) {
        AA picker = Robolectric.buildActivity(AA.class, new Intent().putExtra("from_flag", mode)).setup().get();
        Host.waitFor(() -> ((androidx.viewpager.widget.ViewPager) picker.findViewById(R.id.dup_0x7f070027)).getAdapter() != null);
        return picker;
    }

    private static View page(AA picker, int index) {
        androidx.viewpager.widget.ViewPager pager = picker.findViewById(R.id.dup_0x7f070027);
        // No smooth scroll, and topWindow idles the looper so the pager lays the new current page
        // out before its children are searched.
        pager.setCurrentItem(index, false);
        Host.topWindow();
        // The pager lays page i out at i page widths.
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Child order need not follow page order, so the page is found by position: in a 720
            // px wide pager, page 2 sits at left 1440.
            if (pager.getChildAt(i).getLeft() == index * pager.getWidth()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("page " + index);
    }

    /**
     * Packs a name, a target intent and a blank 20 by 20 icon as the legacy shortcut extras that a
     * CREATE_SHORTCUT activity returns.
     */
    private static Bundle shortcutExtras(String name, Intent target) {
        Bundle extras = new Bundle();
        extras.putParcelable(Intent.EXTRA_SHORTCUT_INTENT, target);
        extras.putString(Intent.EXTRA_SHORTCUT_NAME, name);
        extras.putParcelable(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        return extras;
    }

    @Test
    public void appPickerListsAppsSystemAppsAndShortcutCreatorsAndReturnsThePick() {
        // Three kinds of entries, which the test expects on pages 0, 1 and 2: a plain launcher
        // app, a launcher app flagged as system, and an activity answering CREATE_SHORTCUT.
        ComponentName alpha = Host.installApp("com.alpha", "Alpha");
        Host.installApp("com.settings", "Device settings", ApplicationInfo.FLAG_SYSTEM, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        ComponentName dial = Host.installApp("com.dial", "Direct dial", 0, Intent.ACTION_CREATE_SHORTCUT, Intent.CATEGORY_DEFAULT);
        AA picker = startPicker(AA.MODE_ALL);
        assertEquals(3, ((androidx.viewpager.widget.ViewPager) picker.findViewById(R.id.dup_0x7f070027)).getAdapter().getCount());
        assertNotNull(Host.withText(page(picker, 1), "Device settings"));
        // Page 1 holds the system app but not the plain one, so apps are split by FLAG_SYSTEM.
        assertNull(Host.withText(page(picker, 1), "Alpha"));
        // The click goes to the text's parent, the row; for a shortcut creator the picker starts
        // it for a result instead of returning at once.
        View shortcuts = page(picker, 2);
        ((View) Host.withText(shortcuts, "Direct dial").getParent()).performClick();
        ShadowActivity.IntentForResult create = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, create.intent.getAction());
        assertEquals(dial, create.intent.getComponent());
        // Feeding the creator's result back makes the picker set its own result: is_shortcut true
        // and the creator's extras under shortcut_extras.
        shadowOf(picker).receiveResult(create.intent, Activity.RESULT_OK,
                new Intent().putExtras(shortcutExtras("Call Beta", new Intent(Intent.ACTION_DIAL))));
        assertTrue(shadowOf(picker).getResultIntent().getBooleanExtra("is_shortcut", false));
        assertEquals("Call Beta", shadowOf(picker).getResultIntent().getBundleExtra("shortcut_extras")
                .getString(Intent.EXTRA_SHORTCUT_NAME));

        // A fresh picker for the app case, whose result carries the package and class name of the
        // launcher activity, here com.alpha and com.alpha.Main.
        AA again = startPicker(AA.MODE_ALL);
        ((View) Host.withText(page(again, 0), "Alpha").getParent()).performClick();
        assertEquals("com.alpha", shadowOf(again).getResultIntent().getStringExtra("package"));
        assertEquals(alpha.getClassName(), shadowOf(again).getResultIntent().getStringExtra("class_name"));
    }

    @Test
    public void hiddenAppsAreCheckedInThePickerAndLeaveThePopupsOnReturningHome() {
        Host.installApp("com.alpha", "Alpha");
        ActivityController<? extends Activity> home = Host.startHome();
        // Before hiding, the app is listed under its first letter.
        assertFalse(P.iconCache.getAppsByLetter('A').isEmpty());
        // Home is stopped while the picker is in front, as on a device.
        home.pause().stop();
        AA picker = startPicker(AA.MODE_APPS);
        CheckBox check = ((ViewGroup) Host.withText(page(picker, 0), "Alpha").getParent()).findViewById(R.id.list_check);
        check.performClick();
        // Hidden packages are kept in one string with each name followed by &, so one hidden app
        // gives com.alpha&.
        assertEquals("com.alpha&", P.appPrefs.getString("hide_apps", null));
        picker.finish();
        // The letters are rebuilt on return, and the hidden app is then gone from A.
        Host.returnHomeAfterAppsChanged(home);
        assertTrue(P.iconCache.getAppsByLetter('A').isEmpty());
    }

    @Test
    public void savedShortcutsAreListedShownInPopupsAndDeleted() {
        ActivityController<? extends Activity> home = Host.startHome();
        home.pause().stop();
        ActivityController<ShortcutListA> list = Robolectric.buildActivity(ShortcutListA.class).setup();
        // The add button starts the picker for a result in MODE_SHORTCUTS, as the from_flag extra
        // shows.
        list.get().findViewById(R.id.add_shortcut).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(list.get()).getNextStartedActivityForResult();
        assertEquals(AA.MODE_SHORTCUTS, pick.intent.getIntExtra("from_flag", -1));
        Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123"));
        shadowOf(list.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("is_shortcut", true)
                .putExtra("shortcut_extras", shortcutExtras("Call Beta", call)));
        // Only one shortcut is saved at this point, so stripping the & separators leaves its id,
        // e.g. x& gives x; that id names both the stored entry and the icon file.
        String id = P.appPrefs.getString("shortcut_ids", "").replace("&", "");
        File icon = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "icons/" + id + ".png");
        assertTrue(icon.exists());
        // A second list instance checks that the saved shortcut is read back into a fresh screen.
        ShortcutListA shown = Robolectric.buildActivity(ShortcutListA.class).setup().get();
        Host.topWindow();
        View row = Host.withText(shown.findViewById(R.id.shortcutList), "Call Beta");
        assertNotNull(row);

        Host.returnHomeAfterAppsChanged(home);
        // The popup opened by tapping the letter C lists Call Beta, which starts with C.
        View popup = Host.awaitPopup(() -> Host.withText(home.get().findViewById(R.id.letter_layout), "C").performClick());
        ((View) Host.withText(popup, "Call Beta").getParent()).performClick();
        // Tapping the shortcut starts its stored intent, matched by its tel: data.
        assertEquals(call.getData(), shadowOf(home.get()).getNextStartedActivity().getData());

        ((View) row.getParent()).performClick();
        // Tapping the list row opens a confirmation whose positive button reads Delete; confirming
        // leaves shortcut_ids empty, drops the id's entry and deletes its icon file.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the work behind the confirmation has run before the asserts.
        Host.topWindow();
        assertEquals("", P.appPrefs.getString("shortcut_ids", null));
        assertFalse(P.appPrefs.contains(id));
        assertFalse(icon.exists());

        // A shortcut that names an icon its app does not hold gets the app's icon.
        Host.installApp("com.beta", "Beta");
        Bundle named = shortcutExtras("Beta inbox", call);
        named.remove(Intent.EXTRA_SHORTCUT_ICON);
        // The icon resource points into com.beta, which holds no such drawable; the shortcut is
        // still saved with an icon file.
        Intent.ShortcutIconResource missing = new Intent.ShortcutIconResource();
        missing.packageName = "com.beta";
        missing.resourceName = "com.beta:drawable/inbox";
        named.putParcelable(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, missing);
        ShortcutListA another = Robolectric.buildActivity(ShortcutListA.class).setup().get();
        another.findViewById(R.id.add_shortcut).performClick();
        shadowOf(another).receiveResult(shadowOf(another).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("is_shortcut", true).putExtra("shortcut_extras", named));
        // The first shortcut was deleted above, so shortcut_ids again holds just this one id.
        String second = P.appPrefs.getString("shortcut_ids", "").replace("&", "");
        assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "icons/" + second + ".png").exists());
    }

    @Test
    public void aPinShortcutRequestIsAcceptedAndWithoutOneTheScreenJustCloses() {
        // Started without a pin request, the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(ShortcutConfirmA.class).setup().get().isFinishing());

        ShortcutInfo shortcut = new ShortcutInfo.Builder(RuntimeEnvironment.getApplication(), "call")
                .setShortLabel("Call Beta").setIntent(new Intent(Intent.ACTION_DIAL)).build();
        boolean[] accepted = {false};
        // A binder stub answering as a valid request whose accept call is recorded in accepted;
        // the widget info and extras it returns are null.
        IPinItemRequest inner = new IPinItemRequest.Stub() {
            public boolean isValid() {
                return true;
            }

            public boolean accept(Bundle options) {
                accepted[0] = true;
                return true;
            }

            public ShortcutInfo getShortcutInfo() {
                return shortcut;
            }

            public android.appwidget.AppWidgetProviderInfo getAppWidgetProviderInfo() {
                return null;
            }

            public Bundle getExtras() {
                return null;
            }
        };
        // The request wraps the stub as a shortcut request and rides in the intent under
        // EXTRA_PIN_ITEM_REQUEST.
        Intent request = new Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT).putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST,
                new LauncherApps.PinItemRequest(inner, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT));
        // One setup is enough: the screen accepts, toasts the short label and finishes.
        assertTrue(Robolectric.buildActivity(ShortcutConfirmA.class, request).setup().get().isFinishing());
        assertTrue(accepted[0]);
        assertEquals("Shortcut added: Call Beta", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedTextGoesOnTopOfTheNoteAndSharedPicturesBecomePins() throws Exception {
        ActivityController<? extends Activity> home = Host.startHome();
        // Cleared so that the first shared text becomes the whole note.
        P.noteText = null;
        Robolectric.buildActivity(ShareGetA.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "old note")).setup();
        assertEquals("old note", P.noteText);
        Robolectric.buildActivity(ShareGetA.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "shared line")).setup();
        // A later share goes on top, separated by one blank line, and is also written to
        // note_text.
        assertEquals("shared line\n\nold note", P.appPrefs.getString("note_text", null));
        // An empty text and a type that is neither text nor image leave the note unchanged.
        Robolectric.buildActivity(ShareGetA.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "")).setup();
        Robolectric.buildActivity(ShareGetA.class, new Intent(Intent.ACTION_SEND).setType("audio/mp3")).setup();
        assertEquals("shared line\n\nold note", P.noteText);

        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        HomeJobsTest.writePicture(picture);
        // Home is paused while the share screen is in front and resumed after, as when switching
        // apps.
        home.pause();
        Robolectric.buildActivity(ShareGetA.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture))).setup();
        // The share records P.lastTime and the picture appears as share/<that value>.jpg
        // asynchronously, hence the wait for the file.
        long name = P.lastTime;
        assertTrue(name > 0);
        File pin = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "share/" + name + ".jpg");
        Host.waitFor(pin::exists);
        home.resume();
        ViewGroup pins = home.get().findViewById(R.id.pin_layout);
        // After resume the pin row fills, possibly later, with one child tagged by the file name.
        Host.waitFor(() -> pins.getChildCount() == 1);
        assertEquals(name + ".jpg", pins.getChildAt(0).getTag());
    }

    /**
     * One finger or two at the given x, y pairs, as the touch screen reports them.
     */
    private static void fingers(View view, int action, float... xy) {
        // One pointer per x, y pair with ids 0, 1 and so on; an odd trailing value is dropped by
        // the integer division, e.g. five values give two pointers.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long now = android.os.SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aPinnedPictureOpensASwipeDownClosesItAndASwipeUpDeletesIt() throws Exception {
        File share = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "share");
        share.mkdirs();
        File picture = new File(share, "777.jpg");
        HomeJobsTest.writePicture(picture);
        // An entry keyed by the file name; the delete below is expected to remove it.
        P.appPrefs.edit().putString("777.jpg", "10,10").commit();

        PinA closed = Robolectric.buildActivity(PinA.class, new Intent().putExtra("31415", "777.jpg")).setup().get();
        View image = closed.findViewById(android.R.id.content);
        // The image arrives asynchronously, so sizes are read only once a drawable is set.
        Host.waitFor(() -> ((android.widget.ImageView) ((ViewGroup) image).getChildAt(0)).getDrawable() != null);
        View view = ((ViewGroup) image).getChildAt(0);
        // Zoomed by a pinch and dragged, a second finger pinches on from where the drag left it.
        int width = view.getWidth();
        // The fingers spread from 100 px apart on each axis to 180 px, a 1.8 times pinch, so the
        // view must end wider.
        fingers(view, MotionEvent.ACTION_DOWN, 100, 100);
        fingers(view, MotionEvent.ACTION_POINTER_2_DOWN, 100, 100, 200, 200);
        fingers(view, MotionEvent.ACTION_MOVE, 60, 60, 240, 240);
        fingers(view, MotionEvent.ACTION_POINTER_2_UP, 60, 60, 240, 240);
        fingers(view, MotionEvent.ACTION_UP, 60, 60);
        assertTrue(view.getWidth() > width);
        // One finger drags 10 px; a second finger landing and a move that changes nothing must
        // leave left where the drag put it, without a jump.
        fingers(view, MotionEvent.ACTION_DOWN, 150, 150);
        fingers(view, MotionEvent.ACTION_MOVE, 160, 160);
        int left = view.getLeft();
        fingers(view, MotionEvent.ACTION_POINTER_2_DOWN, 160, 160, 260, 260);
        fingers(view, MotionEvent.ACTION_MOVE, 160, 160, 260, 260);
        assertEquals(left, view.getLeft());
        fingers(view, MotionEvent.ACTION_POINTER_2_UP, 160, 160, 260, 260);
        fingers(view, MotionEvent.ACTION_UP, 160, 160);
        // A tap springs it back to its first size, also when a second tap comes during that.
        for (int tap = 0; tap < 2; tap++) {
            fingers(view, MotionEvent.ACTION_DOWN, 150, 150);
            fingers(view, MotionEvent.ACTION_UP, 150, 150);
        }
        // The 400 ms idle after two quick taps lets the spring-back finish, and the width must be
        // the first one again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        assertEquals(width, view.getWidth());
        // A 400 px swipe down closes the viewer and keeps the file.
        Host.swipe(view, 100, 100, 100, 500);
        assertTrue(closed.isFinishing());
        assertTrue(picture.exists());

        PinA deleted = Robolectric.buildActivity(PinA.class, new Intent().putExtra("31415", "777.jpg")).setup().get();
        View content = deleted.findViewById(android.R.id.content);
        Host.waitFor(() -> ((android.widget.ImageView) ((ViewGroup) content).getChildAt(0)).getDrawable() != null);
        // A 400 px swipe up closes it and deletes the file; P.lastTime becomes the negated numeric
        // name, 777 to -777, and the stored entry goes later, hence the wait.
        Host.swipe(((ViewGroup) content).getChildAt(0), 100, 500, 100, 100);
        assertTrue(deleted.isFinishing());
        assertFalse(picture.exists());
        assertEquals(-777, P.lastTime);
        Host.waitFor(() -> !P.appPrefs.contains("777.jpg"));
    }
}
