/*
 * Reuses BackupSaver's start and request code and only overrides pickIntent, so the picker opens
 * an existing document instead of creating a new one.
 */
package launcher.app.core.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Lets the user pick a backup file to read; the picked Uri comes back as for BackupSaver.
 */
public class BackupRestorer extends BackupSaver {
    public BackupRestorer(Context context, Activity activity, int requestCode) {
        super(context, activity, requestCode);
    }

    @Override
    Intent pickIntent() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
    }
}
