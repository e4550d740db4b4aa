/*
 * Activity that lists launchable apps and shortcut-creating activities so the user can pick one.
 * The "from_flag" extra sets the mode. MODE_ALL shows user apps, system apps and shortcuts pages;
 * MODE_APPS shows only the two app pages; MODE_SHORTCUTS shows only shortcuts. onCreate starts the
 * hint animation and binds the tabs, loads apps on a worker thread, then builds the pager and
 * hides the hint on the UI thread. Tab clicks and page swipes both call selectTab, so the
 * highlight follows the current page. A result for request code 5 is passed back as shortcut
 * extras.
 */
package me.pelmevex.letterslauncher;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class AA extends Activity {
    /**
     * Mode values as read from the "from_flag" intent extra; MODE_ALL (0) is the default.
     */
    static int MODE_APPS = 1;
    static int MODE_SHORTCUTS = 2;
    static int MODE_ALL = 0;
    /**
     * Filled by loadApps on the worker thread. setupPager reads it only after loading, through the
     * runOnUiThread post.
     */
    private List<AppInfo> userApps = new ArrayList<>();
    private List<AppInfo> systemApps = new ArrayList<>();
    private PackageManager packageManager;
    private TextView tabFirst;
    private TextView tabSecond;
    private TextView tabThird;
    private ViewPager pager;
    private ImageView hintView;
    private int mode;

    private RecyclerView createPage(List<AppInfo> data) {
        RecyclerView recyclerView = (RecyclerView) LayoutInflater.from(this).inflate(R.layout.dup_0x7f09001e, null);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // The adapter receives the mode as well as the list, so rows can act differently per mode.
        recyclerView.setAdapter(new AppListAdapter2(data, this, mode));
        return recyclerView;
    }

    private void setupPager() {
        pager = findViewById(R.id.dup_0x7f070027);
        List<View> list = new ArrayList<>();
        // Pages are added in order: user apps, system apps, shortcuts. In MODE_SHORTCUTS the
        // shortcut page is at position 0.
        if (mode == MODE_ALL || mode == MODE_APPS) {
            list.add(createPage(userApps));
            list.add(createPage(systemApps));
        }

        if (mode == MODE_ALL || mode == MODE_SHORTCUTS) {
            // Shortcuts are queried here on the UI thread, not on the worker thread that loaded
            // the apps.
            list.add(createPage(loadShortcuts()));
        }

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                View shape;
                // Position is mapped to a tab by index. Any position of 2 or more highlights
                // tabThird.
                if (position == 0) {
                    shape = tabFirst;
                } else if (position == 1) {
                    shape = tabSecond;
                } else {
                    shape = tabThird;
                }
                selectTab(shape);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        ListPagerAdapter adapter = new ListPagerAdapter(list);
        pager.setAdapter(adapter);
    }

    private void selectTab(View v) {
        List<TextView> all = new ArrayList<>();
        all.add(tabFirst);
        all.add(tabSecond);
        all.add(tabThird);

        int black = getResources().getColor(R.color.dup_0x7f04000d);
        int white = getResources().getColor(R.color.dup_0x7f040006);
        for (TextView tv : all) {
            // Views are compared by identity. The matching tab gets the highlight background and
            // white text; the others get no background and black text.
            if (tv == v) {
                tv.setBackgroundResource(R.drawable.dup_0x7f060048);
                tv.setTextColor(white);
            } else {
                tv.setBackground(null);
                tv.setTextColor(black);
            }
        }
    }

    private void showHint() {
        // hintView is assigned only here, so hideHint must run after showHint.
        hintView = findViewById(R.id.dup_0x7f070088);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.dup_0x7f010008);
        hintView.startAnimation(animation);
    }

    private void hideHint() {
        hintView.clearAnimation();
        hintView.setVisibility(View.GONE);
    }

    private void bindTabs() {
        tabFirst = findViewById(R.id.dup_0x7f0700d0);
        tabSecond = findViewById(R.id.dup_0x7f0700c4);
        tabThird = findViewById(R.id.dup_0x7f0700bc);

        // MODE_APPS has only two pages, so the third tab is hidden.
        if (mode == MODE_APPS) {
            tabThird.setVisibility(View.GONE);
        }

        // In MODE_SHORTCUTS the method returns here, so the tabs get no click listeners and this
        // view is not made visible.
        if (mode != MODE_SHORTCUTS) {
            findViewById(R.id.dup_0x7f0700c5).setVisibility(View.VISIBLE);
        } else {
            return;
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(view);
                // pager is null until setupPager runs after the background load; a click before
                // then only changes the highlight.
                if (pager != null) {
                    if (view == tabFirst) {
                        pager.setCurrentItem(0, true);
                    } else if (view == tabSecond) {
                        pager.setCurrentItem(1, true);
                    } else {
                        pager.setCurrentItem(2, true);
                    }
                }
            }
        };

        tabFirst.setOnClickListener(listener);
        tabSecond.setOnClickListener(listener);
        tabThird.setOnClickListener(listener);
    }

    /**
     * Serves prebuilt views. Each view is its own page key, which is why isViewFromObject compares
     * by identity.
     */
    private class ListPagerAdapter extends PagerAdapter {
        List<View> views;

        ListPagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    private class AppNameComparator implements Comparator {
        public final int compareLabels(AppInfo first, AppInfo second) {
            // Labels are ordered with the Collator for Locale.CHINA, and a Collator instance is
            // fetched on every comparison.
            return Collator.getInstance(Locale.CHINA).compare(first.label, second.label);
        }

        @Override
        public final int compare(Object first, Object second) {
            return compareLabels((AppInfo) first, (AppInfo) second);
        }
    }

    private void loadApps() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Only activities in the main launcher category are listed, one AppInfo per activity, so
        // an app with several launcher activities appears several times.
        List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);

        for (ResolveInfo r : apps) {
            AppInfo app = new AppInfo();
            app.label = r.loadLabel(packageManager) + "";
            app.packageName = r.activityInfo.packageName;
            app.icon = r.loadIcon(packageManager);
            app.activityName = r.activityInfo.name;
            app.selected = false;
            // Activities of apps with the FLAG_SYSTEM bit go to the system page; all others go to
            // the user page.
            if ((r.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                systemApps.add(app);
            } else {
                userApps.add(app);
            }
        }

        // Both lists are sorted once, after all entries are added.
        Collections.sort(userApps, new AppNameComparator());
        Collections.sort(systemApps, new AppNameComparator());
    }

    private List<AppInfo> loadShortcuts() {
        List<AppInfo> shortcuts = new ArrayList<>();
        shortcuts.clear();

        Intent shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        // MATCH_ALL asks the package manager for every activity that handles
        // ACTION_CREATE_SHORTCUT.
        List<ResolveInfo> shortcutList = packageManager.queryIntentActivities(shortcutIntent, PackageManager.MATCH_ALL);

        for (ResolveInfo r : shortcutList) {
            AppInfo app = new AppInfo();
            app.icon = r.activityInfo.loadIcon(packageManager);
            app.label = r.activityInfo.loadLabel(packageManager) + "";
            app.packageName = r.activityInfo.packageName;
            app.activityName = r.activityInfo.name;
            // Shortcut entries start selected, unlike app entries from loadApps.
            app.selected = true;
            shortcuts.add(app);
        }
        return shortcuts;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 5 is handled. On RESULT_OK with extras, the extras bundle is returned
        // under "shortcut_extras" with "is_shortcut" true and the activity finishes; otherwise it
        // stays open.
        if (requestCode == 5) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    Intent intent = new Intent();
                    intent.putExtra("is_shortcut", true);
                    intent.putExtra("shortcut_extras", bundle);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._rr0);

        // A missing extra falls back to MODE_ALL.
        mode = getIntent().getIntExtra("from_flag", MODE_ALL);

        if (mode == MODE_APPS) {
            setTitle(R.string.dup_0x7f0a00b4);
        } else if (mode == MODE_SHORTCUTS) {
            setTitle(R.string.dup_0x7f0a0007);
        }

        packageManager = getPackageManager();

        showHint();

        bindTabs();

        // The package query runs off the UI thread; view work is posted back because views may
        // only be touched on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadApps();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupPager();
                        hideHint();
                    }
                });
            }
        }).start();

        ActionBar actionBar = this.getActionBar();
        // requireNonNull throws if the theme gives this activity no action bar.
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow behaves like the back button; the item is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
