/*
 * Robolectric tests that drive the home screen's widget area through its own menus and screens. A
 * long press on back_layout opens a popup menu, and its "Add widget" entry starts WidgetPicker for
 * a result with request code 80. A test builds the picker from that same intent, clicks a row, and
 * sends the result back to home through receiveResult. Row 0 gives the info view (time, date,
 * weekday, note), and the other rows are installed widget providers. Saved state is checked by
 * starting a second home activity and reading what it restores.
 */
package me.pelmevex.letterslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WidgetAreaTest {

    /**
     * Each call long-presses back_layout to open a fresh popup, then returns the view in it whose
     * text matches, so a stale popup is never clicked.
     */
    private static View menuEntry(Activity home, String text) {
        View back = home.findViewById(R.id.back_layout);
        return Host.withText(Host.awaitPopup(() -> HomeJobsTest.pressLong(back)), text);
    }

    /**
     * Opens the widget picker from the menu and returns its request, with the picker started.
     */
    private static ShadowActivity.IntentForResult openPicker(Activity home) {
        menuEntry(home, "Add widget").performClick();
        Host.topWindow();
        // Robolectric removes this request from its queue, so the next call returns the next
        // activity started for a result.
        return shadowOf(home).getNextStartedActivityForResult();
    }

    private static WidgetPicker startPicker(ShadowActivity.IntentForResult request) {
        // Home must use code 80, or the result would not reach its widget handling.
        assertEquals(80, request.requestCode);
        // The picker is built from the home's own intent, so it sees whatever extras home put
        // there.
        return Robolectric.buildActivity(WidgetPicker.class, request.intent).setup().get();
    }

    private static ViewGroup pickerRows(WidgetPicker picker) {
        return picker.findViewById(R.id.dup_0x7f0700da);
    }

    /**
     * The system hands out widget ids; here its shadow is told which one to hand out.
     */
    private static android.appwidget.AppWidgetHost widgetHost(Activity home) throws ReflectiveOperationException {
        // Reads the activity's private widgetManager field and then that object's private host
        // field; renaming either one makes this throw NoSuchFieldException.
        java.lang.reflect.Field manager = EA.class.getDeclaredField("widgetManager");
        manager.setAccessible(true);
        java.lang.reflect.Field host = WidgetHostManager.class.getDeclaredField("host");
        host.setAccessible(true);
        return (android.appwidget.AppWidgetHost) host.get(manager.get(home));
    }

    /**
     * Row 0 is the info view, so this leaves home showing desk_time, desk_date, dayofweek and
     * note_text.
     */
    private static Activity homeWithInfoView() {
        Activity home = Host.startHome().get();
        ShadowActivity.IntentForResult request = openPicker(home);
        WidgetPicker picker = startPicker(request);
        pickerRows(picker).getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The data is null, so home has to act on what it stored when the picker opened, not on
        // the result's extras.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null);
        Host.topWindow();
        return home;
    }

    @Test
    public void theInfoViewShowsTimeDateWeekdayAndNoteAndIsRestored() {
        // reloadPrefs makes the saved note visible before home starts and builds the info view.
        Host.prefs().putString("note_text", "Water the plants").commit();
        Host.reloadPrefs();
        Activity home = homeWithInfoView();
        ClockInfo clock = new ClockInfo();
        assertEquals(clock.getTimeText(), ((TextView) home.findViewById(R.id.desk_time)).getText().toString());
        assertEquals(clock.getDateText(), ((TextView) home.findViewById(R.id.desk_date)).getText().toString());
        assertEquals(clock.getWeekdayText(), ((TextView) home.findViewById(R.id.dayofweek)).getText().toString());
        // The view adds a "✎ " prefix, while the stored preference keeps the raw text (see the
        // last assertion of the next test).
        assertEquals("✎ Water the plants", ((TextView) home.findViewById(R.id.note_text)).getText().toString());
        // The info view is saved as widget id 0, and an app widget is saved under its allocated
        // id.
        assertEquals(0, P.appPrefs.getInt("widget1", -1));

        // The second home rebuilds the widget area from the saved widget1 value.
        Activity again = Host.startHome().get();
        assertNotNull(again.findViewById(R.id.desk_time));
    }

    @Test
    public void theNoteIsEditedFromTheInfoView() {
        Activity home = homeWithInfoView();
        TextView note = home.findViewById(R.id.note_text);
        View editor = Host.awaitPopup(note::performClick);
        ((EditText) editor.findViewById(R.id.note_text)).setText("Call mum");
        // Cancel drops the edit, so the shown note keeps its old text.
        editor.findViewById(R.id.popup_menu_cancel).performClick();
        assertFalse(note.getText().toString().contains("Call mum"));

        editor = Host.awaitPopup(note::performClick);
        EditText text = editor.findViewById(R.id.note_text);
        text.setText("first line\nsecond line");
        // "first line" takes indices 0 to 9 and the newline index 10, so index 14 falls inside
        // "second line" (11 to 22). A long click with no selection selects that whole line.
        text.setSelection(14);
        text.performLongClick();
        assertEquals("second line", text.getText().subSequence(text.getSelectionStart(), text.getSelectionEnd()).toString());
        // If a selection already exists, a long click copies it instead, so indices 0 to 5 put
        // "first" on the clipboard.
        text.setSelection(0, 5);
        text.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("first", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        editor.findViewById(R.id.popup_menu_ok).performClick();
        assertEquals("✎ first line\nsecond line", note.getText().toString());
        assertEquals("first line\nsecond line", P.appPrefs.getString("note_text", null));
    }

    @Test
    public void anAppWidgetIsBoundShownReleasedWhenCancelledAndRemoved() throws ReflectiveOperationException {
        // The picker takes the row label "Clock" from this installed app.
        ComponentName clockApp = Host.installApp("com.clock", "Clock");
        AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
        provider.provider = new ComponentName("com.clock", "com.clock.Widget");
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        shadowOf(widgets).addInstalledProvider(provider);
        shadowOf(widgets).setAllowedToBindAppWidgets(true);
        Activity home = Host.startHome().get();
        // The shadow host hands out 7 as the next id.
        shadowOf(widgetHost(home)).setAppWidgetIdToAllocate(7);

        ShadowActivity.IntentForResult cancelled = openPicker(home);
        // Opening the picker already allocates an id, before any choice is made. Cancelling must
        // release it, which leaves -1.
        assertTrue(P.widgetId > 0);
        shadowOf(home).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        assertEquals(-1, P.widgetId);

        ShadowActivity.IntentForResult request = openPicker(home);
        int allocated = P.widgetId;
        WidgetPicker picker = startPicker(request);
        // There are two rows: the info view at index 0 and the Clock provider at index 1.
        assertEquals(2, pickerRows(picker).getChildCount());
        assertNotNull(Host.withText(pickerRows(picker), "Clock"));
        pickerRows(picker).getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null);
        ViewGroup area = home.findViewById(R.id.widget_layout);
        assertTrue(area.getChildAt(0) instanceof AppWidgetHostView);
        assertEquals(allocated, ((AppWidgetHostView) area.getChildAt(0)).getAppWidgetId());
        assertEquals(allocated, P.appPrefs.getInt("widget1", -1));

        // Removing empties widget_layout and deletes the widget1 key, rather than writing a value
        // to it.
        menuEntry(home, "Remove widget").performClick();
        assertEquals(0, area.getChildCount());
        assertFalse(P.appPrefs.contains("widget1"));

        // Without the right to bind, the system asks first; once bound, the configure screen runs.
        provider.configure = new ComponentName("com.clock", "com.clock.Configure");
        // The picker must then send ACTION_APPWIDGET_BIND itself. The test binds the id directly,
        // because the shadow runs no system dialog.
        shadowOf(widgets).setAllowedToBindAppWidgets(false);
        WidgetPicker asking = startPicker(openPicker(home));
        pickerRows(asking).getChildAt(1).performClick();
        ShadowActivity.IntentForResult bind = shadowOf(asking).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.getAction());
        shadowOf(widgets).setAllowedToBindAppWidgets(true);
        widgets.bindAppWidgetIdIfAllowed(P.widgetId, provider.provider);
        shadowOf(asking).receiveResult(bind.intent, Activity.RESULT_OK, null);
        // After the bind succeeds, the picker stays open because the provider has a configure
        // screen to start.
        assertFalse(asking.isFinishing());
        ShadowActivity.IntentForResult configure = shadowOf(asking).getNextStartedActivityForResult();
        assertEquals(provider.configure, configure.intent.getComponent());
        shadowOf(asking).receiveResult(configure.intent, Activity.RESULT_OK, null);
        // Only when the configure screen returns OK does the picker pass OK back to home.
        assertEquals(Activity.RESULT_OK, shadowOf(asking).getResultCode());
    }

    @Test
    public void widgetSlidersScaleAndMoveTheWidgetAndAreSavedOnRelease() {
        Activity home = homeWithInfoView();
        View widget = ((ViewGroup) home.findViewById(R.id.widget_layout)).getChildAt(0);
        View settings = Host.awaitPopup(() -> menuEntry(home, "Widget settings").performClick());
        SeekBar size = settings.findViewById(R.id.widget_size);
        // Touches at 80% of the track between the paddings.
        float x = size.getPaddingLeft() + (size.getWidth() - size.getPaddingLeft() - size.getPaddingRight()) * 0.8f;
        Host.touch(size, MotionEvent.ACTION_DOWN, x, size.getHeight() / 2f);
        // The scale is widgetSize / 50, so a size of 50 means no scaling.
        assertEquals(P.widgetSize / 50f, widget.getScaleX(), 0.001f);
        assertTrue(P.widgetSize > 70);
        // Nothing is saved while the finger is down; the value is stored only on ACTION_UP.
        assertFalse(P.appPrefs.contains("widget_size"));
        Host.touch(size, MotionEvent.ACTION_UP, x, size.getHeight() / 2f);
        assertEquals(P.widgetSize, P.appPrefs.getInt("widget_size", -1));
        SeekBar left = settings.findViewById(R.id.widget_left);
        // The position slider updates widgetLeft and left_value as soon as its progress changes.
        left.setProgress(20);
        assertEquals(20, P.widgetLeft);
        assertEquals("20", ((TextView) settings.findViewById(R.id.left_value)).getText().toString());

        int saved = P.widgetSize;
        Activity again = Host.startHome().get();
        Host.topWindow();
        // A fresh home applies the saved size as the widget's scale.
        assertEquals(saved / 50f, ((ViewGroup) again.findViewById(R.id.widget_layout)).getChildAt(0).getScaleX(), 0.001f);
    }

    @Test
    public void tappingTheTimeOpensTheCalendarAndTheWeekdayTheAlarms() {
        Activity home = homeWithInfoView();
        home.findViewById(R.id.layout_hour).performClick();
        // Each getNextStartedActivity call removes one intent, so the second call sees the alarms
        // intent.
        Intent calendar = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, calendar.getAction());
        assertEquals("time/epoch", calendar.getType());
        home.findViewById(R.id.dayofweek).performClick();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(home).getNextStartedActivity().getAction());
    }
}
