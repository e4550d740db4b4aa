/*
 * Wraps ActivityOptions factory methods and returns their Bundles, ready to pass to startActivity
 * to animate a launch.
 */
package me.pelmevex.letterslauncher;

import android.app.ActivityOptions;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class ActivityOptionsHelper {
    /**
     * The started activity scales up from the bounds of the view that was tapped.
     */
    public Bundle makeOptions(View view) {
        // Offsets 0,0 with the view's full width and height make the scale-up start from the whole
        // view rectangle.
        return ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
    }

    Bundle makeCustomAnimation(Context context, int enterAnim, int exitAnim) {
        return ActivityOptions.makeCustomAnimation(context, enterAnim, exitAnim).toBundle();
    }
}
