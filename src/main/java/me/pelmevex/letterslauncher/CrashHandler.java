/*
 * Installs itself as the default uncaught exception handler and remembers the previous one. On a
 * crash it copies the SDK level and stack trace to the clipboard and shows a toast from a fresh
 * looper thread. It then waits three seconds and hands the exception on to the previous handler.
 */
package me.pelmevex.letterslauncher;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    CrashHandler(Context context) {
        this.context = context;
    }

    void install() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Starts with the message, which is the text "null" when there is none, then one frame per
     * line; causes are not included.
     */
    private String formatStackTrace(Throwable ex) {
        StringBuilder s = new StringBuilder();
        s.append(ex.getMessage()).append("\n");
        for (StackTraceElement line : ex.getStackTrace())
            s.append(line.toString()).append("\n");
        return s.toString();
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Preparing a Looper lets this new thread show the toast, and looping keeps it
                // alive to display it, apart from the crashing thread.
                Looper.prepare();
                ClipboardHelper clipboardHelper = new ClipboardHelper();
                clipboardHelper.copyToClipboard(context, "sdk_int:" + Build.VERSION.SDK_INT + "\n" + formatStackTrace(e));
                Toast.makeText(context,
                        R.string.alert, Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }).start();

        // The crashing thread waits three seconds so the toast can appear before the previous
        // handler runs.
        SystemClock.sleep(3000);
        if (null != defaultHandler) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
