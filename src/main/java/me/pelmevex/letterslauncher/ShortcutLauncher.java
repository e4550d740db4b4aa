/*
 * Starts the item stored under a preference key. The stored value is either a Base64 shortcut
 * bundle, used when key+"_s" is true and decoded by ShortcutCodec, or a package name paired with
 * an activity class stored under key+"_c".
 */
package me.pelmevex.letterslauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

class ShortcutLauncher {
    void launchShortcut(Context context, String key, Bundle bundle) {
        String encodedInfo = P.appPrefs.getString(key, null);
        // Nothing is stored under this key, so there is nothing to launch.
        if (encodedInfo == null)
            return;

        Intent intent = null;
        if (P.appPrefs.getBoolean(key + "_s", false)) {
            Bundle info = new ShortcutCodec().decodeBundle(encodedInfo);
            intent = (Intent)info.get(Intent.EXTRA_SHORTCUT_INTENT);
        } else {
            String className = P.appPrefs.getString(key + "_c", null);
            // Without a stored class name no intent is built, and the method does nothing.
            if (className != null) {
                ComponentName cn = new ComponentName(encodedInfo, className);
                intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(cn);
            }
        }
        if (intent != null) {
            // NEW_TASK lets a non-Activity context start the activity; launch failures are only
            // logged.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent, bundle);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
