package me.pelmevex.letterslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    private static View letter(Activity home, String letter) {
        return Host.withText(home.findViewById(R.id.letter_layout), letter);
    }

    private static void tapItem(View popup, String label) {
        ((View) Host.withText(popup, label).getParent()).performClick();
    }

    @Test
    public void letterPopupShowsItsAppsAndStartsThemIntoTheRecentBar() {
        ComponentName alpha = Host.installApp("com.alpha", "Alpha");
        Host.installApp("com.beta", "Beta");
        Host.installApp("com.wechat", "微信");
        Activity home = Host.startHome().get();

        View popup = Host.awaitPopup(() -> letter(home, "A").performClick());
        assertNotNull(Host.withText(popup, "Alpha"));
        assertNull(Host.withText(popup, "Beta"));
        tapItem(popup, "Alpha");
        assertEquals(alpha, shadowOf(home).getNextStartedActivity().getComponent());
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.apps_grid)).getChildCount());

        // Chinese names go under the letter of their pinyin.
        assertNotNull(Host.withText(Host.awaitPopup(() -> letter(home, "W").performClick()), "微信"));
        View all = Host.awaitPopup(() -> letter(home, "*").performClick());
        assertNotNull(Host.withText(all, "Beta"));
        assertNotNull(Host.withText(all, "微信"));
    }

    @Test
    public void letterWithoutAppsOpensNothing() throws InterruptedException {
        Host.installApp("com.alpha", "Alpha");
        Activity home = Host.startHome().get();
        int windows = WindowManagerGlobal.getInstance().getWindowViews().size();
        letter(home, "Q").performClick();
        Thread.sleep(300);
        Host.topWindow();
        assertEquals(windows, WindowManagerGlobal.getInstance().getWindowViews().size());
    }
}
