/*
 * Keeps a sorted list of app entries and answers letter and initials queries against it. load
 * fetches entries through IntentFactory and sorts them so that entries sharing a first-letter key
 * sit together. getEntriesByLetter relies on that grouping to stop its scan early. Until load has
 * run, the list is null and both query methods return null.
 */
package me.pelmevex.letterslauncher;

import android.content.Context;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AppIndex {
    private Context context;
    private List<AppEntry> entries;

    AppIndex(Context cx) {
        this.context = cx;
    }

    /**
     * Orders entries only by the one-character key LetterIndex.firstLetterKey gives each label,
     * compared with an English collator, so entries with the same key compare equal.
     */
    private class InitialComparator implements Comparator {
        public int compareInitials(AppEntry lhs, AppEntry rhs) {
            return Collator.getInstance(Locale.ENGLISH).compare(
                    LetterIndex.firstLetterKey(lhs.label) + "",
                    LetterIndex.firstLetterKey(rhs.label) + "");
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareInitials((AppEntry) lhs, (AppEntry) rhs);
        }
    }

    /**
     * Orders full labels with a Chinese-locale collator; load uses it as the first, finer sort
     * pass.
     */
    private class ChineseComparator implements Comparator {
        public int compareLabels(AppEntry lhs, AppEntry rhs) {
            return Collator.getInstance(Locale.CHINA).compare(lhs.label, rhs.label);
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareLabels((AppEntry) lhs, (AppEntry) rhs);
        }
    }

    /**
     * Returns the entries for one index letter, or null before load. After upper-casing,
     * characters from '#' (0x23) through 'Z' (0x5A) are treated as index keys. Any other character
     * matches labels that contain it literally, and a null label never matches.
     */
    List<AppEntry> getEntriesByLetter(char letter) {
        if (null == entries) return null;
        letter = Character.toUpperCase(letter);
        boolean symbol = letter > 0x22 && letter < 0x5B;
        List<AppEntry> result = new ArrayList<>();
        for (AppEntry entry : entries) {
            if (symbol) {
                // In search mode a key matches when it appears anywhere in the label's index
                // letters, not only as the first one.
                if (P.searchMode) {
                    if (!LetterIndex.toIndexLetters(entry.label).contains(letter + ""))
                        continue;
                } else if (letter != LetterIndex.firstLetterKey(entry.label)) {
                    // Outside search mode the list is grouped by first-letter key. The first
                    // mismatch after a run of matches therefore ends the scan, while mismatches
                    // before the run are skipped.
                    if (result.size() > 0)
                        break;
                    else
                        continue;
                }
            } else
                if (entry.label == null
                        || !entry.label.contains(letter + "")) continue;
            result.add(entry);
        }
        return result;
    }

    /**
     * Keeps every entry whose first-letter key occurs in initials, in sorted order; for example
     * "AB" returns all entries keyed A or B.
     */
    List<AppEntry> getEntriesMatching(String initials) {
        if (null == entries) return null;
        List<AppEntry> list = new ArrayList<>();
        for (AppEntry entry : entries)
            if (initials.contains(LetterIndex.firstLetterKey(entry.label) + ""))
                list.add(entry);
        return list;
    }

    void load() {
        // Sorted before it is shown, as popups read the list on their own threads.
        List<AppEntry> loaded = IntentFactory.loadEntries(context);
        if (loaded != null) {
            // Collections.sort is stable, so this second pass groups entries by first-letter key
            // and keeps the Chinese-collator order inside each group.
            Collections.sort(loaded, new ChineseComparator());
            Collections.sort(loaded, new InitialComparator());
        }
        // entries is assigned only after sorting, so readers never see an unsorted list; a null
        // load result leaves entries null.
        entries = loaded;
    }

    List<AppEntry> getEntries() {
        return this.entries;
    }
}
