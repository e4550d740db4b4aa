/*
 * Lets the user pan and pinch an image by calling layout on the view directly, and reports scale
 * changes and vertical swipes to a PinListener. onTouchEvent sends one-pointer events to
 * handleSingleTouch and all others to handleMultiTouch. Both handlers share baseBounds (the
 * unzoomed frame), startBounds (the frame at the gesture's start) and the isScaling and
 * isSingleTouch flags. A drag while unzoomed shrinks the view, and on release it either fires a
 * swipe or springs back through animateBackTo. A pinch enlarges the view around the fingers'
 * midpoint, after which a drag pans it.
 */
package me.pelmevex.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 可缩放、拖动的ImageView，原理是直接修改ImageView的左右上下尺寸
 */
public class ZoomImageView extends ImageView {

    // 记录手指按下时的坐标
    private int downX;
    private int downY;
    // 两根手指按下时的间距，用于缩放时对比，判断是放大还是缩小
    private int pinchStartDistance = 0;

    // 记录缩放的基准点，手指缩放的时候，ImageView的大小增减应该以哪个坐标为基准
    private float pivotx = 1;
    private float pivoty = 1;


    // 标记是否单指拖动、是否正在缩放
    private boolean isSingleTouch;
    private boolean isScaling;
    // 记录按下时ImageView的尺寸，用于i：缩放/拖动时计算增减量，ii:松开时恢复尺寸
    private Rect baseBounds;
    private Rect startBounds;
    /**
     * The last spring-back animation, kept so that a new touch can end it first.
     */
    private ValueAnimator backAnimation;


    public ZoomImageView(Context context) {
        super(context);
        initRect();
    }

    private void initRect() {
        baseBounds = new Rect();
        startBounds = new Rect();
    }

    /**
     * 将ImageView的大小恢复成默认值，使用渐变效果
     */
    private void animateBackTo(final Rect bounds) {
        // Reports scale 1 at once, before the animation runs.
        if(pinListener != null)
            pinListener.onScale(1);

        // 删除可点击性，在动画结束后重新获得可点击性
        ZoomImageView.this.setClickable(false);
        // Each edge's distance from its target; the animated factor runs from 1 to 0, so a left
        // edge at 40 with target 0 is laid out at 20 halfway through.
        final int leftDelta = getLeft() - bounds.left;
        final int rightDelta = getRight() - bounds.right;
        final int topDelta = getTop() - bounds.top;
        final int bottomDelta = getBottom() - bounds.bottom;
        // 为松开手指时，提供一个弹回动画
        ValueAnimator anim = ValueAnimator.ofFloat(1.0f, 0.0f);
        backAnimation = anim;
        anim.setDuration(200);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float scale = (float) valueAnimator.getAnimatedValue();
                ZoomImageView.this.layout(
                        (int) (bounds.left + leftDelta * scale),
                        (int) (bounds.top + topDelta * scale),
                        (int) (bounds.right + rightDelta * scale),
                        (int) (bounds.bottom + bottomDelta * scale));
                // 动画结束改回可点击状态
                if (scale == 0)
                    ZoomImageView.this.setClickable(true);
            }
        });
        anim.start();
        // Cleared at once, so a touch during the spring-back is handled as unzoomed.
        isScaling = false;
        }

    private void handleSingleTouch(MotionEvent event){
        // Raw screen coordinates are used because the view moves under the finger, and
        // view-relative positions would shift with each relayout.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                // A spring-back still running is finished first, so its end frame is the base.
                if (backAnimation != null && backAnimation.isStarted()) backAnimation.end();

                // While zoomed, baseBounds keeps the unzoomed frame instead of taking the enlarged
                // one.
                if(!isScaling) {
                    getHitRect(baseBounds);
                }
                getHitRect(startBounds);

                isSingleTouch = true;
                break;
            case MotionEvent.ACTION_MOVE:

                // 拖动
                if (isSingleTouch) {
                    // 计算相对于初始的移动位移
                    int dx = x - downX;
                    int dy = y - downY;
                    int left = startBounds.left + dx;
                    int top = startBounds.top + dy;
                    int right = startBounds.right + dx;
                    int bottom = startBounds.bottom + dy;

                    // Each edge that would move inside the base frame is pinned to it, and the
                    // opposite edge is set one view width or height away: with base left 0, a drag
                    // that puts left at 30 moves it back to 0.
                    if(isScaling){
                        int imgWidth = getWidth();
                        int imgHeight = getHeight();

                        if(left>baseBounds.left) {
                            left = baseBounds.left;
                            right = left + imgWidth;
                        }

                        if(top>baseBounds.top) {
                            top = baseBounds.top;
                            bottom = top + imgHeight;
                        }

                        if(right<baseBounds.right) {
                            right = baseBounds.right;
                            left = right - imgWidth;
                        }

                        if(bottom<baseBounds.bottom) {
                            bottom = baseBounds.bottom;
                            top = bottom - imgHeight;
                        }

                        layout(left, top, right, bottom);
                    }else{
                        // 未缩放时拖动，按位移量同时缩小图片
                        int diff = Math.max(Math.abs(dx),Math.abs(dy))/2;
                        // Each side is inset by half the larger displacement: dy -200 gives diff
                        // 100, so a 600-wide view becomes 400 wide and reports ratio 0.667.
                        layout(left+diff, top+diff, right-diff, bottom-diff);
                        // getWidth already reflects the layout call above.
                        float ratio = (float) getWidth() / (float) (baseBounds.right - baseBounds.left);
                        if(pinListener != null)
                            pinListener.onScale(ratio);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                int baseWidth = baseBounds.right - baseBounds.left;
                // Less than 25 px of movement on both axes counts as a tap, which springs back any
                // resized view. A longer unzoomed drag that left the view under 0.4 of base width
                // (below 240 of 600) is a swipe, and its direction comes only from the vertical
                // sign.
                if(isSingleTouch){
                    // 滑动判定
                    if(Math.abs(x - downX)<25 && Math.abs(y-downY)<25) {
                        // 当单击尺寸不是标准大小，恢复
                        if(getWidth()!=baseWidth)
                            animateBackTo(baseBounds);
                    }else{
                        if(!isScaling) {
                            // 宽度缩小到原宽度的0.4以下时视为上下滑动
                            if (getWidth() < baseWidth * 0.4) {
                                if (pinListener != null) {
                                    if (y - downY < 0) pinListener.onSwipeUp();
                                    else pinListener.onSwipeDown();
                                }
                            } else if (getWidth() < baseWidth) animateBackTo(baseBounds);
                        }
                    }
                }else{
                    // After a pinch, only a view smaller than its base frame springs back; an
                    // enlarged one stays enlarged.
                    if(getWidth() < baseWidth) animateBackTo(baseBounds);
                }

            default:
                break;
        }
    }

    private void handleMultiTouch(MotionEvent event){
        // 多点缩放
        int xdiff = (int) (event.getX(0) - event.getX(1));
        int ydiff = (int) (event.getY(0) - event.getY(1));
        // 计算两个手指间的间距
        int distance = (int) Math.sqrt(xdiff*xdiff + ydiff*ydiff);

        // getAction carries the pointer index, so this matches only when the pointer at index 1
        // goes down.
        if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
            // A view shrunk by dragging snaps back to its base frame before the pinch starts.
            if(!isScaling)
                if(getWidth()<baseBounds.right-baseBounds.left) {
                    layout(baseBounds.left, baseBounds.top, baseBounds.right, baseBounds.bottom);
                    if(pinListener != null)
                        pinListener.onScale(1);
                }

            // The pinch starts from the frame as it is now, after any drag before it.
            getHitRect(startBounds);
            isScaling = true;
            isSingleTouch = false;
            // 计算两根手指的中心位置
            pivotx = (event.getX(0) + event.getX(1)) / 2 / getWidth();
            pivoty = (event.getY(0) + event.getY(1)) / 2 / getHeight();
            // 记录两指之间的起始距离
            pinchStartDistance = distance;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int baseWidth = (baseBounds.right - baseBounds.left);
            // 变化量：(当前间距-起始间距) * 起始宽度 / 原始宽度
            int changeSize  = (int) ((float) (distance - pinchStartDistance)*(startBounds.right - startBounds.left) / baseWidth);
            int left = (int) (startBounds.left - pivotx * changeSize);
            int top = (int) (startBounds.top - pivoty* changeSize);
            int right = (int) (startBounds.right + (1 - pivotx) * changeSize);
            int bottom = (int) (startBounds.bottom + changeSize * (1 - pivoty));

            // 当宽度小于宽度的2/3时停止缩小
            if (right - left > baseWidth*2/3) {
                // 根据图片尺寸变化重新布局
                layout(left, top, right, bottom);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning the superclass result keeps ImageView's click handling, which animateBackTo
        // switches off while the view springs back.
        if(event.getPointerCount()==1) handleSingleTouch(event);
        else  handleMultiTouch(event);

        return super.onTouchEvent(event);
    }

    public void setPinListener(PinListener pinListener) {
        this.pinListener = pinListener;
    }

    /**
     * May be null; every call site checks it.
     */
    private PinListener pinListener;

    /**
     * onScale receives the current width over the base width, or 1 when the frame is reset.
     */
    public interface PinListener {
        public void onSwipeDown();
        public void onSwipeUp();
        public void onScale(float ratio);
    }
}
