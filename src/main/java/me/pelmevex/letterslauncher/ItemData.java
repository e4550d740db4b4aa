/*
 * Describes one launcher item whose identity is a key derived from its package and class name, or
 * from its short label when there is no package.
 */
package me.pelmevex.letterslauncher;

import android.graphics.drawable.Drawable;

import java.util.Objects;

public class ItemData {
    public int itemType;
    public Drawable icon;
    public String title;
    public String packageName;
    public String className;
    public String shortLabel;

    public String getKey(){
        String res;
        if (packageName == null) {
            res = shortLabel;
        } else {
            res = packageName + className;
        }
        // The key is the decimal text of the string's hash; null when there is nothing to hash.
        return res == null ? null : "" + res.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Items match when their keys match, including when both keys are null.
        return obj instanceof ItemData && Objects.equals(getKey(), ((ItemData) obj).getKey());
    }
}
