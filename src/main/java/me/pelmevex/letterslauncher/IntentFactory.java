/*
 * Reads every contact from the contacts provider into AppEntry objects, reusing their app fields
 * for contact data, and builds the intent that opens one contact. The two methods meet through the
 * lookup key: the value loadEntries stores in packageName is what packageLaunchIntent expects.
 */
package me.pelmevex.letterslauncher;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

class IntentFactory {
    /**
     * One entry per contact: its name, its photo (null without one) and its lookup key, which is
     * kept in packageName. Returns null when the contacts cannot be read.
     */
    static List<AppEntry> loadEntries(Context context) {
        ContentResolver resolver = context.getContentResolver();
        List<AppEntry> entries = new ArrayList<>();
        // The projection order fixes the indexes read below (0 is _ID, 1 the display name, 2 the
        // lookup key), and try-with-resources closes the cursor on every path, the early returns
        // included.
        try (Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.LOOKUP_KEY}, null, null, null)) {
            if (cursor == null) {
                return null;
            }
            while (cursor.moveToNext()) {
                AppEntry entry = new AppEntry();
                entry.label = cursor.getString(1);
                entry.packageName = cursor.getString(2);
                // The lookup URI combines the row ID with the lookup key and is the contact URI
                // the photo stream is opened from.
                Uri contact = ContactsContract.Contacts.getLookupUri(cursor.getLong(0), entry.packageName);
                try (InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contact)) {
                    if (photo != null) {
                        entry.icon = Drawable.createFromStream(photo, entry.label);
                    }
                } catch (IOException e) {
                    // A photo that fails to read only costs that entry its icon; the entry is
                    // still added.
                    e.printStackTrace();
                }
                entries.add(entry);
            }
        } catch (SecurityException e) {
            // A query without READ_CONTACTS ends here, so a missing permission gives null while a
            // phone with no contacts gives an empty list.
            e.printStackTrace();
            return null;
        }
        return entries;
    }

    /**
     * Opens the contact with this lookup key. NEW_TASK is set because it is started from the
     * application context.
     */
    static Intent packageLaunchIntent(String lookupKey) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
