/*
 * Loads an icon pack's appfilter map from another installed package and uses it to pick
 * replacement launcher icons. The first getIcon call runs loadAppFilter once; that call sets
 * resources to the pack's Resources and fills iconMap with component-string-to-drawable-name
 * entries. getIcon then looks up the requested component in iconMap, falls back to a drawable name
 * derived from the component string, and finally returns the caller's default. packageName must be
 * set before the first getIcon, because loadAppFilter and loadDrawable both read it.
 */
package me.pelmevex.iconpack;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IconPack {
    /**
     * Package of the icon pack whose resources and appfilter are read; the lookups in
     * loadAppFilter, loadDrawable and the fallback in getIcon use this field, not the package
     * passed to getIcon.
     */
    public String packageName;
    public String label;
    public Drawable icon;

    /**
     * Set after the first load attempt, whether or not it succeeded, so a failed load is not
     * retried on later getIcon calls.
     */
    private boolean loaded = false;
    /**
     * Keys are the component attribute strings exactly as written in the appfilter, and values are
     * drawable names in the pack.
     */
    private HashMap<String, String> iconMap = new HashMap<>();
    private int entryCount;
    /**
     * Stays null until loadAppFilter runs, and also after it if getResourcesForApplication throws.
     */
    private Resources resources = null;
    private Context context;

    public IconPack(Context context) {
        this.context = context;
    }

    private Drawable loadDrawable(String drawableName) {
        // getIdentifier returns 0 when the pack has no drawable with this name, so the method
        // returns null in that case.
        int id = resources.getIdentifier(drawableName, "drawable", packageName);
        Drawable d = null;
        if (id > 0) {
            d = resources.getDrawable(id);
        }
        return d;
    }

    private void loadAppFilter() {
        final PackageManager pm = context.getPackageManager();
        XmlPullParser parser = null;
        InputStream appfilterstream = null;

        try {
            resources = pm.getResourcesForApplication(packageName);
            int id = resources.getIdentifier("appfilter", "xml", packageName);
            if (id > 0) {
                parser = resources.getXml(id);
            } else {
                try {
                    appfilterstream = resources.getAssets().open("appfilter.xml");
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    parser.setInput(appfilterstream, "utf-8");
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                }
            }

            if (parser != null) {
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        // Only item tags are read, and all other tags are skipped. An item without
                        // a component or drawable attribute leaves that value null.
                        if (parser.getName().equals("item")) {
                            String componentName = null;
                            String name = null;
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                if (parser.getAttributeName(i).equals("component")) {
                                    componentName = parser.getAttributeValue(i);
                                } else if (parser.getAttributeName(i).equals("drawable")) {
                                    name = parser.getAttributeValue(i);
                                }
                            }
                            // With duplicate components the first item wins, and entryCount counts
                            // only distinct keys.
                            if (!iconMap.containsKey(componentName)) {
                                iconMap.put(componentName, name);
                                entryCount++;
                            }
                        }
                    }
                    eventType = parser.next();
                }
            }
        } catch (PackageManager.NameNotFoundException | XmlPullParserException | IOException e) {
            e.printStackTrace();
        } finally {
            // The resource parser or the asset stream is released after a success or a failure.
            if (parser instanceof XmlResourceParser) ((XmlResourceParser) parser).close();
            if (appfilterstream != null) try {
                appfilterstream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        loaded = true;
    }


    public Drawable getIcon(String packageName, String className, Drawable defaultIcon) {
        if (!loaded) {
            loadAppFilter();
        }

        String componentName = null;

        // With no class name, the component comes from the package's launch intent. If there is no
        // launch intent, componentName stays null and the default icon is returned. If the intent
        // has no component, null is returned instead.
        if (className == null) {
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                ComponentName comp = intent.getComponent();
                if (comp == null) {
                    return null;
                }
                componentName = comp.toString();
            }
        } else {
            // ComponentName.toString yields the ComponentInfo{package/class} form, so appfilter
            // keys must match that exact string to hit iconMap.
            componentName = new ComponentName(packageName, className).toString();
        }

        if (componentName != null) {
            String name = iconMap.get(componentName);
            if (name != null) {
                return loadDrawable(name);
            }

            // Fallback name is the text between the braces, lowercased, with dots and slashes
            // turned into underscores. For example,
            // ComponentInfo{com.example.app/com.example.app.Main} becomes
            // com_example_app_com_example_app_main. If there is no brace, indexOf gives -1, so
            // start is 0 and end is -1, and the branch is skipped.
            int start = componentName.indexOf("{") + 1;
            int end = componentName.indexOf("}", start);
            if (end > start) {
                name = componentName.substring(start, end);
                name = name.toLowerCase(Locale.getDefault()).replace(".", "_").replace("/", "_");
                // The name is checked against the pack's resources before loading, so a miss falls
                // through to defaultIcon rather than returning null.
                if (resources != null && resources.getIdentifier(name, "drawable", this.packageName) > 0) {
                    return loadDrawable(name);
                }
            }
        }

        return defaultIcon;
    }
}
