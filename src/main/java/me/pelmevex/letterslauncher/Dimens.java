/*
 * Converts dp to pixels by display density and truncates: 3 dp at density 2.625 is 7.875, returned
 * as 7.
 */
package me.pelmevex.letterslauncher;

import android.content.Context;
import android.util.TypedValue;

class Dimens {
    static int toPixels(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
