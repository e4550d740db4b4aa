/*
 * Builds and caches the list of selectable icon packs. It puts a "none" entry first, labelled from
 * a string resource, then one IconPack for each package that has an activity answering the
 * com.novalauncher.THEME intent. The cached list is returned until reload is true, which rebuilds
 * it from scratch.
 */
package me.pelmevex.iconpack;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import me.pelmevex.letterslauncher.R;

public class IconPackList {
    private Context context;
    private ArrayList<IconPack> packs = null;

    public IconPackList(Context context) {
        this.context = context;
    }

    public List<IconPack> loadPacks(boolean reload) {
        if (packs == null || reload) {
            packs = new ArrayList<>();

            // One package can expose several theme activities; this set keeps only the first
            // ResolveInfo for each package.
            HashSet<String> set = new HashSet<>();

            // Load default icons
            IconPack defaultPack = new IconPack(context);
            // The "none" entry gets no icon and is always at index 0 of the list.
            defaultPack.packageName = "none";
            defaultPack.label = context.getString(R.string.dup_0x7f0a003a);
            packs.add(defaultPack);

            PackageManager pm = context.getPackageManager();

            Intent i = new Intent("com.novalauncher.THEME");
            // Each match contributes its package name, label and icon; the IconPack's appfilter
            // itself is not read here.
            List<ResolveInfo> rinfo = pm.queryIntentActivities(i, PackageManager.GET_META_DATA);
            for (ResolveInfo ri : rinfo) {
                if (!set.contains(ri.activityInfo.packageName)) {
                    IconPack pack = new IconPack(context);
                    pack.packageName = ri.activityInfo.packageName;
                    pack.label = ri.loadLabel(pm).toString();
                    pack.icon = ri.loadIcon(pm);
                    packs.add(pack);
                    set.add(pack.packageName);
                }
            }
        }
        return packs;
    }
}
