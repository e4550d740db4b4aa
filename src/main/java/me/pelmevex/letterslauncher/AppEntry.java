/*
 * Holds one app's display label, package name and icon for the letter index.
 */
package me.pelmevex.letterslauncher;

import android.graphics.drawable.Drawable;

public class AppEntry {
    String label, packageName;
    Drawable icon;
}
