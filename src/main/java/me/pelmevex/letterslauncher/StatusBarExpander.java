/*
 * Opens the notification shade by calling the hidden StatusBarManager service through reflection;
 * any reflection or invocation failure is logged and ignored.
 */
package me.pelmevex.letterslauncher;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

public class StatusBarExpander {

    public static void expandStatusBar(Context context) {
        Object service = context.getSystemService("statusbar");
        if (service == null)
            return;
        try {
            Class<?> cls = Class.forName("android.app.StatusBarManager");
            Method expand = null;
            // Jelly Bean and earlier name the method expand(); later versions name it
            // expandNotificationsPanel().
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                expand = cls.getDeclaredMethod("expand");
            } else {
                expand = cls.getMethod("expandNotificationsPanel");
            }
            expand.setAccessible(true);
            expand.invoke(service);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
