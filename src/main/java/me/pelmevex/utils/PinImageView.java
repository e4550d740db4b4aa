/*
 * Lets the user drag an image to dismiss it: on touch down the view records its bounds and the raw
 * finger position, and each move shifts the view by the finger's offset while insetting it so it
 * shrinks. The window fades in step with the view's width. On release, a short drag or a drag that
 * kept 40% or more of the width animates back through animateBack. A drag that shrank it further
 * either builds a remove confirmation (upward) or finishes the activity (downward). A listener,
 * when set, is cast to PinListenerImpl at every use to reach the owning activity.
 */
package me.pelmevex.utils;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import launcher.app.core.ConfirmDialog;
import launcher.app.core.PinListenerImpl;

import me.pelmevex.letterslauncher.R;

public class PinImageView extends ImageView {

    /**
     * Declares no methods; the code only ever casts it to PinListenerImpl, so any other
     * implementation fails with ClassCastException when one of those casts is reached.
     */
    public interface PinListener {

    }

    /**
     * Bounds captured at touch down and left unchanged while dragging; it is the target of
     * animateBack and the full width that shrink ratios are measured against.
     */
    public Rect originalRect = new Rect();
    /**
     * Same bounds as originalRect at touch down; each move offsets this rectangle by the finger
     * delta before squeezing it.
     */
    public Rect startRect = new Rect();
    /**
     * Screen (raw) position of the touch down, so the reference stays fixed while the view itself
     * moves under the finger.
     */
    public int downX;
    public int downY;
    public boolean dragging;
    public PinListener pinListener;

    public PinImageView(Context context) {
        super(context);
    }

    public PinImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinListener(PinListener pinListener) {
        this.pinListener = pinListener;
    }

    // Animates the view from its current bounds back to the target bounds
    public final void animateBack(final Rect target) {
        // Puts the window back to full opacity, undoing the fade applied while dragging.
        if (pinListener != null) {
            ((PinListenerImpl)pinListener).parent.owner.activity.getWindow().getDecorView().setAlpha(1f);
        }
        // Clicks stay off until the frame where the fraction reaches 0.
        setClickable(false);
        final int leftDiff = getLeft() - target.left;
        final int rightDiff = getRight() - target.right;
        final int topDiff = getTop() - target.top;
        final int bottomDiff = getBottom() - target.bottom;
        // The fraction runs from 1 (current bounds) to 0 (target); for a left edge at 50 and
        // target.left 0, leftDiff is 50 and the frame at 0.5 lays it out at 25.
        ValueAnimator va = ValueAnimator.ofFloat(1f, 0f);
        va.setDuration(200);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float curPer = (Float) animation.getAnimatedValue();
                PinImageView.this.layout(
                        (int) ((float) leftDiff * curPer + target.left),
                        (int) ((float) topDiff * curPer + target.top),
                        (int) ((float) rightDiff * curPer + target.right),
                        (int) ((float) bottomDiff * curPer + target.bottom));
                if (curPer == 0) {
                    PinImageView.this.setClickable(true);
                }
            }
        });
        va.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("LL测试:", "onTouchEvent: count: " + event.getPointerCount() + "   action:" + event.getAction());
        // Raw coordinates are used because getX/getY are relative to this view, which is being
        // moved.
        final int rawX = (int) event.getRawX();
        final int rawY = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d("LL测试:", "oneFinger: xd: " + (int) event.getX(0) + "   yd:" + (int) event.getY(0));
                downX = rawX;
                downY = rawY;
                getHitRect(originalRect);
                getHitRect(startRect);
                dragging = true;
                break;
            case MotionEvent.ACTION_MOVE: {
                if (dragging) {
                    int chaX = rawX - downX;
                    int chaY = rawY - downY;
                    int nuLeft = startRect.left + chaX;
                    int nuTop = startRect.top + chaY;
                    int nuRight = startRect.right + chaX;
                    int nuBottom = startRect.bottom + chaY;
                    // The view shrinks the farther it is dragged from the touch start
                    int squeeze = Math.max(Math.abs(chaX), Math.abs(chaY)) / 2;
                    // For a 400 px wide view dragged 120 px down, squeeze is 60, so each side
                    // moves in by 60 px and the width becomes 280.
                    this.layout(
                            nuLeft + squeeze,
                            nuTop + squeeze,
                            nuRight - squeeze,
                            nuBottom - squeeze);
                    // getWidth already reflects the layout call above; in that example it is
                    // 280/400 = 0.7, which becomes the window alpha.
                    float scalePer = getWidth() / (float) (originalRect.right - originalRect.left);
                    if (pinListener != null) {
                        ((PinListenerImpl)pinListener).parent.owner.activity.getWindow().getDecorView().setAlpha((float) scalePer);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                final int width = originalRect.right - originalRect.left;
                if (dragging) {
                    // A release within 25 px on both axes counts as a tap: the view only animates
                    // back if its width has changed.
                    if (Math.abs(rawX - downX) < 25 && Math.abs(rawY - downY) < 25) {
                        if (getWidth() != width) {
                            animateBack(originalRect);
                        }
                    } else {
                        // Shrunk far enough: dragging up asks to remove the picture, dragging down closes
                        if (getWidth() < width * 0.4) {
                            // With a 400 px original width the threshold is 160 px, which takes a
                            // squeeze above 120, that is a drag of more than 240 px on either
                            // axis.
                            if (pinListener != null) {
                                if (rawY - downY < 0) {
                                    PinListenerImpl listener = (PinListenerImpl) pinListener;
                                    Activity activity = listener.parent.owner.activity;
                                    // Builds a ConfirmDialog with the listener, the activity, the
                                    // remove_pin_pic text and the platform OK label.
                                    new ConfirmDialog(listener, activity, null, null, activity.getString(R.string.remove_pin_pic),
                                            listener.parent.owner.activity.getString(android.R.string.ok), null, null);
                                }
                                else
                                {
                                    ((PinListenerImpl)pinListener).parent.owner.activity.finish();
                                }
                            }
                        } else if (getWidth() < width) {
                            animateBack(originalRect);
                        }
                    }
                } else {
                    // Reached only if no down event set dragging; a shrunken view is still
                    // restored.
                    if (getWidth() < width) {
                        animateBack(originalRect);
                    }
                }
                break;
            }
        }
        // ImageView's own handling still runs for every event after the drag logic above.
        return super.onTouchEvent(event);
    }

}
