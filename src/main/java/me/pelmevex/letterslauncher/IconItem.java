/*
 * Plain holder that pairs a package name with a display title and icon.
 */
package me.pelmevex.letterslauncher;

import android.graphics.drawable.Drawable;

class IconItem {
    String packageName;
    String title;
    Drawable icon;
}
