package me.pelmevex.utils;

import android.app.Activity;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import me.pelmevex.letterslauncher.LauncherAppsManager;
import me.pelmevex.letterslauncher.R;

/**
 * Activity for confirming pinned shortcut requests (Android O+).
 */
public class ShortcutConfirmA extends Activity {

    /**
     * {@inheritDoc}
     * Accepts the pending shortcut request and finishes activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pin requests exist only from API 26. Below that, the activity just finishes.
        if (Build.VERSION.SDK_INT >= 26) {// Android 8.0（API level 26）
            // Handle OREO request
            final LauncherApps launcherApps = LauncherAppsManager.getLauncherApps(getApplicationContext());
            // The result is null when the intent carries no pin request.
            final LauncherApps.PinItemRequest request = launcherApps.getPinItemRequest(getIntent());
            // Check if this is a valid request
            if (request == null) {// This is an invalid request
                finish(); // Finish the Activity without an error message
                return;
            }
            // Retrieve the ShortcutInfo from the request
            final ShortcutInfo shortcut = request.getShortcutInfo();
            // Check if the ShortcutInfo is valid
            if (shortcut != null) {
                // Accept the pin request
                request.accept();
                // The short label is appended directly after the message string.
                Toast.makeText(getApplicationContext(), getString(R.string.dup_0x7f0a000a) + shortcut.getShortLabel(), Toast.LENGTH_SHORT).show();
            }
        }
        finish();
    }
}
