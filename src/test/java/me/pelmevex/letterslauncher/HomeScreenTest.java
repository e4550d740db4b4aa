/*
 * Starts home through Host, which returns only once the letter grid has children, then checks that
 * the grid holds one child per character of the default letters string, each a TextView showing
 * that character at the same index.
 */
package me.pelmevex.letterslauncher;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Test
    public void homeShowsOneCellForEachDefaultLetter() {
        Activity home = Host.startHome().get();
        String letters = home.getString(R.string.custom_letters_default);
        ViewGroup grid = home.findViewById(R.id.letter_layout);
        assertEquals(letters.length(), grid.getChildCount());
        for (int i = 0; i < letters.length(); i++) {
            assertEquals(letters.substring(i, i + 1), ((TextView) grid.getChildAt(i)).getText().toString());
        }
    }
}
