/*
 * Puts a text on the system clipboard as a plain-text clip labelled "crash"; CrashHandler uses it
 * for crash reports.
 */
package me.pelmevex.letterslauncher;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

class ClipboardHelper {
    void copyToClipboard(Context cx, String text) {
        ClipboardManager cb = (ClipboardManager)
                cx.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("crash", text);
        if (cb != null) cb.setPrimaryClip(clip);
    }
}
