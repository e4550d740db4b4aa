/*
 * Robolectric tests that drive the launcher through the Host helpers: the contacts popup on
 * long-pressed letters, the purchase checks at start-up, backup and restore of the default
 * preferences through BackupAndRestoreA, and the crash handler. Each test sets preferences, starts
 * screens, answers system pickers or presses views, then checks saved values, started intents or
 * toasts, polling with Host.waitFor where a result arrives later.
 */
package me.pelmevex.letterslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import me.pelmevex.utils.backup.BackupAndRestoreA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsBillingBackupTest {

    /**
     * The phone's contacts, as the contacts provider answers for them.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Rows follow the projection the caller gives, so they must list ID, name and lookup
            // key in the order IntentFactory.loadEntries asks for them.
            if (!ContactsContract.Contacts.CONTENT_URI.equals(uri)) {
                return null;
            }
            MatrixCursor contacts = new MatrixCursor(projection);
            // Bob and Carol start with different letters, so the popup for B must show Bob alone.
            contacts.addRow(new Object[]{1L, "Bob", "bob-key"});
            contacts.addRow(new Object[]{2L, "Carol", "carol-key"});
            return contacts;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Looks a letter cell up by its text inside the home screen's letter_layout.
     */
    private static View letter(Activity home, String letter) {
        return Host.withText(home.findViewById(R.id.letter_layout), letter);
    }

    @Test
    public void aLongPressedLetterShowsItsContactsBehindThePaidCheck() throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        // Registering under ContactsContract.AUTHORITY routes the app's contact queries to the
        // Contacts class above; the permission grant keeps the query from failing for lack of
        // READ_CONTACTS.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(application).grantPermissions(Manifest.permission.READ_CONTACTS);
        // P must hold the option before home builds its letters, hence the commit and reload ahead
        // of startHome.
        Host.prefs().putBoolean("long_click_open_contacts", true).commit();
        Host.reloadPrefs();
        Activity home = Host.startHome().get();
        // Contacts load after home starts, so the test waits for the cache; 2 matches the two rows
        // the provider returns.
        Host.waitFor(() -> P.contactsCache.getEntries() != null);
        assertEquals(2, P.contactsCache.getEntries().size());

        // The window count before the press; the same count afterwards shows no popup opened while
        // no paid theme is set.
        int windows = android.view.WindowManagerGlobal.getInstance().getWindowViews().size();
        assertTrue(letter(home, "B").performLongClick());
        // The sleep and topWindow give a popup time to appear before windows are counted again.
        Thread.sleep(200);
        Host.topWindow();
        assertEquals("the contacts popup is a paid feature", windows,
                android.view.WindowManagerGlobal.getInstance().getWindowViews().size());

        // A themeName of "paid" passes the paid check, so the same long press now opens the popup.
        P.themeName = "paid";
        View popup = Host.awaitPopup(() -> letter(home, "B").performLongClick());
        View bob = Host.withText(popup, "Bob");
        assertNull(Host.withText(popup, "Carol"));
        // Without a photo the placeholder shows the name's last character.
        assertEquals("b", ((TextView) ((View) bob.getParent()).findViewById(R.id.contact_dial)).getText().toString());
        ((View) bob.getParent()).performClick();
        // The started intent must be ACTION_VIEW on the lookup URI for bob-key, the form
        // IntentFactory.packageLaunchIntent builds.
        Intent open = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, "bob-key"), open.getData());
        // Long-pressing the "*" cell lists Carol as well, unlike the B cell.
        assertNotNull(Host.withText(Host.awaitPopup(() -> letter(home, "*").performLongClick()), "Carol"));

        // With a new AppIndex in place of the loaded cache, the long press is expected to report
        // that contacts are still loading.
        P.contactsCache = new AppIndex(application);
        letter(home, "C").performLongClick();
        Host.waitFor(() -> "Contacts are still loading".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void purchasesAreRestoredAtStartAndTheChecksGrantNothing() throws InterruptedException {
        Activity home = Host.launchHome().get();
        // Owned items are set after launch; the sleep gives the billing service, bound at start as
        // the next line checks, time to answer before the checks run.
        Host.billing.setOwnedItems(Collections.singletonList("letters_pro"));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        Thread.sleep(1500);
        Host.topWindow();
        // Even with letters_pro owned, themeName stays null and PA and cp return false and 0 for
        // each input tried here.
        assertNull(P.themeName);
        assertFalse(P.PA(home, new String[]{"letters_pro"}, null));
        assertFalse(P.PA(home, new String[0], "cache"));
        assertEquals(0, P.cp(home, new PhoneIdentifier().getIdentifiers(home), 0));
        assertEquals(0, P.cp(home, new String[]{"", "", "", ""}, 1));
    }

    /**
     * Takes the picker request BackupAndRestoreA started and checks its request code equals the
     * mode value the screen was given.
     */
    private static ShadowActivity.IntentForResult request(BackupAndRestoreA screen, int code) {
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(code, pick.requestCode);
        return pick;
    }

    /**
     * Starts BackupAndRestoreA in the given mode for the default preferences file, answers its
     * picker with the Uri as the system would, and expects the screen to finish.
     */
    private static void answer(int code, Uri picked) {
        BackupAndRestoreA screen = Robolectric.buildActivity(BackupAndRestoreA.class, new Intent()
                .putExtra("31415", code).putExtra("31416", new String[]{
                        RuntimeEnvironment.getApplication().getPackageName() + "_preferences"})).setup().get();
        shadowOf(screen).receiveResult(request(screen, code).intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(screen.isFinishing());
    }

    private static void awaitToast(String text) {
        // Toasts are polled for, since the result toast need not be shown yet when answer returns.
        Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void settingsAreBackedUpToAFileAndRestoredFromIt() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // A string, a boolean and a float are saved so each type is checked to survive the round
        // trip with its type.
        Host.prefs().putString("letter_column", "5").putBoolean("dark_letters", true).putFloat("float_setting", 0.25f).commit();
        File file = new File(context.getCacheDir(), "backup.txt");
        answer(81, Uri.fromFile(file));
        awaitToast("BackupSucceed");
        // The file is Base64 text; decoding it and reading the bytes as ISO-8859-1 maps each byte
        // to one char, so a key name stored as plain bytes is found by contains.
        assertTrue(new String(Base64.decode(Files.readAllBytes(file.toPath()), Base64.DEFAULT), "ISO-8859-1").contains("letter_column"));

        // The values are changed before restoring, so the asserts below pass only if restore wrote
        // the backed-up ones back.
        Host.prefs().putString("letter_column", "7").putBoolean("dark_letters", false).putFloat("float_setting", 1f).commit();
        answer(80, Uri.fromFile(file));
        awaitToast("RestoreSucceed\nRequire restart app for effective.");
        assertEquals("5", P.defaultPrefs.getString("letter_column", null));
        assertTrue(P.defaultPrefs.getBoolean("dark_letters", false));
        assertEquals(0.25f, P.defaultPrefs.getFloat("float_setting", 1f), 0f);

        // A provider's stream may give less than the whole file as available at first.
        byte[] saved = Files.readAllBytes(file.toPath());
        // SequenceInputStream reports and reads only the first 10 bytes until that part is used
        // up, so this restore passes only if it keeps reading to the end of the stream.
        Uri shared = Uri.parse("content://documents/backup.txt");
        shadowOf(context.getContentResolver()).registerInputStream(shared, new SequenceInputStream(
                new ByteArrayInputStream(saved, 0, 10), new ByteArrayInputStream(saved, 10, saved.length - 10)));
        Host.prefs().putString("letter_column", "7").commit();
        // Reset so the wait below cannot match the earlier restore's identical toast.
        ShadowToast.reset();
        answer(80, shared);
        awaitToast("RestoreSucceed\nRequire restart app for effective.");
        assertEquals("5", P.defaultPrefs.getString("letter_column", null));
    }

    @Test
    public void aFileThatHoldsAnythingElseIsRefused() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Host.prefs().putString("letter_column", "7").commit();
        File text = new File(context.getCacheDir(), "notes.txt");
        // Plain text that is not a Base64 backup must fail and leave letter_column at "7".
        Files.write(text.toPath(), "just some notes".getBytes());
        answer(80, Uri.fromFile(text));
        awaitToast("RestoreFailed");

        // Same encoding as a backup, a serialized HashMap in Base64 keyed by the preferences file
        // name, but holding a Date as that file's value; restore must refuse it too.
        HashMap<String, Object> foreign = new HashMap<>();
        foreign.put(context.getPackageName() + "_preferences", new Date());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(foreign);
        }
        File other = new File(context.getCacheDir(), "other.txt");
        try (FileOutputStream out = new FileOutputStream(other)) {
            out.write(Base64.encode(bytes.toByteArray(), Base64.DEFAULT));
        }
        ShadowToast.reset();
        answer(80, Uri.fromFile(other));
        awaitToast("RestoreFailed");
        assertEquals("7", P.defaultPrefs.getString("letter_column", null));
    }

    @Test
    public void anUncaughtExceptionIsCopiedAndShownThenHandedOn() {
        Application application = RuntimeEnvironment.getApplication();
        // The app installs CrashHandler as the default handler; it is saved here and put back in
        // finally so later tests keep it.
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof CrashHandler);
        Throwable[] handedOn = {null};
        try {
            // This lambda is the default handler when the new CrashHandler installs, so handedOn
            // shows whether the exception is passed on to it.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
            CrashHandler handler = new CrashHandler(application);
            handler.install();
            RuntimeException boom = new RuntimeException("boom");
            handler.uncaughtException(Thread.currentThread(), boom);
            assertSame(boom, handedOn[0]);
            ClipboardManager clipboard = (ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE);
            Host.waitFor(() -> clipboard.getPrimaryClip() != null);
            // The copied report starts with an sdk_int line, then the exception message.
            assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("sdk_int:35\nboom\n"));
            awaitToast(application.getString(R.string.alert));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }
}
