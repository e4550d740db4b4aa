/*
 * Returns the display's size in pixels, read through WindowManager into a new Point on each call,
 * so a caller may change the result freely.
 */
package me.pelmevex.letterslauncher;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class ScreenColumnCounter {
    /**
     * The real size of the default display, system bars included.
     */
    public Point getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        windowManager.getDefaultDisplay().getRealSize(point);
        return point;
    }
}
