/*
 * Activity that only shows a fixed layout and has no logic of its own.
 */
package me.pelmevex.letterslauncher;

import android.app.Activity;
import android.os.Bundle;

public class ColorPicker extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dup_0x7f090001);
    }
}
