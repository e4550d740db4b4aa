/*
 * Positions the home-screen widget view. onMeasure measures the first child against this layout's
 * specs; onLayout then places it using P.widgetLeft and P.widgetTop, which must be set before
 * layout runs. Any further children are neither measured nor laid out.
 */
package me.pelmevex.letterslauncher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out only its first child. It is centred and then shifted by P.widgetLeft and
 * widgetTop, both on a 0 to 100 scale.
 */
public class WidgetLayout extends ViewGroup {
    public WidgetLayout(Context context) {
        super(context);
    }

    public WidgetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int initialWidth = this.getMeasuredWidth();
        int initialHeight = this.getMeasuredHeight();
        if (getChildCount() > 0){
            View child = getChildAt(0);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Center the child, then shift it by the configured position (50 = centered)
            float leftMul = (P.widgetLeft - 50);
            // Each point away from 50 moves the child by 2% of this layout's size: with width
            // 1000, child width 400 and widgetLeft 75, the offset is 300 + 500 = 800, so the child
            // can extend past the edge.
            int leftOffset = (initialWidth - childWidth) / 2 + (int)(leftMul / 50f * initialWidth);
            float topMul = (P.widgetTop - 50);
            // The vertical offset works the same way, using height and P.widgetTop.
            int topOffset = (initialHeight - childHeight) / 2 + (int)(topMul / 50f * initialHeight);
            child.layout(leftOffset, topOffset, childWidth + leftOffset, childHeight + topOffset);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() > 0){
            View child = getChildAt(0);
            // measureChild applies the child's own LayoutParams to these specs; super.onMeasure
            // then sizes this layout from the specs alone, not from the child.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
