/*
 * Watches touches on the background without consuming them. A mostly vertical swipe longer than a
 * quarter of the layout's width opens the notification shade when going down, or launches the
 * "swipe_up" shortcut with a custom animation when going up. The whole check is skipped while
 * P.layoutEditing or P.pinTouched is set. It also sets the shared P.touchMoved flag once a touch
 * moves past a small threshold.
 */
package me.pelmevex.letterslauncher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * @brief 背景布局, 处理在空白处上下滑动的手势, 向下滑时打开下拉通知栏
 */
public class BackLayout extends RelativeLayout {
    /**
     * Recomputed on every ACTION_DOWN as a quarter of the current width.
     */
    int swipeDistance;
    /*在用户进行 Down 事件的时候，横纵坐标*/
    private int downX, downY;

    /**
     * @brief 在xml布局文件中使用时自动调用
     */
    public BackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackLayout(Context context) {
        super(context);
    }

    public BackLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @ignore
     * @brief 实现事件分发
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (P.layoutEditing || P.pinTouched) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = (int) ev.getY();
                downX = (int) ev.getX();
                // For example, a width of 1080 gives a 270-pixel swipe threshold and a 27-pixel
                // movement threshold.
                swipeDistance = getWidth() / 4;
                P.touchMoved = false;
                break;
            case MotionEvent.ACTION_UP:  /* 判断向下滑动的距离 */
                int swipeDownDistance = (int) ev.getY() - downY;
                int swipeDownDistanceX = Math.abs((int) ev.getX() - downX);
                // The swipe counts as vertical only if twice the horizontal travel is less than
                // the vertical travel. For example, dx 100 and dy 300 gives 200 < 300, so it
                // counts.
                if (swipeDownDistanceX * 2 < Math.abs(swipeDownDistance)) {
                    if (swipeDownDistance > swipeDistance) {
                        if (P.swipeDownNotifications) {
                            StatusBarExpander.expandStatusBar(getContext());
                        }
                    } else if (swipeDownDistance < -swipeDistance) {
                        // The up action needs both a theme name and the swipe-up setting.
                        if (P.themeName != null && P.swipeUpAction) {
                            new ShortcutLauncher().launchShortcut(getContext(), "swipe_up", new ActivityOptionsHelper().makeCustomAnimation(getContext(), R.anim.dup_0x7f010013, R.anim.dup_0x7f010014));
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!P.touchMoved) {
                    int moveX = Math.abs((int) ev.getX() - downX);
                    int moveY = (int) ev.getY() - downY;
                    // Once touchMoved is set it stays true until the next ACTION_DOWN resets it.
                    if (moveX > swipeDistance / 10 || Math.abs(moveY) > swipeDistance / 10) {
                        P.touchMoved = true;
                    }
                }
                break;
            default:
                break;
        }
        // Every event still goes to super, so child views get the full gesture even when a swipe
        // action fires.
        return super.dispatchTouchEvent(ev);
    }
}
