/*
 * Builds a document-picker intent and starts it for a result: start wraps whatever pickIntent
 * returns in a chooser and launches it with the stored request code, so a subclass only has to
 * change the intent.
 */
package launcher.app.core.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Lets the user pick the file a backup is written to. The picked Uri comes back to the activity's
 * onActivityResult with the request code given here.
 */
public class BackupSaver {
    private final int requestCode;

    public BackupSaver(Context context, Activity activity, int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * Package-private so BackupRestorer can override it; the type and suggested file name only
     * prefill the create-document picker.
     */
    Intent pickIntent() {
        return new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("text/plain").putExtra(Intent.EXTRA_TITLE, "letters-backup.txt");
    }

    /**
     * title heads the picker. The system's document picker confirms with a button of its own, so
     * button has no place to go there.
     */
    public void start(Activity caller, String title, String button) {
        caller.startActivityForResult(Intent.createChooser(pickIntent(), title), requestCode);
    }
}
