/*
 * Shows an AlertDialog as soon as a subclass is constructed, and each button calls the matching
 * abstract callback the subclass implements. A button whose text is null is left out, so its
 * callback can never run. The constructor takes the texts in a different order than showDialog and
 * reorders them when passing them on. Title, icon and message are likewise shown only when not
 * null.
 */
package me.pelmevex.letterslauncher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

public abstract class OptionDialog {
    protected OptionDialog(Context c, Drawable icon, String negativeText, String title, String message, String neutralText, String positiveText) {
        showDialog(c, icon, title, message, positiveText, neutralText, negativeText);
    }

    private void showDialog(Context c, Drawable icon, String title, String message, String positiveText, String neutralText, String negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        if (title != null) builder.setTitle(title);
        if (icon != null) builder.setIcon(icon);
        if (message != null) builder.setMessage(message);
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onNeutral();
                }
            });
        }
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onPositive();
                }
            });
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onNegative();
                    // Positive and neutral buttons rely on AlertDialog closing itself after a
                    // click; the negative one also dismisses explicitly.
                    dialog.dismiss();
                }
            });
        }
        builder.create().show();
    }

    protected abstract void onPositive();
    protected abstract void onNegative();
    protected abstract void onNeutral();
}
