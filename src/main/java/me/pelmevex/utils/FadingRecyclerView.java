/*
 * A RecyclerView that fades its top and bottom edges over a length taken from a dimension
 * resource.
 */
package me.pelmevex.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class FadingRecyclerView extends RecyclerView {
    public FadingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The pixel value from getDimension is truncated to an int.
        this.setFadingEdgeLength((int) getContext().getResources().getDimension(me.pelmevex.letterslauncher.R.dimen.fading_length));
        this.setVerticalFadingEdgeEnabled(true);
    }
}
