/*
 * Every Robolectric test here goes through these helpers. launchHome resets static state, binds
 * the billing intent and starts whichever activity resolves HOME; startHome and the other waits
 * then poll the main looper until asynchronous work shows in the views. Packages go into the
 * shadow package manager before the screens that list them start, touches are dispatched straight
 * to views, and view trees are searched depth-first for texts.
 */
package me.pelmevex.letterslauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Android's part, for the start command and the tests: the billing stand-in answers the Play
 * billing intent, and the activity that answers the HOME intent is started as the system starts it.
 */
public final class Host {
    /**
     * Replaced by every launchHome before the activity starts, so it refers to the instance
     * registered by the latest launch; null before the first one.
     */
    static StandInBillingService billing;

    private Host() {
    }

    /**
     * Callers can read letters at once; if the grid never fills within waitFor's limit, the test
     * fails with an AssertionError.
     */
    static ActivityController<? extends Activity> startHome() {
        ActivityController<? extends Activity> controller = launchHome();
        waitFor(() -> controller.get().findViewById(R.id.letter_layout) != null
                && ((ViewGroup) controller.get().findViewById(R.id.letter_layout)).getChildCount() > 0);
        return controller;
    }

    /**
     * Starts home without waiting for its apps to load.
     */
    static ActivityController<? extends Activity> launchHome() {
        Application application = RuntimeEnvironment.getApplication();
        // Runs before the binding and the activity so that nothing created below sees values left
        // over from the previous test.
        newProcess(application);
        billing = new StandInBillingService();
        // Registered before setup() so that a bind made while the activity is created or resumed
        // is answered by this billing instance.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Resolved through the package manager as the system would; if no activity answers HOME,
        // resolved is null and the next line throws NullPointerException.
        ResolveInfo resolved = application.getPackageManager().resolveActivity(home, 0);
        ActivityController<? extends Activity> controller;
        try {
            // setup() drives the activity through create, start, post-create, resume and becoming
            // visible; asSubclass throws ClassCastException if the resolved class is not an
            // Activity.
            controller = Robolectric.buildActivity(
                    Class.forName(resolved.activityInfo.name).asSubclass(Activity.class), home).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return controller;
    }

    /**
     * Robolectric keeps one class loader for all tests, so the process-wide state that a new
     * process would start without is cleared here, and the package callback is registered anew.
     */
    private static void newProcess(Application application) {
        P.cagedApps = "";
        P.themeName = null;
        P.lastTime = 0;
        P.layoutEditing = false;
        P.touchMoved = P.pinTouched = P.dayApplied = P.nightApplied = P.backgroundImageChanged = false;
        P.lettersChanged = P.dockChanged = P.contactsPermissionNeeded = P.pagesChanged = P.statusBarChanged = false;
        P.appsChanged = P.settingsChanged = P.favoritesChanged = P.letterBackgroundChanged = false;
        try {
            // setAccessible lets the write through whatever the field's access modifier is, and
            // set with a null target works only because the field is static.
            java.lang.reflect.Field launcherApps = LauncherAppsManager.class.getDeclaredField("launcherApps");
            launcherApps.setAccessible(true);
            launcherApps.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or removed field fails the test at once instead of leaving the old value
            // in place.
            throw new AssertionError(e);
        }
        LauncherAppsManager.getLauncherApps(application);
    }

    /**
     * Installs an app whose launcher activity is package + ".Main", as the system's app list would
     * hold it.
     */
    static ComponentName installApp(String packageName, String label) {
        return installApp(packageName, label, 0, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Flags and a different action and category let tests install system apps or shortcut creators
     * the same way, e.g. FLAG_SYSTEM, or CREATE_SHORTCUT with DEFAULT.
     */
    static ComponentName installApp(String packageName, String label, int flags, String action, String category) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        packages.installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        // addActivityIfNotPresent hands back the existing ActivityInfo when the component is
        // already known, so the label is set in either case.
        ActivityInfo activity = packages.addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        packages.addIntentFilterForActivity(component, filter);
        return component;
    }

    /**
     * Stores settings before the launcher starts and loads them into P as its onCreate does.
     */
    static SharedPreferences.Editor prefs() {
        // Returns an uncommitted editor; the caller must commit before the launcher starts or
        // nothing is written.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    static void reloadPrefs() {
        ((P) RuntimeEnvironment.getApplication()).bi(80);
        P.loadFlags();
    }

    /**
     * The window shown last: a popup, while one is open.
     */
    static View topWindow() {
        // Idles first so pending window additions and layout have run; with no window at all,
        // get(-1) throws IndexOutOfBoundsException.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        return views.get(views.size() - 1);
    }

    /**
     * Waits for a popup to open over the windows there were before the action, and returns it.
     */
    static View awaitPopup(Runnable action) {
        // Windows are counted, so only an action that adds a window satisfies the wait; one that
        // opens none fails after waitFor's limit.
        int before = WindowManagerGlobal.getInstance().getWindowViews().size();
        action.run();
        waitFor(() -> WindowManagerGlobal.getInstance().getWindowViews().size() > before);
        return topWindow();
    }

    static void touch(View view, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        // Down time and event time are equal and metaState is 0; the event is recycled after
        // dispatch, so a view must not keep it.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        event.setLocation(x, y);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void swipe(View view, float fromX, float fromY, float toX, float toY) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    /**
     * Depth-first in child order with an exact, case-sensitive match, returning the first hit;
     * callers that call getParent on the result get a NullPointerException when nothing matches.
     */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Home shown again after a screen that changed the apps: waits until the apps are reloaded
     * and the letters built anew.
     */
    static void returnHomeAfterAppsChanged(ActivityController<? extends Activity> home) {
        // Captured before the restart so the wait can tell a rebuilt grid from the old one by
        // object identity; a new grid may still be empty while apps load, hence the child count
        // too.
        View before = home.get().findViewById(R.id.letter_layout);
        home.restart().resume();
        waitFor(() -> home.get().findViewById(R.id.letter_layout) != before
                && ((ViewGroup) home.get().findViewById(R.id.letter_layout)).getChildCount() > 0);
    }

    /**
     * Runs the main looper, its clock going on with real time, until the condition holds: for
     * work that the app hands to its own threads or delays.
     */
    static void waitFor(BooleanSupplier condition) {
        // Each round advances the looper clock 20 ms and sleeps 20 ms of real time, so 500 rounds
        // give up after about 10 s of each; the check follows the idle, so already posted work can
        // pass in the first round.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not reached");
    }

    /**
     * Waits until a picture that the app writes on its own thread has stopped growing and reads.
     */
    static void waitForPicture(java.io.File file) {
        // A one-element array because the lambda cannot assign a captured local; starting at -1
        // makes the first poll always count as growing.
        long[] length = {-1};
        waitFor(() -> {
            // Ready only when two polls in a row see the same non-zero length and the file
            // decodes: lengths 0, 4096, 9000, 9000 pass on the fourth poll.
            boolean grows = file.length() != length[0];
            length[0] = file.length();
            if (grows || length[0] == 0) {
                return false;
            }
            try {
                // decodeFile gives null for data it cannot decode; a RuntimeException from a
                // half-written file is treated the same way.
                return android.graphics.BitmapFactory.decodeFile(file.getPath()) != null;
            } catch (RuntimeException notYetWhole) {
                return false;
            }
        });
    }

    /**
     * The texts of the shown TextViews under a view, in drawing order.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // An INVISIBLE or GONE view hides its whole subtree, even children marked VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // A parent's own text comes before its children's, so the order is pre-order; empty texts
        // are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
