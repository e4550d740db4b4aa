/*
 * Builds and maintains the launcher's master item list from three sources: launcher activities
 * (type 80), saved shortcuts (81) and components listed in P.cagedApps (82). Each item gets a
 * resolved and optionally masked icon. While loading, items whose keys appear in the saved dock
 * and favorites strings are placed into those lists, and their order is then restored from the
 * same strings. reload must run first, since placeInSavedLists reads the dockSave and favoriteApps
 * values it loads. Dock changes are written to preferences at once, favorites only through
 * saveFavorites.
 */
package me.pelmevex.letterslauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import me.pelmevex.iconpack.IconPack;
import me.pelmevex.utils.IconMaskRenderer;

public class AppList {
    private Context context;
    private PackageManager packageManager;
    private IconPack iconPack;
    private IconMaskRenderer iconFilter;
    /**
     * apps is the master list, filled by reload and addPackageApps; during a load, dock and
     * favorites receive the loaded items whose keys are saved.
     */
    private List<ItemData> apps = new ArrayList<>(), recents = new ArrayList<>(),
                           dock = new ArrayList<>(), favorites = new ArrayList<>();
    /**
     * Saved orders hold item keys, each followed by "&"; both stay null until reload reads them
     * from preferences.
     */
    private String dockSave, favoriteApps;

    public AppList(Context cx) {
        packageManager = cx.getPackageManager();
        context = cx;
    }

    /**
     * Compares full titles with a Chinese-locale collator; it is the first of the two passes in
     * sortApps.
     */
    private static class ChineseComparator implements Comparator {
        public int compareLabels(ItemData lhs, ItemData rhs) {
            return Collator.getInstance(Locale.CHINA).compare(lhs.title, rhs.title);
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareLabels((ItemData) lhs, (ItemData) rhs);
        }
    }

    /**
     * Compares only the one-character first-letter keys of the titles, so items with the same
     * initial compare equal.
     */
    private static class InitialComparator implements Comparator {
        public int compareInitials(ItemData lhs, ItemData rhs) {
            return Collator.getInstance(Locale.ENGLISH).compare(
                    LetterIndex.firstLetterKey(lhs.title) + "",
                    LetterIndex.firstLetterKey(rhs.title) + "");
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareInitials((ItemData) lhs, (ItemData) rhs);
        }
    }

    /**
     * Returns the icon unchanged unless P.iconMask is set; the renderer and its mask are created
     * on first use, then reused with P.clipSize.
     */
    private Drawable applyIconFilter(Context cx, Drawable icon) {
        if (P.iconMask) {
            if (iconFilter == null) {
                iconFilter = new IconMaskRenderer();
                initIconFilter(cx);
            }
            icon = iconFilter.applyMask(cx, icon, P.clipSize);
        }
        return icon;
    }

    // Load the icon mask when masking is enabled.
    public void initIconFilter(Context cx) {
        // Does nothing before applyIconFilter has created the renderer; the mask is loaded at 150
        // by 150.
        if (P.iconMask && iconFilter != null)
            iconFilter.loadMask(cx, P.maskType, 150, 150);
    }

    /**
     * Reuses one IconPack for all lookups. Passing reload, or a clearIconPack call that sets it to
     * null, makes the next call build a new one from P.iconPack.
     */
    private Drawable getIconFromPack(Context cx, String packageName,
                                     String activityName, Drawable defaultIcon, boolean reload) {
        if (iconPack == null || reload) {
            iconPack = new IconPack(cx);
            iconPack.packageName = P.iconPack;
        }
        return iconPack.getIcon(packageName, activityName, defaultIcon);
    }

    // Use a custom icon first, then the icon pack if there is one.
    private Drawable resolveIcon(Context cx, ItemData item, boolean reload) {
        // A custom PNG named after the item's key wins over every other source.
        Drawable icon = loadCustomIcon(cx, item.getKey());
        if (icon == null) {
            if (P.iconPack != null
                    && !"none".equals(P.iconPack))
                icon = getIconFromPack(cx, item.packageName, item.className, null, reload);
            // Only launcher activities (type 80) fall back to the system activity icon; for other
            // types the result can stay null, and callers handle that.
            if (null == icon && item.itemType == 80)
                try {
                    icon = packageManager.getActivityIcon(new ComponentName(
                            item.packageName, item.className));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
        }
        return icon;
    }

    /**
     * Sorts by full title with a Chinese collator, then stably by first-letter key. Items end up
     * grouped by initial and ordered by title within each group, the grouping getAppsByLetter
     * relies on.
     */
    private void sortApps(List<ItemData> apps) {
        if (apps.size() > 1) {
            Collections.sort(apps, new ChineseComparator());
            Collections.sort(apps, new InitialComparator());
        }
    }

    /**
     * Rebuilds sortList in the key order of orderString, and items whose key is not listed are
     * dropped. For example, "b&a&" applied to [a, b, c] splits into ["b", "a"] and leaves [b, a].
     */
    private void restoreOrder(List<ItemData> sortList, String orderString) {
        String[] order = orderString.split("&");
        List<ItemData> temp = new ArrayList<>(sortList);
        sortList.clear();
        if (order.length > 0) {
            for (String key : order) {
                for (ItemData item : temp) {
                    if (key.equals(item.getKey())) {
                        sortList.add(item);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Queries launcher activities, limited to targetPackage when it is not null, and turns each
     * into a type-80 item, skipping hidden and caged packages.
     */
    private List<ItemData> loadLauncherApps(Context context, String targetPackage) {
        List<ItemData> appList = new ArrayList<>();

        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        if (targetPackage != null) main.setPackage(targetPackage);

        List<ResolveInfo> apps = packageManager.queryIntentActivities(main, PackageManager.GET_META_DATA);
        if (apps != null) {
            for (ResolveInfo ri : apps) {
                // Wrapping both sides in "&" makes this a whole-name match: with P.hiddenApps
                // "com.ab&", package com.a is not hidden, because "&com.ab&" does not contain
                // "&com.a&". Caged packages are skipped here because loadComponentEntries adds
                // their "package/class" entries as type 82.
                if (("&" + P.hiddenApps).contains("&" + ri.activityInfo.packageName + "&")
                        || P.cagedApps.contains(ri.activityInfo.packageName + "/"))
                    continue;
                ItemData item = new ItemData();
                item.itemType = 80;
                item.packageName = ri.activityInfo.packageName;
                item.className = ri.activityInfo.name;
                // A title saved in appPrefs under the item's key overrides the activity label.
                item.title = P.appPrefs.getString(item.getKey(), null);
                if (item.title == null)
                    item.title = ri.loadLabel(packageManager) + "";
                item.icon = resolveIcon(context, item, false);
                item.icon = applyIconFilter(context, item.icon);
                appList.add(item);
                // Dock and favorites are filled only on a full load; addPackageApps passes a
                // package and leaves them alone.
                if (targetPackage == null) placeInSavedLists(item);
            }
        }
        return appList;
    }

    /**
     * Looks for <external files dir>/icons/<key>.png and returns null when the file is missing or
     * cannot be decoded.
     */
    private Drawable loadCustomIcon(Context cx, String key) {
        File iconFile = new File(cx.getExternalFilesDir(null) + "/icons/" + key + ".png");
        if (iconFile.exists()) {
            Bitmap customIcon = BitmapFactory.decodeFile(iconFile.getPath());
            if (customIcon != null)
                return new BitmapDrawable(cx.getResources(), customIcon);
        }
        return null;
    }

    private List<ItemData> loadShortcuts(Context context) {
        List<ItemData> shortcuts = new ArrayList<>();
        String shortcutIds = P.appPrefs.getString("shortcut_ids", "");
        // Ids are read only when the saved string contains "&", so a lone id without a trailing
        // separator loads nothing.
        if (shortcutIds != null && shortcutIds.contains("&")) {
            String[] ids = shortcutIds.split("&");
            for (String id : ids) {
                String value = P.appPrefs.getString(id, null);
                // Ids without a stored encoded value are skipped.
                if (value == null) continue;
                Bundle bundle = new ShortcutCodec().decodeBundle(value);
                ItemData shortcut = new ItemData();
                shortcut.itemType = 81;
                // The id is kept in shortLabel, and the icon lookup below falls back to a PNG
                // named after it when none exists under the item key.
                shortcut.shortLabel = id;
                shortcut.title = P.appPrefs.getString(shortcut.getKey(), null);
                if (shortcut.title == null)
                    shortcut.title = bundle.getString(Intent.EXTRA_SHORTCUT_NAME);
                shortcut.icon = loadCustomIcon(context, shortcut.getKey());
                if (shortcut.icon == null)
                    shortcut.icon = loadCustomIcon(context, shortcut.shortLabel);
                shortcut.icon = applyIconFilter(context, shortcut.icon);
                shortcuts.add(shortcut);
                placeInSavedLists(shortcut);
            }
        }
        return shortcuts;
    }

    /**
     * Builds a type-82 item from a "package/class" key, using the application's own label and
     * icon; returns null when the package is not found.
     */
    private ItemData loadAppInfo(String appKey) {
        String[] err = appKey.split("/");
        String packageName = err[0], className = err[1];
        ItemData appInfo = null;
        try {
            ApplicationInfo applicationInfo = packageManager
                    .getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            appInfo = new ItemData();
            appInfo.itemType = 82;
            appInfo.icon = applicationInfo.loadIcon(packageManager);
            appInfo.title = applicationInfo.loadLabel(packageManager).toString();
            appInfo.packageName = packageName;
            appInfo.className = className;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appInfo;
    }

    private List<ItemData> loadComponentEntries(Context cx) {
        List<ItemData> entryList = new ArrayList<>();
        // Entries in P.cagedApps are separated by "&&", and only those containing "/" are loaded.
        if (!P.cagedApps.isEmpty()) {
            String[] list = P.cagedApps.split("&&");
            for (String key : list) {
                if (key.contains("/")) {
                    ItemData info = loadAppInfo(key);
                    if (null == info) continue;
                    Drawable icon = resolveIcon(cx, info, false);
                    // A custom or icon-pack icon replaces the application icon; otherwise the icon
                    // from loadAppInfo stays.
                    if (icon != null) info.icon = icon;
                    info.icon = applyIconFilter(cx, info.icon);
                    entryList.add(info);
                    placeInSavedLists(info);
                }
            }
        }
        return entryList;
    }

    private void removeRecentByPackage(String packageName) {
        for (int i = 0; i < recents.size(); i++) {
            String recentPackage = recents.get(i).packageName;
            if (recentPackage == null) continue;
            if (packageName.equals(recentPackage)) {
                // Stepping i back after a removal keeps the element that slid into slot i from
                // being skipped.
                recents.remove(i--);
                P.appsChanged = true;
            }
        }
    }

    /**
     * Starts favorites empty and rereads the saved key string that placeInSavedLists checks during
     * loading.
     */
    private void reloadFavorites() {
        if (favorites.size() > 0) favorites.clear();
        favoriteApps = P.appPrefs.getString("favorite_apps", "");
    }

    /**
     * Starts the dock empty and rereads the saved key string that placeInSavedLists checks during
     * loading.
     */
    private void reloadDock() {
        if (dock.size() > 0) dock.clear();
        dockSave = getDockSave();
    }

    /**
     * Adds the item when its key occurs anywhere in the saved string; restoreOrder fixes the order
     * afterwards.
     */
    private void placeInSavedLists(ItemData item) {
        if (dockSave.contains(item.getKey())) dock.add(item);
        if (favoriteApps.contains(item.getKey())) favorites.add(item);
    }

    /**
     * Rewrites the whole dock in its current order, keeping dockSave in step with the stored
     * preference.
     */
    private void saveDock() {
        StringBuilder dockBuilder = new StringBuilder();
        for (ItemData item : dock) dockBuilder.append(item.getKey()).append("&");
        dockSave = dockBuilder.toString();
        P.appPrefs.edit().putString("dock_save", dockSave).apply();
    }

    private String getDockSave() {
        return P.appPrefs.getString("dock_save", "");
    }

    /**
     * Works like AppIndex.getEntriesByLetter, except that here the digits 0-9 are not index keys
     * and fall through to the literal title search. Returns null while the list is empty or a
     * reload is running.
     */
    List<ItemData> getAppsByLetter(char letter) {
        if (null == apps || apps.size() == 0 || P.loadingApps)
            return null;
        List<ItemData> result = new ArrayList<>();
        letter = Character.toUpperCase(letter);
        boolean symbol = (letter > 0x22 && letter < 0x30) || (letter > 0x39 && letter < 0x5B);
        for (ItemData app : apps) {
            if (symbol) {
                if (P.searchMode) {
                    if (!LetterIndex.toIndexLetters(app.title).contains(letter + ""))
                        continue;
                } else if (letter != LetterIndex.firstLetterKey(app.title)) {
                    if (result.size() > 0)
                        break;
                    else
                        continue;
                }
            } else
                if (app.title == null
                        || !app.title.contains(letter + "")) continue;
            result.add(app);
        }
        return result;
    }

    /**
     * Appends the launcher items of one package and re-sorts; existing items of that package are
     * not removed first.
     */
    public synchronized void addPackageApps(Context cx, String packageName) {
        apps.addAll(loadLauncherApps(cx, packageName));
        sortApps(apps);
    }

    void reload(Context cx) {
        synchronized (this) {
            // P.loadingApps makes getAppsByLetter and getAppsMatching return null while the list
            // is rebuilt.
            P.loadingApps = true;
            // The dock and favorites strings must be loaded before the loaders run, because the
            // loaders call placeInSavedLists.
            reloadDock();
            reloadFavorites();

            if (apps.size() > 0)
                apps.clear();

            // Load all apps.
            apps.addAll(loadLauncherApps(cx, null));

            apps.addAll(loadShortcuts(cx));

            // Add app components.
            apps.addAll(loadComponentEntries(cx));

            // Restore the saved order of dock and favorites.
            restoreOrder(dock, dockSave);
            // Saved favorite keys that match no loaded item are simply absent afterwards.
            restoreOrder(favorites, favoriteApps);

            // Sorting last interleaves the three sources into one alphabetical order.
            sortApps(apps);
            P.loadingApps = false;
        }
    }

    /**
     * Remove an app package.
     *
     * @param packageName package name of app.
     */
    public synchronized void removePackage(String packageName) {
        // MIUI's security package is ignored
        if ("com.lbe.security.miui".equals(packageName)) return;
        // Indexes are collected in ascending order and removed in descending order, so earlier
        // removals do not shift later ones: with matches at 2 and 5, index 5 goes first. The int
        // cast selects remove(int) rather than remove(Object).
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < apps.size(); i++) {
            if (packageName.equals(apps.get(i).packageName)) {
                removeFromDock(apps.get(i));
                removeFavorite(apps.get(i));
                indexes.add(i);
            }
        }
        if (indexes.size() > 0) {
            for (int i = indexes.size() - 1; i >= 0; i--)
                apps.remove((int) indexes.get(i));
            P.appsChanged = true;
        }
        // Recents are cleaned on every call, even when apps held nothing from the package.
        removeRecentByPackage(packageName);
    }

    // Add apps to dock.
    void addToDock(ItemData item) {
        dock.add(item);
        // Taking the item out of recents keeps it from showing in both rows; the dock is saved
        // right away.
        recents.remove(item);
        saveDock();
    }

    // Return the app list in copy form.
    List<ItemData> getApps() {
        return new ArrayList<>(apps);
    }

    List<ItemData> getAppsMatching(String initials) {
        if (null == apps || apps.size() == 0 || P.loadingApps)
            return null;
        List<ItemData> list = new ArrayList<>();
        // Keeps apps whose first-letter key occurs in initials, so "AB" gives all items under A or
        // B; returns null while empty or reloading.
        for (ItemData item : apps)
            if (initials.contains(LetterIndex.firstLetterKey(item.title) + ""))
                list.add(item);
        return list;
    }

    void removeFromDock(ItemData item) {
        dock.remove(item);
        saveDock();
    }

    List<ItemData> getDock() {
        // Drops the oldest dock items from the front until at most P.recentSize remain, saving
        // after each drop.
        while (dock.size() > P.recentSize) {
            dock.remove(0);
            saveDock();
        }
        return dock;
    }

    boolean isInDock(ItemData item) {
        return dock.contains(item);
    }

    List<ItemData> getRecents() {
        // Recents share the row with the dock: with P.recentSize 5 and two dock items, at most
        // three recents are kept, and the oldest go first.
        while (recents.size() > (P.recentSize - dock.size()))
            recents.remove(0);
        return recents;
    }

    boolean addToRecents(ItemData item) {
        // Refused when the dock already fills the row or already holds the item.
        if (dock.size() < P.recentSize && !isInDock(item)) {
            if (recents.size() > 0)
                for (int i = 0; i < recents.size(); i++)
                    if (recents.get(i).title.equals(item.title)) {
                        recents.remove(i);
                        break;
                    }
            while (recents.size() > (P.recentSize - dock.size()))
                recents.remove(0);
            // Trimming happens before the append, so the list can hold one more than the cap until
            // getRecents trims it.
            recents.add(item);
            return true;
        } else {
            return false;
        }
    }

    void clearIconPack() {
        // Makes the next getIconFromPack call build a new IconPack from the current P.iconPack.
        iconPack = null;
    }

    List<ItemData> getFavorites() {
        return favorites;
    }

    boolean addFavorite(ItemData item) {
        // Refuses once more than 15 favorites exist, so at most 16 are held; the change is not
        // persisted until saveFavorites runs.
        if (favorites.size() > 15) {
            Toast.makeText(context, R.string.dup, Toast.LENGTH_SHORT).show();
            return false;
        }
        favorites.add(item);
        return true;
    }

    boolean isFavorite(ItemData item) {
        return favorites.contains(item);
    }

    void removeFavorite(ItemData item) {
        favorites.remove(item);
    }

    /**
     * Moves one item by adjacent swaps, shifting the items in between; moving from 1 to 3 turns
     * [A,B,C,D] into [A,C,D,B].
     */
    void moveFavorite(int fromPosition, int toPosition) {
        if (fromPosition < toPosition
                /* Drag from top to bottom */
                /* Repeatedly swap the element with the next element until the destination is reached */) {
            for (int i = fromPosition; i < toPosition; i++)
                Collections.swap(favorites, i, i + 1);
        } else      /* Drag from down to top */ {
            for (int i = fromPosition; i > toPosition; i--)
                Collections.swap(favorites, i, i - 1);
        }
    }

    void saveFavorites() {
        // The order is copied here, so the thread writes it while the list may change again.
        final List<ItemData> savedFavorites = new ArrayList<>(favorites);
        // The thread also reassigns favoriteApps, so placeInSavedLists sees the new order only
        // after the thread has run.
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder favoriteBuilder = new StringBuilder();
                for (ItemData favorite : savedFavorites) {
                    favoriteBuilder.append(favorite.getKey()).append("&");
                }
                favoriteApps = favoriteBuilder.toString();
                P.appPrefs.edit().putString("favorite_apps", favoriteApps).apply();
            }
        }).start();
    }
}
