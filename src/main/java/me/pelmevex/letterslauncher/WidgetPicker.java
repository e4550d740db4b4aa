/*
 * Widget chooser screen. Its first entry clears the widget by setting P.widgetId to 0, and each
 * following row shows one installed provider's preview, app icon and label. Tapping a provider
 * binds the P.widgetId that was allocated before this screen opened, either directly if the system
 * allows it or through the system bind dialog. After a successful bind, a provider with a
 * configure activity is configured before the screen finishes. Only OK results end the screen, so
 * a cancelled bind or configure leaves the list open.
 */
package me.pelmevex.letterslauncher;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Lists installed widget providers and binds P.widgetId to the one tapped. It
 * finishes with RESULT_OK once a widget is set or cleared.
 */
public class WidgetPicker extends Activity {

    /**
     * The configure request; onActivityResult finishes on an OK from it. An OK from the bind
     * request (bindRequestCode) first starts the provider's configure activity, if it has one.
     */
    private static int requestCode = 51;
    private static int bindRequestCode = 52;

    private void populateWidgets(){
        final LinearLayout linearLayout = findViewById(R.id.dup_0x7f0700da);
        // This info view serves as the "no widget" entry at the top of the list.
        View item = new InfoViewFactory().createInfoView(this, false);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 0 tells the caller that no widget is wanted; WidgetHostManager.removeWidget
                // treats 0 as nothing to delete.
                P.widgetId = 0;
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        linearLayout.addView(item);

        final AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
        List<AppWidgetProviderInfo> providers = manager.getInstalledProviders();
        for (final AppWidgetProviderInfo info : providers){
            PackageManager pm = getPackageManager();
            String providerInfo = info.provider.getPackageName();
            ApplicationInfo applicationInfo = null;
            try {
                // If the lookup fails, applicationInfo stays null and is still passed to the calls
                // below.
                applicationInfo = pm.getApplicationInfo(info.provider.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Drawable preview = null;
            // Previews are not loaded for one device brand; those rows keep the layout's default
            // image.
            if (!"Meizu".equals(Build.BRAND)){
                try {
                    // The preview resource ID is resolved inside the provider's package; failures
                    // are only logged.
                    preview = pm.getDrawable(providerInfo, info.previewImage, applicationInfo);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            View view = View.inflate(this, R.layout.dup_0x7f090031, null);
            ImageView imageView = view.findViewById(R.id.dup_0x7f0700d9);
            ImageView imageViewPkg = view.findViewById(R.id.dup_0x7f0700a9);
            TextView textView = view.findViewById(R.id.dup_0x7f0700aa);
            if (preview != null) {
                imageView.setImageDrawable(preview);
            }
            try {
                imageViewPkg.setImageDrawable(pm.getApplicationIcon(providerInfo));
            } catch (PackageManager.NameNotFoundException e){
                e.printStackTrace();
            }
            textView.setText(pm.getApplicationLabel(applicationInfo));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // bindAppWidgetIdIfAllowed succeeds only if this app may already bind this
                    // provider; otherwise the system bind dialog asks the user.
                    if (manager.bindAppWidgetIdIfAllowed(P.widgetId, info.provider)) {
                        if (info.configure != null) {
                            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                            intent.setComponent(info.configure);
                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, P.widgetId);
                            // The configure activity's OK result, under requestCode, finishes this
                            // screen in onActivityResult.
                            startActivityForResult(intent, requestCode);
                        } else {
                            // A provider without a configure step is ready as soon as it is bound.
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    } else {
                        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, P.widgetId);
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider);
                        startActivityForResult(intent, bindRequestCode);
                    }
                }
            });
            linearLayout.addView(view);
        }
    }

    // untitled window drawn behind transparent system bars
    private void setupWindow(){
        // requestFeature only works before content is added, which is why onCreate calls this
        // before setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // These layout flags let the content extend under the status and navigation bars,
            // which are then drawn transparent.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Looks up the provider now bound to P.widgetId; this is null if nothing is bound to it.
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(P.widgetId);
        // After an OK from the bind dialog, a provider with a configure activity is configured
        // next, and its result returns under requestCode.
        if (resultCode == RESULT_OK && requestCode == bindRequestCode && info != null && info.configure != null) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            intent.setComponent(info.configure);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, P.widgetId);
            startActivityForResult(intent, WidgetPicker.requestCode);
        } else if (resultCode == RESULT_OK && (requestCode == WidgetPicker.requestCode || requestCode == bindRequestCode)){
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window must be set up before super.onCreate and setContentView, because features
        // cannot be requested once content exists.
        setupWindow();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dup_0x7f09000c);
        populateWidgets();
    }
}
