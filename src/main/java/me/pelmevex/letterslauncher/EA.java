/*
 * Runs a launcher home screen: a ViewPager whose first page holds one tile per configured letter,
 * plus a dock row, and whose optional second page holds the favourites grid, with a widget area
 * and a background layer around them. Startup goes onCreate → checkCagedAppsThenLoad → (optionally
 * the request-83 result) → loadData, which reloads the icon cache on a worker thread and then
 * posts initViews (pager and touch listeners) and updateDayNight to the UI thread. Settings live
 * in static fields of P; flags there such as appsChanged or dockChanged are checked and cleared in
 * onRestart. Tapping a letter builds an app or contact list on a worker thread and shows it in a
 * popup. Long-pressing the page opens a menu for the widget, wallpaper, settings and layout
 * editing; in editing mode tiles are dragged or resized and their bounds are saved as the
 * "free_layout" string.
 */
package me.pelmevex.letterslauncher;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import me.pelmevex.utils.PinLayout;
import me.pelmevex.utils.PopupHelper;
import me.pelmevex.utils.PrefKeys;
import me.pelmevex.utils.SharedImageLoader;
import me.pelmevex.utils.SunTimeCalculator;

public class EA extends Activity {

    /**
     * Time in milliseconds of the previous background click, compared against the next click to
     * detect a double click under 300 ms.
     */
    private long lastClickTime;
    private ViewPager pager;
    /**
     * One single-character string per character of P.customLetters, rebuilt by computeLetters; its
     * order is the order of the tiles in the letter layout.
     */
    private String[] letters;
    /**
     * The letter resource string with the upper-case form of every configured letter removed; the
     * '?' tile lists apps or contacts matching what is left.
     */
    private String unusedLetters;
    private View lettersPage;
    private View extraPage;
    /**
     * Becomes true only after PermissionUtils.requestPermissionsIfNeeded returns true and contact
     * loading starts; until then a long press on a letter shows no contacts popup.
     */
    private boolean contactsLoading;
    private WidgetLayout widgetLayout;
    private WidgetHostManager widgetManager;
    /**
     * Tile the resize buttons act on: set on touch down in editing mode, cleared by
     * refreshLetters, and defaulted to the first child when still null.
     */
    private TextView selectedView;
    /**
     * Height and width of the letter layout, captured in setupResizeButtons; they bound both
     * dragging and the resize buttons, and while both are 0 no drag passes the bounds check.
     */
    private int layoutHeight;
    private int layoutWidth;
    private BackLayout backLayout;
    private GridLayout appGrid;

    public native int bi(int level);

    /**
     * Posts the start of SA to the UI thread so it can be called from a worker thread, passing
     * options built by ActivityOptionsHelper around lettersPage.
     */
    private void launchSA() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityOptionsHelper helper = new ActivityOptionsHelper();
                startActivity(new Intent(EA.this, SA.class), helper.makeOptions(lettersPage));
            }
        });
    }

    /**
     * Binds the billing service and calls restorePurchases on a new thread about a second later;
     * an interrupted sleep only prints its trace and the restore still runs.
     */
    private void showIntro() {
        BillingHelper billingHelper = new BillingHelper();
        billingHelper.bindBillingService(this);

        Thread restoreThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                billingHelper.restorePurchases(EA.this, false);
            }
        });
        restoreThread.start();
    }

    /**
     * Each call replaces every system UI flag at once. Both branches lay content out behind the
     * status and navigation bars; darkIcons adds the light-bar flags, which make the system draw
     * dark icons on those bars.
     */
    public void setImmersive(boolean darkIcons) {
        if (!darkIcons) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * setupWindow must run before any content is set, because Window.requestFeature is rejected
     * once content exists; the theme is set before setContentView so the main layout is inflated
     * with it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupWindow();

        setImmersive(P.darkStatusBar);
        super.onCreate(savedInstanceState);

        setTheme(P.darkFolder ?
                R.style._rr0 : R.style.AppTheme);

        setContentView(R.layout.dup_0x7f090002);
        // Either calls loadData directly or waits for the request-83 result, which calls it; the
        // pager is built only after that.
        checkCagedAppsThenLoad();
        PinLayout pinLayout = findViewById(R.id.pin_layout);
        new SharedImageLoader().loadAll(pinLayout);
        bi(81);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListeners() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!P.doubleClickAction) {
                    return;
                }
                long clickTime = System.currentTimeMillis();

                // Example: clicks at 1000 and 1250 ms are 250 ms apart and fire the shortcut,
                // while 1000 and 1400 ms do not. lastClickTime is updated on every click, so a
                // third quick click fires again.
                if (clickTime - lastClickTime < 300) {
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    ShortcutLauncher sl = new ShortcutLauncher();
                    ActivityOptionsHelper helper = new ActivityOptionsHelper();
                    Bundle options = helper.makeOptions(v);
                    sl.launchShortcut(EA.this, "double_click",
                            options);
                }
                lastClickTime = clickTime;
            }
        };
        View.OnLongClickListener onLongClickListener =
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Returning false leaves the long press unconsumed, so no popup opens
                        // while touchMoved is set.
                        if (P.touchMoved) {
                            return false;
                        }
                        final PopupHelper popup =
                                new PopupHelper();
                        View letterPopup = LayoutInflater.from(view
                                .getContext()).inflate(
                                R.layout.dup_0x7f09001d
                                , null, false);

                        TextView widgetMenu = letterPopup
                                .findViewById(R.id.m_widget);
                        TextView settingsMenu = letterPopup
                                .findViewById(R.id.m_settings);
                        TextView widgetSettingsMenu =
                                letterPopup
                                        .findViewById(
                                                R.id.m_widget_settings);
                        TextView wallpaperMenu = letterPopup
                                .findViewById(R.id.m_wallpaper);
                        TextView layoutModeMenuItem =
                                letterPopup
                                        .findViewById(
                                                R.id.m_layout_mode);
                        // Page 0 is the letters page; any other page is the favourites page, so
                        // the label names the mode being left or entered for that page.
                        if (pager.getCurrentItem() == 0) {
                            layoutModeMenuItem.setText(P.layoutEditing ?
                                    getString(R.string.dup_0x7f0a004b) : getString(R.string.dup_0x7f0a0080));
                        } else {
                            layoutModeMenuItem.setText(P.layoutEditing ?
                                    getString(R.string.dup_0x7f0a004c) : getString(R.string.dup_0x7f0a00a8));
                        }
                        // The widget item toggles between adding and removing, and the widget
                        // settings entry is made visible only here, when a widget view is present.
                        if (widgetLayout.getChildCount() > 0) {
                            widgetMenu
                                    .setText(R.string.dup_0x7f0a00a7);
                            widgetSettingsMenu.setVisibility(View.VISIBLE);
                        } else {
                            widgetMenu
                                    .setText(R.string.dup_0x7f0a0009);
                        }

                        View.OnClickListener listener =
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        popup.dismiss();
                                        switch (v.getId()) {
                                            case R.id.m_widget:
                                                // With no widget, an id is allocated before
                                                // WidgetPicker starts; onActivityResult (request 80)
                                                // then loads or releases P.widgetId. Otherwise the
                                                // views are cleared and the id stored under
                                                // "widget1" is removed, -1 when none is stored.
                                                if (widgetLayout
                                                        .getChildCount() < 1
                                                        ) {
                                                    widgetManager
                                                            .allocateWidgetId();
                                                    startActivityForResult(
                                                            new Intent(
                                                                    v.getContext(),
                                                                    WidgetPicker.class),
                                                            80);
                                                } else {
                                                    widgetLayout
                                                            .removeAllViews();
                                                    widgetManager
                                                            .removeWidget(
                                                                    P.appPrefs
                                                                            .getInt(
                                                                                    "widget1",
                                                                                    -1));
                                                }
                                                break;
                                            case R.id.m_settings:
                                                bi(80);
                                                break;
                                            case R.id.m_widget_settings:
                                                showWidgetSettings(v);
                                                break;
                                            case R.id.m_wallpaper:
                                                Intent setWallpaper =
                                                        new Intent(
                                                                Intent.ACTION_SET_WALLPAPER);
                                                // NEW_TASK starts the wallpaper chooser in its own
                                                // task; any exception from startActivity, such as no
                                                // activity handling the action, is only printed.
                                                setWallpaper
                                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                try {
                                                    startActivity(
                                                            setWallpaper);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            case R.id.m_layout_mode:
                                                // The flag flips before either branch runs, so
                                                // inside the branches layoutEditing already holds the
                                                // new mode.
                                                P.layoutEditing = !P.layoutEditing;
                                                if (pager.getCurrentItem() == 0) {
                                                    if (P.layoutEditing) {
                                                        Toast.makeText(
                                                                EA.this,
                                                                R.string.dup_0x7f0a0081,
                                                                Toast.LENGTH_SHORT)
                                                                .show();

                                                        // On entering editing, the current positions are
                                                        // saved first when no "free_layout" has been stored
                                                        // yet, so a saved layout exists before any tile
                                                        // moves.
                                                        if (P.appPrefs.getString(
                                                                "free_layout", null
                                                        ) == null) {
                                                            saveFreeLayout();
                                                        }
                                                        setupResizeButtons();
                                                    } else {
                                                        // On leaving editing, the dragged and resized bounds
                                                        // are written, the resize bar is hidden and free
                                                        // style is switched on.
                                                        saveFreeLayout();
                                                        lettersPage.findViewById(R.id.resize_layout).setVisibility(View.GONE);
                                                        P.freeStyle = true;
                                                    }
                                                    // Rebuilding the letter views is needed because each
                                                    // view gets drag handlers or click handlers
                                                    // according to layoutEditing at creation time.
                                                    refreshLetters();
                                                } else {
                                                    // On the favourites page editing only shows a hint
                                                    // on entry; the favourites are saved when editing
                                                    // ends.
                                                    if (P.layoutEditing) {
                                                        Toast.makeText(
                                                                EA.this,
                                                                R.string.dup_0x7f0a00a9,
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                    } else {
                                                        P.iconCache.saveFavorites();
                                                    }
                                                }
                                                break;
                                        }
                                    }
                                };
                        widgetMenu
                                .setOnClickListener(listener);
                        settingsMenu
                                .setOnClickListener(listener);
                        widgetSettingsMenu
                                .setOnClickListener(listener);
                        wallpaperMenu
                                .setOnClickListener(listener);
                        layoutModeMenuItem
                                .setOnClickListener(listener);
                        // The popup is anchored at the root view with zero offsets;
                        // P.folderBlurBack is passed on to PopupHelper.
                        popup.show(
                                letterPopup,
                                view.getRootView(), 0, 0,
                                P.folderBlurBack,
                                view.getRootView(),
                                ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        return true;
                    }
                };
        // The same click and long-click handlers serve the letters page, the favourites page when
        // it exists, and backLayout; backLayout is set in loadData before initViews runs.
        lettersPage.setOnClickListener(onClickListener);
        lettersPage.setOnLongClickListener(onLongClickListener);
        if (extraPage != null) {
            extraPage.setOnClickListener(onClickListener);
            extraPage.setOnLongClickListener(onLongClickListener);
        }
        backLayout.setOnClickListener(onClickListener);
        backLayout.setOnLongClickListener(onLongClickListener);
    }

    /**
     * The favourites page shows the cache's own favourites list, so it only has to be redrawn.
     */
    void refreshFavorites() {
        // extraPage is null when the favourites page is switched off.
        if (extraPage != null) {
            RecyclerView grid = extraPage.findViewById(R.id.app_grid);
            grid.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * setupPager must come first, since it creates lettersPage and extraPage, which
     * setupTouchListeners attaches to. Each call builds new pages and a new adapter.
     */
    void initViews() {
        setupPager();
        setupTouchListeners();
    }

    /**
     * Called before super.onCreate so requestFeature runs before any content is added.
     */
    private void setupWindow() {
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Transparent bar colours exist only from Lollipop on; older versions keep the default
        // bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // transparent status and navigation bars
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * which: -1 reads the "letters_background" preference (default "0"), 0 shows no image, 1 the
     * day file and any other value the night file. Example: 2 loads
     * wallpapers/night_letters_bkg.png from the app's external files directory.
     */
    private void loadBackground(int which) {
        ImageView bg = lettersPage.findViewById(
                R.id.letters_background);
        // Clearing first means a missing file or a value of 0 leaves no stale image behind.
        bg.setImageDrawable(null);
        if (which == -1) {
            try {
                // If the stored text does not parse, which stays -1, which is not 0 and not 1, so
                // the night file is chosen.
                which = Integer.parseInt(Objects.requireNonNull(P
                        .defaultPrefs.getString("letters_background",
                                "0")));
            } catch (NumberFormatException ignored) {
                ignored.printStackTrace();
            }
        }
        if (which == 0) {
            return;
        }

        String fileName = which == 1
                ? "day_letters_bkg" :
                "night_letters_bkg";
        final String path =
                getExternalFilesDir(null)
                        + "/wallpapers/" + fileName + ".png";
        final File bFile = new File(
                path);
        if (bFile.exists()) {
            // The file is decoded on a worker thread; only the drawable assignment goes back to
            // the UI thread, and a file that fails to decode leaves the view empty.
            Thread t = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = BitmapFactory
                                    .decodeFile(path);
                            if (bitmap == null) {
                                return;
                            }
                            runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            bg.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                                        }
                                    });
                        }
                    });
            t.start();
        }
    }

    /**
     * Reads five day or night preferences, where 0 leaves that setting unchanged, 1 picks the
     * light or day option and any larger value the dark or night one.
     */
    private void applyDayNightTheme(boolean is_day) {
        int letter_color, wallpaper, letter_bkg, status_bar, folder;
        if (is_day) {
            letter_color = P.appPrefs.getInt(
                    "day_letter_color", 0);
            wallpaper = P.appPrefs.getInt(
                    "day_wallpaper", 0);
            letter_bkg = P.appPrefs.getInt(
                    "day_letters_bkg", 0);
            status_bar = P.appPrefs.getInt(
                    "day_status_bar", 0);
            folder = P.appPrefs.getInt(
                    "day_folder", 0);
        } else {
            letter_color = P.appPrefs.getInt(
                    "night_letter_color", 0);
            wallpaper = P.appPrefs.getInt(
                    "night_wallpaper", 0);
            letter_bkg = P.appPrefs.getInt(
                    "night_letters_bkg", 0);
            status_bar = P.appPrefs.getInt(
                    "night_status_bar", 0);
            folder = P.appPrefs.getInt(
                    "night_folder", 0);
        }

        // Example: status_bar 1 gives setImmersive(false) and 2 gives dark bar icons.
        if (status_bar > 0) {
            setImmersive(status_bar > 1);
        }
        if (folder > 0) {
            P.darkFolder = folder > 1;
            setTheme(P.darkFolder ?
                    R.style._rr0 : R.style.AppTheme);
        }
        // Letters are rebuilt only when the colour actually changes; the built-in info widget (id
        // 0) is then rebuilt too.
        if (letter_color > 0) {
            boolean b = letter_color > 1;
            if (P.darkLetters != b) {
                P.darkLetters = b;
                refreshLetters();
                if (P.widgetId == 0) {
                    loadWidget(P.widgetId);
                }
            }
        }

        // The stored value goes straight to loadBackground, so 1 loads the day image and 2 the
        // night image whatever is_day is.
        if (letter_bkg > 0) {
            loadBackground(letter_bkg);
        }

        if (wallpaper > 0) {
            // The file follows the stored value, not is_day: a day preference of 2 sets
            // night_wallpaper.png.
            final String fileName = wallpaper > 1
                    ? "night_wallpaper" :
                    "day_wallpaper";
            final String path =
                    getExternalFilesDir(null)
                            + "/wallpapers/" + fileName + ".png";
            final File bFile = new File(
                    path);
            if (bFile.exists()) {
                // Decoding and WallpaperManager.setBitmap both run on a worker thread; an
                // undecodable file is skipped and an IOException is only printed.
                Thread t = new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                Bitmap bitmap =
                                        BitmapFactory
                                                .decodeFile(path);
                                if (bitmap == null) {
                                    return;
                                }
                                WallpaperManager wallpaperManager =
                                        WallpaperManager
                                                .getInstance(EA.this);
                                try {
                                    wallpaperManager
                                            .setBitmap(bitmap);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                t.start();
            }
        }
    }

    /**
     * Applies the day or night theme once per transition. dayApplied records that day has been
     * applied and nightApplied records night; each clears the other.
     */
    private void updateDayNight() {
        if (P.autoChangeWallpaper) {
            ClockInfo clockInfo = new ClockInfo();
            float now = clockInfo.getHourFraction();
            boolean new_is_day;
            SunTimeCalculator sunTimeCalc = new SunTimeCalculator();
            // Day is the half-open range [first value, second value). Example with bounds 6.5 and
            // 19.0: now 12.25 is day, while 19.0 fails the strict < and counts as night.
            float sunrise = sunTimeCalc.getNightHalfHours();
            float sunset = sunTimeCalc.getDaylightHalfHours();
            if (now >= sunrise && now < sunset) {
                // Repeated calls within the same period return here, so applyDayNightTheme runs
                // once per change of period.
                if (P.dayApplied) {
                    return;
                }
                P.dayApplied = true;
                P.nightApplied = false;
                new_is_day = true;

            } else {
                if (P.nightApplied) {
                    return;
                }
                P.nightApplied = true;
                P.dayApplied = false;
                new_is_day = false;
            }
            applyDayNightTheme(new_is_day);
        }
    }

    /**
     * Builds a fixed list of page views and an adapter that hands them to the ViewPager directly.
     */
    private void setupPager() {
        pager = findViewById(R.id.pager);
        // Lets page children draw beyond the pager's bounds.
        pager.setClipChildren(false);

        final List<View> pages = new ArrayList<>();
        pages.add(createMainPage());

        // The favourites page is added only when enabled; goToStartPage and refreshFavorites both
        // handle its absence.
        if (P.favoritePageSwitch) {
            pages.add(createExtraPage());
        }

        pager.setAdapter(new PagerAdapter() {
            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container,
                    int position) {
                // The page View itself is returned as the item key, so isViewFromObject is a plain
                // identity check.
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container,
                    int position,
                    @NonNull Object object) {
                // destroyItem only detaches the view; the list keeps it, so instantiateItem can
                // add the same view again later.
                container.removeView(pages.get(position));
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view,
                    @NonNull Object object) {
                return view == object;
            }
        });
        Animation pageIn = AnimationUtils.loadAnimation(this,
                R.anim._rr0);
        pager.startAnimation(pageIn);
        goToStartPage();
    }

    /**
     * Runs on the UI thread. The worker reloads the icon cache and then posts initViews and
     * updateDayNight back to the UI thread.
     */
    private void loadData() {
        Thread loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The stored caged list is read only when P.cagedApps is empty, so a non-empty
                // value taken from the request-83 result is kept.
                if (P.cagedApps.isEmpty()) {
                    P.cagedApps = P.appPrefs.getString(
                            PrefKeys.keyCagedApps, "");
                }
                P.iconCache.reload(EA.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initViews();
                        updateDayNight();
                    }
                });

            }
        });
        loadThread.start();

        if (P.longClickContacts) {
            requestContactsPermission();
        }

        // backLayout and the widget area are set up synchronously here, so they are ready before
        // the posted initViews builds the favourites page and the listeners that use backLayout.
        backLayout = findViewById(R.id.back_layout);
        setupWidgets();
    }

    /**
     * lettersPage must be assigned before refreshLetters, loadBackground and setupDock, because
     * each of them looks views up inside it.
     */
    private View createMainPage() {
        lettersPage = View.inflate(this,
                R.layout.dup_0x7f09001c,
                null);
        lettersPage.setAlpha(P.letterAlpha);
        refreshLetters();
        loadBackground(-1);
        setupDock();
        return lettersPage;
    }

    private View createExtraPage() {
        AppGridFactory factory = new AppGridFactory();
        // Kept in a field so setupTouchListeners and refreshFavorites can reach the favourites
        // page.
        extraPage =
                factory.createAppGrid(this, backLayout);
        return extraPage;
    }

    private void refreshLetters() {
        // The resize buttons act on the new first letter until one of the new letters is touched.
        selectedView = null;
        computeLetters();
        populateLetters();
    }

    @SuppressLint("ClickableViewAccessibility")
    private TextView createLetterView(final char letter,
            int position) {
        CellViewFactory cellViewFactory = new CellViewFactory();
        final TextView letterView = cellViewFactory.createCellView(this,
                position);
        letterView.setText(Character.toString(letter));

        if (P.layoutEditing) {
            letterView.setOnTouchListener(new View.OnTouchListener() {
                int start_left;
                int start_top;
                int start_right;
                int start_bottom;
                int start_x;
                int start_y;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // Remembers the tile's starting bounds and the raw screen position of the
                        // finger, so each move is measured from the touch-down point.
                        case MotionEvent.ACTION_DOWN:
                            start_left = v.getLeft();
                            start_top = v.getTop();
                            start_right = v.getRight();
                            start_bottom = v.getBottom();
                            start_x = (int) event.getRawX();
                            start_y = (int) event.getRawY();
                            selectedView = (TextView) v;
                            // The drag is the letter's: the pager may not take it as a page swipe.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // offset = start minus current, so the new edge is start minus offset.
                            // Example: finger down at rawX 500 and now at 530 gives offset_x -30,
                            // moving left and right 30 px to the right.
                            int offset_x =
                                    start_x - (int) event.getRawX();
                            int offset_y =
                                    start_y - (int) event.getRawY();

                            int top = start_top - offset_y;
                            int bottom = start_bottom - offset_y;
                            int left = start_left - offset_x;
                            int right = start_right - offset_x;
                            // The move applies only when all four edges stay strictly inside the
                            // layout; otherwise the tile stays at its last accepted position.
                            if (top > 0 && bottom < layoutHeight && left > 0 &&
                                    right < layoutWidth) {
                                v.layout(start_left - offset_x,
                                        start_top - offset_y,
                                        start_right - offset_x,
                                        start_bottom - offset_y);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // Stores left, top, right, bottom and the text size in px as the
                            // tile's tag.
                            v.setTag(new int[]{
                                    v.getLeft(),
                                    v.getTop(),
                                    v.getRight(),
                                    v.getBottom(),
                                    (int) selectedView.getTextSize()});
                            break;
                    }
                    // Every event is consumed, so in editing mode a tile never gets a click or a
                    // long click.
                    return true;
                }
            });

        } else {
            letterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAppsPopup(v, true, letter);
                }
            });
            if (P.longClickContacts) {
                // Registered only when long-click contacts are on; it returns true even when
                // nothing is shown, so the long press is consumed and no click follows it.
                letterView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (P.themeName != null && contactsLoading) {
                            showAppsPopup(v, false, letter);
                        }
                        return true;
                    }
                });
            }
        }

        return letterView;
    }

    /**
     * Writes five comma-separated numbers per tile in child order (left, top, right, bottom, 0),
     * each followed by a comma. Example: two tiles give "10,20,90,100,0,100,20,180,100,0,".
     */
    private void saveFreeLayout() {
        MyLetterLayout layout = lettersPage.findViewById(R.id.letter_layout);
        StringBuilder free_layout = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view != null) {
                free_layout.append(view.getLeft())
                        .append(",")
                        .append(view.getTop())
                        .append(",")
                        .append(view.getRight())
                        .append(",")
                        .append(view.getBottom())
                        .append(",").append(0)
                        .append(",");
            }
        }
        P.appPrefs.edit().putString(
                "free_layout"
                , free_layout.toString()).apply();
        // free_style goes to the default preferences while the layout string goes to P.appPrefs.
        P.defaultPrefs.edit().putBoolean(
                "free_style", true).apply();
    }

    private void setupResizeButtons() {
        final MyLetterLayout layoutGroup =
                lettersPage.findViewById(R.id.letter_layout);
        // These bounds are taken once here, when editing starts, and are used by both the drag
        // handler and the buttons below.
        layoutHeight = layoutGroup.getHeight();
        layoutWidth =
                layoutGroup.getWidth();

        ViewStub viewStub = lettersPage.findViewById(R.id.resizer);
        // The first call inflates the stub; once inflated the stub is no longer found, so later
        // calls just show resize_layout again.
        if (viewStub != null) {
            viewStub.inflate();
        } else {
            lettersPage.findViewById(R.id.resize_layout).setVisibility(View.VISIBLE);
        }
        ImageView rleft = EA.this.findViewById(
                R.id.r_left);
        ImageView rright = EA.this.findViewById(
                R.id.r_right);
        ImageView rup = EA.this.findViewById(
                R.id.r_up);
        ImageView rdown = EA.this.findViewById(
                R.id.r_down);
        ImageView rshrink = EA.this.findViewById(
                R.id.r_shrink);
        ImageView rgrow = EA.this.findViewById(
                R.id.r_grow);

        View.OnClickListener resizeClickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no tile touched since the last rebuild, the buttons act on the
                        // first tile.
                        if (selectedView == null) {
                            selectedView = (TextView) layoutGroup.getChildAt(0);
                        }
                        int left = selectedView.getLeft();
                        int right = selectedView.getRight();
                        int top = selectedView.getTop();
                        int bottom = selectedView.getBottom();
                        float text_size = selectedView.getTextSize();
                        boolean is_text_size = false;
                        // Moves shift both edges by 2 px. Shrink and grow change the text size by
                        // 2 × P.fontMargin and move only the right and bottom edges by 2 px.
                        switch (v.getId()) {
                            case R.id.r_left:
                                left = left - 2;
                                right = right - 2;
                                break;
                            case R.id.r_right:
                                left = left + 2;
                                right = right + 2;
                                break;
                            case R.id.r_up:
                                top = top - 2;
                                bottom = bottom - 2;
                                break;
                            case R.id.r_down:
                                top = top + 2;
                                bottom = bottom + 2;
                                break;
                            case R.id.r_shrink:
                                text_size = text_size - 2 * P.fontMargin;
                                is_text_size = true;
                                right = right - 2;
                                bottom = bottom - 2;
                                break;
                            case R.id.r_grow:
                                text_size = text_size + 2 * P.fontMargin;
                                is_text_size = true;
                                right = right + 2;
                                bottom = bottom + 2;
                                break;
                        }
                        // Unlike dragging, edges may touch the layout bounds; a step that would
                        // leave the layout changes nothing.
                        if (bottom <= layoutHeight &&
                                top >= 0 &&
                                left >= 0 &&
                                right <= layoutWidth) {
                            // The tag gets the new bounds with 0 as its fifth value.
                            selectedView.setTag(new int[]{
                                    left,
                                    top, right,
                                    bottom, 0
                            });
                            if (!is_text_size) {
                                selectedView.layout(left,
                                        top, right, bottom);
                            } else {
                                selectedView.setTextSize(
                                        TypedValue.COMPLEX_UNIT_PX,
                                        text_size);
                                // A size change makes the tile square with side right − left.
                                // Example: left 100 and right 180, after grow, give right 182 and
                                // a side of 82 px.
                                GridLayout.LayoutParams params = (GridLayout.LayoutParams) selectedView.getLayoutParams();
                                int dim = right - left;
                                params.height = dim;
                                params.width = dim;
                                selectedView.setLayoutParams(params);
                            }
                        }
                    }
                };

        rleft.setOnClickListener(resizeClickListener);
        rright.setOnClickListener(resizeClickListener);
        rup.setOnClickListener(resizeClickListener);
        rdown.setOnClickListener(resizeClickListener);
        rgrow.setOnClickListener(resizeClickListener);
        rshrink.setOnClickListener(resizeClickListener);
    }

    /**
     * Synchronized on the activity. It clears the layout first, so repeated calls never stack
     * tiles, and creates one tile per entry of letters using its first character and its index.
     */
    private synchronized void populateLetters() {
        MyLetterLayout letterLayout = lettersPage.findViewById(
                R.id.letter_layout);
        if (letterLayout.getChildCount() > 0) {
            letterLayout
                    .removeAllViews();
        }
        letterLayout.setColumnCount(P.letterColumn);
        for (int i = 0; i < letters.length; i++) {
            TextView letterView =
                    createLetterView(letters[i].charAt(0), i);
            letterLayout.addView(letterView);
        }
    }

    /**
     * Uses request code 81; onRequestPermissionsResult calls this method again for that code. Each
     * true result starts another contacts load on a new thread.
     */
    void requestContactsPermission() {
        if (PermissionUtils.requestPermissionsIfNeeded(
                this, new String[]{Manifest.permission.READ_CONTACTS}, 81)) {
            contactsLoading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    P.contactsCache.load();
                }
            }).start();
        }
    }

    /**
     * String.replace removes every occurrence and only in upper case. Example: with a resource of
     * "ABCD" and customLetters "ab", letters is ["a","b"] and unusedLetters is "CD".
     */
    private void computeLetters() {
        unusedLetters = getString(R.string.dup_0x7f0a0076);
        letters = new String[P.customLetters.length()];
        for (int i = 0; i < letters.length; i++) {
            letters[i] = "" + P.customLetters.charAt(i);
            try {
                unusedLetters = unusedLetters.replace(letters[i].toUpperCase(), "");
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Shows or hides the dock row from P.recentBar, sets or clears its background, and then fills
     * it.
     */
    void setupDock() {
        appGrid = lettersPage.findViewById(R.id.
                apps_grid);
        appGrid
                .setVisibility(P.recentBar
                        ? View.VISIBLE
                        : View.GONE);
        if (P.recentBarBkg) {
            // The background is applied 300 ms later at alpha 120 of 255; a missing drawable
            // leaves the background unchanged.
            appGrid.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Drawable bk = getDrawable(R.drawable.dup_0x7f06000d);
                    if (bk == null) {
                        return;
                    }
                    bk.setAlpha(120);
                    appGrid.setBackground(bk);
                }
            }, 300);
        } else {
            appGrid.setBackground(null);
        }
        refreshDock();
    }

    /**
     * Clears first so a rebuild never duplicates icons and a hidden bar ends up empty. Dock
     * entries are added before recents, all with text labels.
     */
    void refreshDock() {
        appGrid.removeAllViews();
        boolean iconText = true;
        if (!P.recentBar) {
            return;
        }

        AppIconFactory appIconFactory =
                new AppIconFactory();
        if (!P.iconCache.getDock().isEmpty()) {
            for (ItemData line :
                    P.iconCache.getDock()) {
                final View iconItem = appIconFactory.createAppIcon(this, line, iconText);
                appGrid.addView(iconItem);
            }
        }

        if (!P.iconCache.getRecents().isEmpty()) {
            for (ItemData recent :
                    P.iconCache.getRecents()) {
                final View iconItem = appIconFactory.createAppIcon(this, recent, iconText);
                appGrid
                        .addView(iconItem);

            }
        }
    }

    /**
     * Three seek bars edit the widget's size, left offset and top offset. The live values go to P
     * while dragging, and each value is saved to preferences when its drag ends.
     */
    private void showWidgetSettings(final View view) {
        LayoutInflater layoutInflater =
                LayoutInflater.from(this);
        View widgetSettings =
                layoutInflater.inflate(
                R.layout.dup_0x7f09000d, null, false);
        final SeekBar widgetSize = widgetSettings.findViewById(
                R.id.widget_size);
        final SeekBar widgetLeft = widgetSettings.findViewById(
                R.id.widget_left);
        final SeekBar widgetTop = widgetSettings.findViewById(
                R.id.widget_top);

        // Progress values are set before the listener is attached, so the initial values cause no
        // scaling or preference writes.
        widgetSize.setProgress(P.widgetSize);
        // The menu offers this panel only when a widget exists, so child 0 is the loaded widget
        // view.
        final View widget =
                widgetLayout.getChildAt(0);
        widgetLeft.setProgress(
                P.widgetLeft);
        widgetTop.setProgress(
                P.widgetTop);

        final TextView tvSizeValue =
                widgetSettings.findViewById(R.id.size_value);
        tvSizeValue.setText("" + P.widgetSize);
        final TextView tvLeftValue =
                widgetSettings.findViewById(R.id.left_value);
        tvLeftValue.setText("" + P.widgetLeft);
        final TextView tvTopValue =
                widgetSettings.findViewById(R.id.top_value);
        tvTopValue.setText("" + P.widgetTop);

        SeekBar.OnSeekBarChangeListener loadListener =
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar,
                            int progress, boolean fromUser) {
                        TextView valueView;
                        switch (seekBar.getId()) {
                            case R.id.widget_size:
                                P.widgetSize = progress;
                                // Size 50 is scale 1.0. Example: 75 gives 1.5 and 25 gives 0.5,
                                // the same factor loadWidget uses.
                                float s = progress / 50f;
                                widget.setScaleY(s);

                                widget
                                        .setScaleX(s);

                                valueView = tvSizeValue;
                                break;

                            case R.id.widget_left:
                                P.widgetLeft = progress;
                                // Only a relayout is requested; the new offset is already stored
                                // in P.widgetLeft.
                                widget.requestLayout();
                                valueView = tvLeftValue;
                                break;
                            case R.id.widget_top:
                                P.widgetTop = progress;
                                widget.requestLayout();
                                valueView = tvTopValue;
                                break;
                            default:
                                return;
                        }
                        valueView.setText(progress + "");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    // Only the bar that was released is saved, under "widget_size", "widget_l" or
                    // "widget_t"; other ids write nothing.
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        int value = 0;
                        String pref = null;
                        switch (seekBar.getId()) {
                            case R.id.widget_size:
                                pref = "widget_size";
                                value = P.widgetSize;
                                break;
                            case R.id.widget_left:
                                pref = "widget_l";
                                value = P.widgetLeft;
                                break;
                            case R.id.widget_top:
                                pref = "widget_t";
                                value = P.widgetTop;
                                break;
                        }

                        if (pref != null) {
                            P.appPrefs.edit().putInt(pref, value).apply();
                        }
                    }
                };

        widgetSize.setOnSeekBarChangeListener(loadListener);
        widgetLeft.setOnSeekBarChangeListener(loadListener);
        widgetTop.setOnSeekBarChangeListener(loadListener);

        PopupHelper popupHelper = new PopupHelper();
        // Shown below the widget area, offset by its height, at full width; the false here is
        // passed where other popups pass P.folderBlurBack.
        popupHelper.show(widgetSettings, view, 0, widgetLayout.getHeight(), false, backLayout.getRootView(), ViewGroup.LayoutParams.MATCH_PARENT, true);
    }

    /**
     * Builds the list on a worker thread and shows it on the UI thread. A null result from
     * buildAppList means nothing is shown.
     */
    private void showAppsPopup(final View view, final boolean
            normal, final char letter) {
        final PopupHelper popupHelper =
                new PopupHelper();

        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                final View appsView = buildAppList(popupHelper, view, normal, letter);
                if (appsView != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The popup width comes from the tag set by buildAppList: WRAP_CONTENT
                            // for short lists, MATCH_PARENT otherwise.
                            popupHelper.show(appsView, view, 0,
                                    widgetLayout.getHeight(), P.folderBlurBack,
                                    widgetLayout.getRootView(),
                                    (int) appsView.getTag(), true);

                            if (P.defaultPrefs.getBoolean("letter_click_anim", false)) {
                                // The tile grows to 1.5× around its centre in 150 ms, and
                                // fillAfter keeps it enlarged; translationZ 10 draws it above its
                                // neighbours while the popup is open.
                                ScaleAnimation scaleAnimation = new
                                        ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                scaleAnimation.setDuration(150);
                                scaleAnimation.setFillAfter(true);
                                view.setTranslationZ(10);
                                view.startAnimation(scaleAnimation);
                                popupHelper.setDismissListener(new PopupHelper.DismissListener() {
                                    @Override
                                    public void onDismiss() {
                                        // On dismiss it shrinks back over 200 ms after a 100 ms
                                        // delay, and its elevation is reset 200 ms after
                                        // dismissal.
                                        ScaleAnimation scaleAnimationBack = new
                                                ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                        scaleAnimationBack.setDuration(200);
                                        scaleAnimationBack.setStartOffset(100);
                                        scaleAnimationBack.setFillAfter(true);
                                        view.startAnimation(scaleAnimationBack);
                                        view.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                view.setTranslationZ(0);
                                            }
                                        }, 200);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
        loader.start();
    }

    /**
     * Called on the loader thread. It returns the inflated popup content with its width mode as
     * tag, or null when the list is missing or empty.
     */
    private View buildAppList(final PopupHelper popupHelper, final View
            view, final boolean normal, final char letter) {
        int layoutId =
                R.layout.dup_0x7f090018;
        View appsView = LayoutInflater.from(view.getContext())
                .inflate(layoutId, null, false);

        RecyclerView rv =
                appsView
                        .findViewById(R.id.app_layout);
        rv.
                setVerticalScrollBarEnabled(true);

        int popupTag =
                ViewGroup.LayoutParams.WRAP_CONTENT;
        // Four columns by default; a shorter list gets one column per item.
        GridLayoutManager glm = new GridLayoutManager(
                this, 4, RecyclerView.VERTICAL,
                false);

        AppListAdapter adapter = null;
        List<ItemData> list = null;
        if (normal) {
            if ('*' == letter) {
                list = P.iconCache.getApps();if(list==null)return null;
            } else if ('?' == letter) {
                list = P.iconCache.getAppsMatching(unusedLetters);if(list==null)return null;
            } else if ('\u2606' == letter) {
                list = P.iconCache.getFavorites();if(list==null)return null;
            } else {
                list = P.iconCache.getAppsByLetter(letter);if(list==null)return null;
            }
            if (list.size() < 1) {
                return null;
            }

            adapter = new AppListAdapter(list, lettersPage,
                    true, false, backLayout) {
                @Override
                void onItemOpened(ItemData data) {
                    popupHelper.dismiss();
                    if (P.recentBar) {
                        // Opening an app dismisses the popup; the dock is rebuilt only when
                        // addToRecents returns true.
                        if (P.iconCache.addToRecents(data)) {
                            refreshDock();
                        }
                    }
                }

                @Override
                void onDataChanged() {
                    popupHelper.dismiss();
                }
            };
            // Example: 3 apps give 3 columns and a wrap-width list; 4 or more keep 4 columns and a
            // full-width popup.
            if (list.size() < 4) {
                glm.setSpanCount(list.size());

                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) rv.getLayoutParams();

                params.width =
                        ViewGroup.LayoutParams.WRAP_CONTENT;
                rv.setLayoutParams(params);
                popupTag =
                        ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                popupTag =
                        ViewGroup.LayoutParams.MATCH_PARENT;
            }

        } else {
            List<AppEntry> contacts;
            if ('*' == letter) {
                contacts = P.contactsCache.getEntries();
            } else if ('?' == letter) {
                contacts = P.contactsCache.getEntriesMatching(unusedLetters);
            } else {
                contacts = P.contactsCache.getEntriesByLetter(letter);
            }
            // A null contact list shows a toast, posted to the UI thread because this method runs
            // on the loader thread.
            if (contacts == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.dup_0x7f0a00d6, Toast.LENGTH_SHORT).show();
                    }
                });
                return null;
            }
            if (contacts.size() < 1) {
                return null;
            }

            adapter = new AppListAdapter(contacts, lettersPage) {
                @Override
                void onItemOpened(ItemData data) {
                    popupHelper.dismiss();
                }

                @Override
                void onDataChanged() {

                }
            };
            if (contacts.size() < 4) {
                glm.setSpanCount(contacts.size());
                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) rv.getLayoutParams();

                params.width =
                        ViewGroup.LayoutParams.WRAP_CONTENT;
                rv.setLayoutParams(params);
                popupTag =
                        ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                popupTag =
                        ViewGroup.LayoutParams.MATCH_PARENT;
            }

        }
        rv.setLayoutManager(glm);
        rv.setAdapter(adapter);
        appsView.setTag(popupTag);
        return appsView;
    }

    /**
     * If any activity handles the caged-apps action, it is started with request code 83 and
     * loadData runs from onActivityResult; otherwise loading starts now.
     */
    private void checkCagedAppsThenLoad() {
        Intent caged_apps = new Intent("me.pelmevex.appcage.allcagedapp");
        caged_apps.addCategory(Intent.CATEGORY_DEFAULT);
        List<ResolveInfo> list =
                getPackageManager().queryIntentActivities(caged_apps, PackageManager.GET_META_DATA);
        if (list.size() > 0) {
            try {
                startActivityForResult(caged_apps, 83);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            loadData();
        }
    }

    private void setupWidgets() {
        // The host manager is created once and reused when onRestart calls this method again.
        if (widgetManager == null) {
            widgetManager = new WidgetHostManager(this);
        }

        widgetLayout = findViewById(R.id.widget_layout);
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) widgetLayout.getLayoutParams();

        // The widget area height is a percentage of the full display height. Example: a 2400 px
        // tall display with "30" gives 720 px.
        int widgetLayoutHeightPercent = Integer.parseInt(P.defaultPrefs
                .getString("widget_layout_height", "30"));
        Point point = new Point();

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealSize(point);

        int maxHeight = point.y * widgetLayoutHeightPercent / 100;
        params.height = maxHeight;
        widgetLayout.setLayoutParams(params);

        // -1 means no widget, 0 the built-in info view and a positive value a hosted widget.
        P.widgetId =
                P.appPrefs.getInt("widget1",
                        -1);

        widgetLayout.setAlpha(
                P.letterAlpha);
        loadWidget(P.widgetId);
    }

    /**
     * Replaces any current child, so the area holds at most one widget, scaled by P.widgetSize /
     * 50 on both axes. Id 0 builds the info view and saves 0 as the widget id.
     */
    private void loadWidget(int wid) {
        if (wid == -1) {
            return;
        }
        View widgetView;
        if (wid == 0) {
            InfoViewFactory infoViewFactory = new InfoViewFactory();
            widgetView = infoViewFactory.createInfoView(this, true);
            widgetManager.saveWidgetId(wid);
        } else {
            widgetView = widgetManager.createWidgetView(wid);
        }
        if (widgetView != null) {
            widgetView.setScaleX(P.widgetSize / 50f);
            widgetView.setScaleY(P.widgetSize / 50f);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (widgetLayout.getChildCount() > 0) {
                widgetLayout.removeAllViews();
            }
            widgetLayout.addView(widgetView,
                    params);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int
            resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 80) {
            // The picker result does not carry the id; the one allocated before the picker started
            // (P.widgetId) is loaded or released.
            if (resultCode == RESULT_OK) {
                loadWidget(P.widgetId);
            } else {
                if (widgetManager != null) {
                    widgetManager.removeWidget(P.widgetId);
                }
            }
        }
        else if (requestCode == 83) {
            // A null extra gives an empty string in P, while putString with null removes the
            // stored key. loadData runs for every result of request 83.
            if (resultCode == RESULT_OK) {
                String results = data.getStringExtra("components");
                if (results == null) {
                    P.cagedApps = "";
                } else {
                    P.cagedApps = results;
                }
                P.appPrefs.edit().putString(
                        PrefKeys.keyCagedApps, results).apply();
            }
            loadData();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[]
            permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,
                permissions,
                grantResults);
        // Calls back into the request method so contacts start loading once it returns true.
        if (requestCode == 81)
        {
            requestContactsPermission();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The reload runs on a worker thread and posts initViews when done; settingsChanged stays
        // set until it is handled further down.
        if (P.appsChanged || P.settingsChanged) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    P.appsChanged = false;
                    P.iconCache.reload(EA.this);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initViews();
                        }
                    });
                }
            });
            thread.start();
        }

        // A change in pages rebuilds the widget area and the whole pager at once, on the UI
        // thread.
        if (P.pagesChanged) {
            setupWidgets();
            initViews();
            P.pagesChanged = false;
        }

        // Only hosted widgets (id > 0) listen for updates; onStop stops them again.
        if (widgetManager != null) {
            if (P.widgetId > 0) {
                widgetManager.startListening();
            }
        }

        // The built-in info widget is rebuilt on every restart.
        if (P.widgetId == 0) {
            loadWidget(P.widgetId);
        }

        if (P.lettersChanged || P.letterBackgroundChanged) {
            refreshLetters();
            P.lettersChanged = false;
            P.letterBackgroundChanged = false;
        }

        if (P.favoritesChanged) {
            refreshFavorites();
            P.favoritesChanged = false;
        }

        if (P.contactsPermissionNeeded) {
            requestContactsPermission();
            P.contactsPermissionNeeded = false;
        }

        if (P.dockChanged) {
            setupDock();
            P.dockChanged = false;
        }
        if (P.backgroundImageChanged) {
            loadBackground(-1);
            P.backgroundImageChanged = false;
        }

        if (P.statusBarChanged) {
            setImmersive(P.darkStatusBar);
            P.statusBarChanged = false;
        }

        // The folder theme is applied again; when the dock uses a background, setupDock is rerun.
        if (P.settingsChanged) {
            setTheme(P.darkFolder ?
                    R.style._rr0 : R.style.AppTheme);
            P.settingsChanged = false;

            if (P.recentBar) {
                if (P.recentBarBkg) {
                    setupDock();
                }
            }
        }

        // Runs last, so a change of day or night period is applied on each return to the screen.
        updateDayNight();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        goToStartPage();
    }

    /**
     * Page 1 is chosen only when the favourites page exists and is marked as main; any exception
     * from setCurrentItem is printed and ignored.
     */
    private void goToStartPage() {
        int defValue = 0;
        if (P.favoritePageSwitch && P.setMainFavorite) {
            defValue = 1;
        }
        try {
            pager.setCurrentItem(defValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * super is not called, so back never finishes this activity; in editing mode it does nothing.
     */
    @Override
    public void onBackPressed() {
        if (!P.layoutEditing) {
            goToStartPage();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // lastTime is passed to updateThumbnail before it is reset; the work runs on its own
        // thread.
        if (P.lastTime != 0) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits 1200 ms when lastTime is positive and 300 ms when it is
                        // negative, then updates the thumbnail and resets the value to 0 so this
                        // runs once.
                        Thread.sleep(P.lastTime > 0 ? 1200 : 300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    PinLayout pinLayout = findViewById(R.id.pin_layout);
                    new SharedImageLoader().updateThumbnail(pinLayout, P.lastTime);
                    P.lastTime = 0;
                }
            });
            thread.start();
        }
    }

    /**
     * Stops widget host updates for hosted widgets and returns to the start page, unless the
     * layout is being edited.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (widgetManager != null) {
            if (P.widgetId > 0) {
                widgetManager.stopListening();
            }
        }
        if (!P.layoutEditing) {
            goToStartPage();
        }
    }
}
