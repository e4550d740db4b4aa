/*
 * Wraps an AppWidgetHost for the launcher's single widget slot. allocateWidgetId places a new ID
 * in P.widgetId. createWidgetView stores the ID under the "widget1" preference and starts
 * listening. removeWidget deletes the ID from the host, clears that preference and resets
 * P.widgetId to -1.
 */
package me.pelmevex.letterslauncher;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.view.View;

public class WidgetHostManager {

    private Context context;
    private AppWidgetHost host;
    private AppWidgetManager manager;

    WidgetHostManager(Context context){
        this.context = context;
        // The host ID has to stay the same across runs so that widget IDs allocated earlier still
        // belong to this host.
        host = new AppWidgetHost(context, 1068078049);
        manager = AppWidgetManager.getInstance(context);
    }

    View createWidgetView(int id){
        AppWidgetProviderInfo info = manager.getAppWidgetInfo(id);
        AppWidgetHostView hostView;
        (hostView = host.createView(context, id, info)).setAppWidget(id, info);
        saveWidgetId(id);
        // The host must be listening for the widget view to receive updates.
        startListening();
        return hostView;
    }

    void allocateWidgetId(){
        P.widgetId = host.allocateAppWidgetId();
    }

    void startListening(){
        if (host != null) {
            try {
                host.startListening();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void removeWidget(int id){
        // WidgetPicker sets ID 0 to mean "no widget", so there is nothing to delete from the host.
        if (id != 0) {
            host.deleteAppWidgetId(id);
            stopListening();
        }
        P.appPrefs.edit().remove("widget1").apply();
        P.widgetId = -1;
    }

    void stopListening(){
        if (host != null) {
            try {
                host.stopListening();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void saveWidgetId(int id){
        P.appPrefs.edit().putInt("widget1", id).apply();
    }
}
