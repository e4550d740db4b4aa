/*
 * Obtains the LauncherApps service once, caches it in a static field and registers a callback the
 * first time. The callback keeps P.iconCache in step with installs and removals, running each
 * update on a new thread. Packages in the hidden list or the caged list are skipped. The context
 * of the first caller is held by the callback and used for later additions, and the changed,
 * available and unavailable events are ignored.
 */
package me.pelmevex.letterslauncher;

import android.content.Context;
import android.content.pm.LauncherApps;
import android.os.UserHandle;

public class LauncherAppsManager {
    private static LauncherApps launcherApps;

    public static LauncherApps getLauncherApps(Context c) {
        if (launcherApps == null) {
            launcherApps = (LauncherApps) c.getSystemService(Context.LAUNCHER_APPS_SERVICE);
            launcherApps.registerCallback(new LauncherApps.Callback() {
                @Override
                public void onPackageRemoved(String packageName, UserHandle user) {
                    // 제외 목록에 있는 패키지는 생략
                    if (("&" + P.hiddenApps).contains("&" + packageName + "&") || (P.cagedApps + "com.lbe.security.miui/").contains(packageName + "/")) return;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            P.iconCache.removePackage(packageName);
                        }
                    }).start();
                }

                @Override
                public void onPackageAdded(String packageName, UserHandle user) {
                    if (("&" + P.hiddenApps).contains("&" + packageName + "&") || (P.cagedApps + "com.lbe.security.miui/").contains(packageName + "/")) return;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            P.iconCache.addPackageApps(c, packageName);
                        }
                    }).start();
                }

                @Override
                public void onPackageChanged(String packageName, UserHandle user) {

                }

                @Override
                public void onPackagesAvailable(String[] packageNames, UserHandle user, boolean replacing) {

                }

                @Override
                public void onPackagesUnavailable(String[] packageNames, UserHandle user, boolean replacing) {

                }
            });
        }
        return launcherApps;
    }
}
