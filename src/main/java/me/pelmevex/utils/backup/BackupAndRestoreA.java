/*
 * Backs up named shared-preferences files to a document and restores them from one, the direction
 * being chosen by an int extra on the launching intent. onCreate hands off to BackupSaver or
 * BackupRestorer with request code 81 or 80, and onActivityResult takes the returned document Uri
 * and does the I/O on a new thread. A backup is a HashMap from file name to that file's getAll()
 * map, written with Java serialization and then Base64. A restore reverses both steps, admits only
 * the classes in BACKUP_CLASSES while deserializing, and writes each map back through
 * writePreferences. The outcome is shown as a toast on the UI thread.
 */
package me.pelmevex.utils.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import launcher.app.core.backup.BackupRestorer;
import launcher.app.core.backup.BackupSaver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BackupAndRestoreA extends Activity {
    // Classes that make up a backup: maps of shared preferences and their value types
    private static final Set<String> BACKUP_CLASSES = new HashSet<>(Arrays.asList(
            "java.util.HashMap",
            "java.util.LinkedHashMap",
            "java.util.HashSet",
            "java.util.LinkedHashSet",
            "java.lang.String",
            "java.lang.Number",
            "java.lang.Boolean",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.Float",
            "java.lang.Double"));
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 81 requests a backup, 80 a restore
        int requestCode = getIntent().getIntExtra("31415", 0);
        if (requestCode == 81) {
            // String array extra naming the preferences files; nothing is started when it is
            // missing or empty, and the same extra is read again when the result arrives.
            String[] shareNames = getIntent().getStringArrayExtra("31416");
            if (shareNames != null && (shareNames.length > 0)) {
                // The request code 81 passed here is the one onActivityResult checks to pick the
                // backup path.
                new BackupSaver(this, this, 81).start(BackupAndRestoreA.this, "Save to file", "Go");
            }
        } else if (requestCode == 80) {
            // Request code 80 selects the restore path in onActivityResult.
            new BackupRestorer(this, this, 80).start(BackupAndRestoreA.this, "Pick a backup file", "Go");
        } else {
            // Any other or missing code (getIntExtra defaults to 0) closes the activity at once.
            finish();
        }
    }

    /**
     * Only Boolean, String, Integer, Set, Long and Float values are written; nulls and other
     * types are dropped. Keys must be Strings, or the cast throws before apply() and nothing from
     * this file is saved. Existing entries not in the map are kept.
     */
    public final boolean writePreferences(Context ctx, HashMap<Object, Object> prefs, String sharedName) {
        // MODE_PRIVATE opens the app's own preferences file of that name; the editor batches every
        // put until apply().
        SharedPreferences.Editor edt = ctx.getSharedPreferences(sharedName, MODE_PRIVATE).edit();
        Object key, value;
        // Each key's value is looked up again; a key mapped to null is skipped, leaving any stored
        // value for it untouched.
        for (Object i : prefs.keySet()) {
            key = i;
            value = prefs.get(key);
            if (value != null) {
                if (value instanceof Boolean) {
                    edt.putBoolean((String) key, (Boolean) value);
                } else if (value instanceof String) {
                    edt.putString((String) key, (String) value);
                } else if (value instanceof Integer) {
                    edt.putInt((String) key, (Integer) value);
                } else if (value instanceof Set) {
                    // Any Set is stored as a string set, so its elements are taken to be Strings.
                    edt.putStringSet((String) key, (Set<String>) value);
                } else if (value instanceof Long) {
                    edt.putLong((String) key, (Long) value);
                } else if (value instanceof Float) {
                    edt.putFloat((String) key, (Float) value);
                }
            }
        }
        // apply() updates memory at once and writes to disk in the background, so true is returned
        // without any disk write result.
        edt.apply();
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or missing data skips both paths and the activity just finishes, with
        // no toast.
        if ((resultCode == Activity.RESULT_OK) && (data != null)) {
            final Uri uri = data.getData();
            if (uri != null) {
                // Content-resolver I/O and serialization run off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String resultMessage = null;
                        //BEGIN: Backup operation
                        if (requestCode == 81) {
                            boolean isAnyDataBackedUp = false;
                            // getIntent() still returns the launching intent, so the names given
                            // to onCreate are reused here.
                            String[] shareNames = getIntent().getStringArrayExtra("31416");
                            Context ctx = getApplicationContext();
                            HashMap<String, Map<String, ?>> backup = new HashMap<>();
                            for (String shareName : shareNames) {
                                Map<String, ?> all = ctx.getSharedPreferences(shareName, MODE_PRIVATE).getAll();
                                // Empty files are left out, so the backup holds only files with at
                                // least one entry.
                                if (all != null && (all.size() > 0)) {
                                    backup.put(shareName, all);
                                }
                            }
                            // If every file was empty nothing is written and the message is
                            // BackupFailed.
                            if (backup.size() > 0) {
                                ObjectOutputStream objOut = null;
                                ByteArrayOutputStream bos = null;
                                OutputStream out = null;
                                try {
                                    out = ctx.getContentResolver().openOutputStream(uri);
                                    bos = new ByteArrayOutputStream();
                                    // The whole map is serialized into memory first so it can be
                                    // Base64-encoded in one piece before it reaches the document.
                                    objOut = new ObjectOutputStream(bos);
                                    objOut.writeObject(backup);
                                    // Base64.DEFAULT breaks lines every 76 characters;
                                    // Base64.decode with the same flag on restore accepts them.
                                    out.write(Base64.encode(bos.toByteArray(), Base64.DEFAULT));
                                    // Set only after the write returned without throwing; any
                                    // exception above leaves it false, and a later close failure
                                    // does not change it.
                                    isAnyDataBackedUp = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Each stream is closed in its own try so one failing close does
                                // not stop the others.
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (objOut != null) {
                                    try {
                                        objOut.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (bos != null) {
                                    try {
                                        bos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Gives BackupSucceed or BackupFailed.
                            resultMessage = new StringBuilder("Backup").append(isAnyDataBackedUp ? "Succeed" : "Failed").toString();
                        }
                        //END-------------------------------------
                        //BEGIN: Restore operation
                        else if (requestCode == 80) {
                            boolean isAnyDataRestored = false;
                            Context ctx = getApplicationContext();
                            InputStream in = null;
                            ByteArrayInputStream bis = null;
                            ObjectInputStream objIn = null;
                            // Stays null unless every step below succeeds, which is what the
                            // restore check further down relies on.
                            HashMap<Object, Object> sharedData = null;
                            try {
                                in = ctx.getContentResolver().openInputStream(uri);
                                // Read to the end: available() may give less than the whole file.
                                ByteArrayOutputStream read = new ByteArrayOutputStream();
                                byte[] chunk = new byte[8192];
                                // Copies until read returns -1 (or 0), collecting the whole
                                // encoded file.
                                for (int n; (n = in.read(chunk)) > 0; ) read.write(chunk, 0, n);
                                byte[] encoded = read.toByteArray();
                                // Malformed Base64 throws IllegalArgumentException, caught below
                                // like any other failure.
                                bis = new ByteArrayInputStream(Base64.decode(encoded, Base64.DEFAULT));
                                objIn = new ObjectInputStream(bis) {
                                    @Override
                                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                                        // resolveClass is called for every class descriptor in the
                                        // stream, superclasses included, which is why
                                        // java.lang.Number is listed alongside the boxed number
                                        // types; any other name aborts reading with
                                        // InvalidClassException.
                                        if (!BACKUP_CLASSES.contains(desc.getName())) {
                                            throw new InvalidClassException(desc.getName(), "Unexpected class in backup file");
                                        }
                                        return super.resolveClass(desc);
                                    }
                                };
                                // LinkedHashMap extends HashMap, so either passes this cast; an
                                // allowed but different top-level type such as HashSet throws
                                // ClassCastException, caught below, and leaves sharedData null.
                                sharedData = (HashMap<Object, Object>) objIn.readObject();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (objIn != null) {
                                try {
                                    objIn.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (bis != null) {
                                try {
                                    bis.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Each key names a preferences file; null maps and non-String names
                            // are skipped, and a value that is not a Map throws inside the
                            // per-entry try, so the remaining files are still restored.
                            if (sharedData != null && (sharedData.size() > 0)) {
                                String sharedName;
                                for (Object i : sharedData.keySet()) {
                                    try {
                                        Map<Object, Object> map = (Map<Object, Object>) sharedData.get(i);
                                        if ((map != null) && (i instanceof String)) {
                                            sharedName = (String) i;
                                            // The map is copied into a HashMap to match
                                            // writePreferences' parameter; a ClassCastException on
                                            // a non-String key there is caught by the per-entry
                                            // try before the flag is set.
                                            writePreferences(ctx, new HashMap<Object, Object>(map), sharedName);
                                            isAnyDataRestored = true;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // A restore of at least one file gives RestoreSucceed followed by a
                            // line asking for an app restart; otherwise RestoreFailed.
                            resultMessage = new StringBuilder("Restore").append(isAnyDataRestored ? "Succeed" + "\n" + "Require restart app for effective." : "Failed").toString();
                        }
                        //END-------------------------------------
                        if (resultMessage != null) {
                            final String message = resultMessage;
                            // Toasts are posted to the UI thread because this code runs on the
                            // worker thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }).start();
            }
        }
        // Runs right after the worker thread starts, not after it ends; the worker itself uses
        // only the application context and runOnUiThread.
        finish();
    }
}
