/*
 * Grid of letter views with two placement modes. Normally it uses GridLayout's own placement,
 * centred on screen by computed padding. In free style or layout editing mode, it places each
 * child at absolute coordinates stored in the child's tag. Measure and layout both read
 * P.freeStyle and P.layoutEditing, so the two passes depend on those flags not changing between
 * them.
 */
package me.pelmevex.letterslauncher;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridLayout;

public class MyLetterLayout extends GridLayout {
    private Context context;

    public MyLetterLayout(Context context) {
        super(context);
        this.context = context;
    }

    public MyLetterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Uses the real display size, including system bars, and takes the shorter side so the result
     * is the same in portrait and landscape.
     */
    private int getScreenMinSide(Context context) {
        WindowManager windowManager = (WindowManager) context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        return Math.min(point.x, point.y);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int childCount = getChildCount();
        if (!P.layoutEditing && !P.freeStyle) {
            super.onLayout(changed, left, top, right, bottom);
        } else {
            for (int i = 0; i < childCount; i++) {
                View v = getChildAt(i);
                Object object = v.getTag();
                if (object != null) {
                    // A child's tag, when present, must be an int array of left, top, right and
                    // bottom; any other type throws ClassCastException here. Untagged children are
                    // placed at 50,50 at their measured size.
                    int[] xy = (int[]) object;
                    v.layout(xy[0], xy[1], xy[2], xy[3]);
                } else {
                    v.layout(50, 50, 50 + v.getMeasuredWidth(),
                            50 + v.getMeasuredHeight());
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int childCount = getChildCount();
        if (childCount > 0 && !P.freeStyle && !P.layoutEditing) {
            // 名称列表居中，平均分配空间
            measureChild(getChildAt(0), widthMeasureSpec, heightMeasureSpec);
            // The first child's width is taken as the size of every cell.
            int itemSize = getChildAt(0).getMeasuredWidth();
            int w = getScreenMinSide(context);
            int preSpace, insTotal, maxSpace;
            // With 7 columns, a 1080-pixel short side and 100-pixel cells: 1080 × (1 − 7/150) −
            // 700 = 329.6, truncated to 329, then halved below to 164 on each side.
            preSpace = (int) (w * (1.0F - P.letterColumn / 150.0F)
                    - (P.letterColumn * itemSize));
            // The row count is the ceiling of children over columns; for example, 26 letters in 7
            // columns give 4 rows. P.letterColumn must not be zero, or this throws
            // ArithmeticException.
            maxSpace = childCount / P.letterColumn;
            if (childCount % P.letterColumn > 0) {
                maxSpace++;
            }
            // The same idea applies vertically. Each row takes w/150 of spacing plus one cell
            // height, and half of the leftover height goes above and half below.
            insTotal = (int) (getMeasuredHeight()
                    - (w * maxSpace / 150.0F) - (maxSpace * itemSize));
            preSpace /= 2;
            insTotal /= 2;
            setPadding(preSpace, insTotal, preSpace, insTotal);
        }
    }
}
