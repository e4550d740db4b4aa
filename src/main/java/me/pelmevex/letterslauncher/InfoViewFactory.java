/*
 * Builds the home screen's text panel of time, date, weekday and a note line, styles it from the
 * shared P settings and wires its taps. The hour area opens a calendar view, the weekday opens the
 * alarms list and the note opens a popup editor. The note line shows either a day countdown, when
 * the "31420" preference is on, or the saved P.noteText. showNoteEditor writes through to
 * P.noteText and the app preferences, so an edit shows at once.
 */
package me.pelmevex.letterslauncher;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import me.pelmevex.utils.PopupHelper;
import me.pelmevex.utils.PrefKeys;

public class InfoViewFactory {
    /**
     * Opens a popup editor for the note text. OK stores the text in P.noteText, persists it
     * under PrefKeys.keyNoteText and shows it with a "✎ " prefix. Cancel changes nothing.
     */
    private void showNoteEditor(TextView noteView) {
            final PopupHelper popupHelper = new PopupHelper();
            View view = View.inflate(noteView.getContext(), R.layout.item_note, null);
            final EditText editText = view.findViewById(R.id.note_text);
            TextView cancel = view.findViewById(R.id.popup_menu_cancel);
            TextView ok = view.findViewById(R.id.popup_menu_ok);
            // The editor starts from the current P.noteText.
            editText.setText(P.noteText);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel and OK share this listener; only OK writes anything, and both close
                    // the popup.
                    switch (v.getId()) {
                        case R.id.popup_menu_cancel:
                            break;
                        case R.id.popup_menu_ok:
                            P.noteText = editText.getText().toString();
                            P.appPrefs.edit().putString(PrefKeys.keyNoteText, P.noteText).apply();
                            // Saving an empty note shows a bare "✎ " here, although createInfoView
                            // leaves the line untouched for an empty note; text saved while a
                            // countdown is shown replaces it until the panel is built again.
                            noteView.setText("✎ " + P.noteText);
                            break;
                    }
                    popupHelper.dismiss();
                }
            };
            cancel.setOnClickListener(onClickListener);
            ok.setOnClickListener(onClickListener);
            editText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press with a selection copies it; without one it selects the line
                    // around the cursor, so a second long press copies that line.
                    int selectionStart = editText.getSelectionStart();
                    int selectionEnd = editText.getSelectionEnd();
                    String str = editText.getText().toString();
                    if (selectionEnd - selectionStart > 0) {
                        ClipboardManager clipboard = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText(null, str.substring(selectionStart, selectionEnd));
                        clipboard.setPrimaryClip(clipData);
                        Toast.makeText(v.getContext().getApplicationContext(), v.getContext().getString(R.string.run_in_background_copy_to_clipboard) + str.substring(selectionStart, selectionEnd), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    // No selection: select the whole line around the cursor
                    int selectStart = 0;
                    // Scans back from the character before the cursor to the previous newline; the
                    // line starts just after it, or at 0. Example: "ab\ncd" with the cursor at 4
                    // stops at the newline at index 2, giving a start of 3.
                    for (int i = selectionStart - 1; i >= 0; i--) {
                        if (i < str.length() && str.charAt(i) == '\n') {
                            selectStart = i + 1;
                            break;
                        }
                    }
                    int selectEnd = str.length();
                    // Scans forward to the next newline, or to the end; in the same example no
                    // newline follows, so the end is 5 and "cd" is selected. With a cursor of -1
                    // the first loop never runs and this one skips index -1, selecting the first
                    // line.
                    for (int i = selectionStart; i < str.length(); i++) {
                        if (i >= 0 && str.charAt(i) == '\n') {
                            selectEnd = i;
                            break;
                        }
                    }
                    // Returning true consumes the long press, so the EditText's own long-press
                    // handling does not run.
                    editText.setSelection(selectStart, selectEnd);
                    return true;
                }
            });
            // The -1 passed here is the value of ViewGroup.LayoutParams.MATCH_PARENT, and the y
            // offset is the note's bottom edge.
            popupHelper.show(view, noteView, 0, noteView.getBottom(), P.folderBlurBack, noteView.getRootView(), -1, true);
    }
    public View createInfoView(final Context context, boolean withData) {
        View infoView = View.inflate(context, R.layout.view_letters, null);
        // Without data the bare layout is returned with no text, styling or listeners.
        if (!withData) {
            return infoView;
        }
        LinearLayout l_hour = infoView.findViewById(R.id.layout_hour);
        final TextView time = infoView.findViewById(R.id.desk_time);
        final TextView date = infoView.findViewById(R.id.desk_date);
        final TextView weekDay = infoView.findViewById(R.id.dayofweek);
        final TextView noteView = infoView.findViewById(R.id.note_text);

        final ClockInfo clockInfo = new ClockInfo();
        time.setText(clockInfo.getTimeText());
        date.setText(clockInfo.getDateText());
        weekDay.setText(clockInfo.getWeekdayText());

        // When the "31420" flag is on, the note line shows the day count to the time stored under
        // "31422", formatted with the text under "31421".
        if (P.defaultPrefs.getBoolean("31420", false)) {
            String daysText = P.defaultPrefs.getString("31421", "");
            // The format always ends up with a %d: "Days left: " becomes "Days left: %d", and the
            // empty default becomes "%d".
            if (daysText == null) {
                daysText = "%d";
            } else if (!daysText.contains("%d")) {
                daysText += "%d";
            }
            long daysTime = P.defaultPrefs.getLong("31422", 0) - System.currentTimeMillis();
            // Days are whole-day truncation toward zero plus one for any future time: 36 hours
            // ahead gives 1 + 1 = 2, exactly now gives 0, and 36 hours past gives -1.
            int day = (int) (daysTime / 1000 / 60 / 60 / 24 + (daysTime > 0 ? 1 : 0));
            noteView.setText(String.format(daysText, day));
        } else if (P.noteText != null && !"".equals(P.noteText)) {
            String noteText;
            // A note of one space is shown as-is without the pencil prefix, so the line looks
            // blank.
            if (" ".equals(P.noteText)) {
                noteText = P.noteText;
            } else {
                noteText = "✎ " + P.noteText;
            }
            noteView.setText(noteText);
        }

        if (P.lettersTypeface != null) {
            time.setTypeface(P.lettersTypeface);
            date.setTypeface(P.lettersTypeface);
            weekDay.setTypeface(P.lettersTypeface);
            noteView.setTypeface(P.lettersTypeface);
        }

        // The shadow colour is set against the text colour: dark shadow under the default text,
        // light shadow under the dark text.
        int darkColor = 0x55000000;
        if (P.darkLetters) {
            darkColor = 0x55FFFFFF;
            time.setTextColor(0xff333333);
            date.setTextColor(0xff333333);
            weekDay.setTextColor(0xff333333);
            noteView.setTextColor(0xff333333);
            infoView.findViewById(R.id.hline).setBackgroundColor(0xff333333);
        }

        if (P.lettersShadow) {
            time.setShadowLayer(2, 2, 2, darkColor);
            date.setShadowLayer(2, 2, 2, darkColor);
            weekDay.setShadowLayer(2, 2, 2, darkColor);
            noteView.setShadowLayer(2, 2, 2, darkColor);
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                // Only the hour and weekday set an intent; the note opens the editor and leaves
                // intent null, so nothing is started for it.
                switch (v.getId()) {
                    case R.id.layout_hour:
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setDataAndType(Uri.parse("content://com.android.calendar/"), "time/epoch");
                        break;
                    case R.id.dayofweek:
                        intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
                        break;
                    case R.id.note_text:
                        showNoteEditor(noteView);
                        break;
                }
                if (intent != null) {
                    Bundle bundle = new ActivityOptionsHelper().makeOptions(v);
                    // FLAG_ACTIVITY_NEW_TASK lets the start work when context is not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(intent, bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        l_hour.setOnClickListener(onClickListener);
        weekDay.setOnClickListener(onClickListener);
        noteView.setOnClickListener(onClickListener);
        return infoView;
    }
}
