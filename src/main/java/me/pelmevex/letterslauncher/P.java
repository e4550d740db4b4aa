/*
 * Application subclass that holds the launcher's settings and shared objects in static fields,
 * which its activities and views read and write directly. Loading the class loads the native
 * library named native-lib. onCreate installs the crash handler, points appPrefs and defaultPrefs
 * at the one default SharedPreferences, fills the static settings from it, and builds the app and
 * contacts caches. Code that reads these fields relies on onCreate having run first.
 * settingsChanged works as a change flag: MaskSettings and ShortcutListA set it, and
 * MaskSettings.onStop checks it.
 */
package me.pelmevex.letterslauncher;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import java.io.File;

public class P extends Application {

    static {
        // Runs once, when the class is first loaded, before onCreate. It throws
        // UnsatisfiedLinkError if the library can't be found.
        System.loadLibrary("native-lib");
    }

    public static final boolean isEnabled = true;
    static int iconCropPercent = 0;
    static String hiddenApps;
    static boolean nightApplied = false;
    static boolean backgroundImageChanged = false;
    static boolean toggleG = false;
    static boolean touchMoved = false;
    static boolean dayApplied = false;
    public static boolean statusBarChanged = false;
    public static boolean dockChanged = false;
    public static boolean toggleY = false;
    public static boolean pagesChanged = false;
    public static boolean toggleF = false;
    public static boolean contactsPermissionNeeded = false;
    public static boolean lettersChanged = false;
    public static boolean toggleAd = false;
    public static boolean pinTouched = false;
    public static int widgetSize;
    static int widgetTop;
    static int widgetLeft;
    static float fontMargin;
    static boolean darkLetters = false;
    static boolean darkStatusBar = false;
    static boolean recentBar = false;
    static boolean showLettersBkg = false;
    static boolean colorfulLettersBkg = false;
    static boolean recentBarBkg = false;
    static boolean lettersShadow = false;
    static boolean colorfulLetters = false;
    static boolean autoChangeWallpaper = false;
    static boolean swipeDownNotifications = false;
    static boolean doubleClickAction = false;
    static boolean longClickContacts = false;
    static boolean swipeUpAction = false;
    static boolean fillRecentApp = false;
    public static boolean doubleAppInstance = false;
    public static boolean settingsChanged = false;
    static boolean setMainFavorite = false;
    static boolean favoritePageSwitch = false;
    static boolean searchMode = false;
    public static boolean darkFolder = false;
    public static boolean folderBlurBack = false;
    public static boolean freeStyle = false;
    public static boolean layoutEditing = false;
    public static int folderAnim;
    public static float folderAlpha;
    public static String iconPack;
    public static String noteText;
    static Typeface lettersTypeface;
    /**
     * Constructed in onCreate with the application context rather than an activity context.
     */
    @SuppressLint("StaticFieldLeak")
    public static AppList iconCache;
    public static SharedPreferences appPrefs;
    public static SharedPreferences defaultPrefs;
    public static long lastTime = 0;
    public static int selectedIndex = -1;
    static int letterColumn;
    public static float letterAlpha;
    @SuppressLint("StaticFieldLeak")
    static AppIndex contactsCache;
    /**
     * Only cagedApps starts as "". customLetters stays null until loadPreferences runs.
     */
    static String customLetters, cagedApps = "";
    static int recentSize;
    /**
     * Written by MaskSettings and saved under clip_size. It is a signed offset, shown there as
     * seek bar position minus 50.
     */
    public static int clipSize = 0;
    /**
     * Written by MaskSettings and saved under mask_type. MaskSettings uses it as an index into its
     * four radio buttons, so it is expected to stay within 0 to 3.
     */
    public static int maskType = 0;
    public static boolean iconMask = false;
    public static String themeName;
    static boolean loadingApps = false;
    static boolean appsChanged = false;
    static int widgetId = -1;
    static boolean iconCropEnabled = false;
    static boolean shrinkCircle = false;
    static boolean favoritesChanged = false;
    static boolean letterBackgroundChanged = false;

    private native int I();

    public static native boolean PA(Context context,
                                    String[] ids, String cache);

    /**
     * Numeric settings are stored as strings in defaultPrefs and parsed here, so a non-numeric
     * stored value throws NumberFormatException. Float.parseFloat accepts the f suffix in defaults
     * such as 0.6f.
     */
    private void loadPreferences() {
        showLettersBkg = defaultPrefs.getBoolean("show_letters_bkg", false);
        colorfulLettersBkg = defaultPrefs.getBoolean("colorful_letters_bkg", false);
        darkLetters = defaultPrefs.getBoolean("dark_letters", false);
        doubleAppInstance = defaultPrefs.getBoolean("double_app_instance", false);

        widgetSize = appPrefs.getInt("widget_size", 40);
        widgetTop = appPrefs.getInt("widget_t", 50);
        widgetLeft = appPrefs.getInt("widget_l", 50);
        fontMargin = Float.parseFloat(
                defaultPrefs.getString("font_margin", "0.6f"));
        letterColumn = Integer.parseInt(
                defaultPrefs.getString("letter_column", "7"));
        letterAlpha = Float.parseFloat(
                defaultPrefs.getString("letter_alpha", "0.95f"));

        // The default comes from a string resource, so this needs the Application to be created.
        customLetters = defaultPrefs.getString("custom_letters",
                getString(R.string.custom_letters_default));
        fillRecentApp = defaultPrefs.getBoolean("fill_recent_app", false);
        freeStyle = defaultPrefs.getBoolean("free_style", false);
        hiddenApps = appPrefs.getString(me.pelmevex.utils.PrefKeys.keyHideApps, "");
        clipSize = appPrefs.getInt("clip_size", 0);
        maskType = appPrefs.getInt("mask_type", 0);
    }

    /**
     * Leaves lettersTypeface unchanged (null on first run) when no font path is saved, the file is
     * missing, or Typeface can't read it.
     */
    void loadFont() {
        String lettersFontPath = defaultPrefs.getString("letters_font",
                null);
        if (lettersFontPath != null) {
            File f = new File(lettersFontPath);
            if (f.exists()) {
                try {
                    lettersTypeface = Typeface.createFromFile(f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads only the preference objects, so it requires appPrefs and defaultPrefs to be assigned
     * first; otherwise it throws NullPointerException.
     */
    static void loadFlags() {
        darkStatusBar = defaultPrefs.getBoolean("dark_status_bar", false);
        // Unlike most flags here, recent_bar, recent_bar_bkg, letters_shadow and the swipe-down
        // notifications flag default to true.
        recentBar = defaultPrefs.getBoolean("recent_bar", true);

        recentBarBkg = defaultPrefs.getBoolean("recent_bar_bkg", true);
        lettersShadow = defaultPrefs.getBoolean("letters_shadow", true);
        colorfulLetters = defaultPrefs.getBoolean("colorful_letters", false);
        autoChangeWallpaper = defaultPrefs.getBoolean("auto_change_wallpaper", false);
        recentSize = Integer.parseInt(defaultPrefs.getString("recent_size", "4"));
        swipeDownNotifications = defaultPrefs.getBoolean("swipe_down_expend_notifications", true);
        doubleClickAction = defaultPrefs.getBoolean("double_click_action", false);
        swipeUpAction = defaultPrefs.getBoolean("swipe_up_action", false);
        longClickContacts = defaultPrefs.getBoolean("long_click_open_contacts", false);
        iconPack = defaultPrefs.getString("icon_pack", null);
        noteText = appPrefs.getString(me.pelmevex.utils.PrefKeys.keyNoteText, null);
        setMainFavorite = defaultPrefs.getBoolean("set_main_favorite", false);
        favoritePageSwitch = defaultPrefs.getBoolean("favorite_page_switch", false);
        searchMode = defaultPrefs.getBoolean("search_mode_switch", false);
        darkFolder = defaultPrefs.getBoolean("dark_folder", false);
        folderBlurBack = defaultPrefs.getBoolean("folder_blur_back", false);
        folderAnim = Integer.parseInt(defaultPrefs.getString("folder_anim", "1"));
        folderAlpha = Float.parseFloat(
                defaultPrefs.getString("folder_alpha", "1f"));
        iconMask = defaultPrefs.getBoolean("icon_mask", false);
    }

    public static native int cp(Context context,
                                String[] identifiers, int mode);

    public native int bi(int level);

    @Override
    public void onCreate() {
        super.onCreate();

        new CrashHandler(this).install();
        // Both names refer to the same SharedPreferences object. Keys written through either are
        // visible through the other, so keys must not clash between them.
        appPrefs = defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        bi(80);
        // loadFlags and loadFont need the preferences assigned on the line above.
        loadFlags();
        loadFont();

        // The caches are created after the preferences and flags are loaded, and each receives the
        // application context.
        iconCache = new AppList(getApplicationContext());
        contactsCache = new AppIndex(getApplicationContext());
        LauncherAppsManager.getLauncherApps(getApplicationContext());
    }
}
