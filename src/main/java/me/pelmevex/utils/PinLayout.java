package me.pelmevex.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.pelmevex.letterslauncher.ActivityOptionsHelper;
import me.pelmevex.letterslauncher.P;
import me.pelmevex.letterslauncher.ScreenColumnCounter;

/**
 * Custom ViewGroup that displays pinned items as floating, draggable views.
 * Handles touch events for drag, click, and long press interactions.
 * Supports image and text pin types.
 */
public class PinLayout extends ViewGroup implements View.OnLongClickListener, View.OnTouchListener {
    /** Screen dimensions for position calculations */
    private Point point;
    /** Whether a view is being dragged */
    private boolean dragging = false;
    /** Touch event location tracking */
    private int downX, downY;
    /** Pin view initial position for drag calculations */
    private int pinViewLeft, pinViewTop;
    /** Pin size in pixels (square) */
    private int pinViewSize;

    /**
     * Creates a PinLayout with the specified context.
     *
     * @param context Application context
     */
    public PinLayout(Context context) {
        super(context);
        calc();
    }

    /**
     * Creates a PinLayout with context and attributes.
     *
     * @param context Application context
     * @param attrs   XML attributes
     */
    public PinLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        calc();
    }

    /**
     * Creates a PinLayout with context, attributes, and style.
     *
     * @param context      Application context
     * @param attrs        XML attributes
     * @param defStyleAttr Default style attribute
     */
    public PinLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        calc();
    }

    /**
     * Calculates screen dimensions and pin view size.
     * Pin size is 1/5 of the smaller screen dimension.
     */
    private void calc() {
        point = new ScreenColumnCounter().getScreenSize(getContext().getApplicationContext());
        // Pins are square and a fifth of the shorter screen side. For example, a 1080x2340 screen
        // gives 216 px.
        pinViewSize = Math.min(point.x, point.y) / 5;
    }

    /**
     * Adds a child view and sets up touch/long-click listeners.
     *
     * @param child The view to add
     */
    @Override
    public void addView(View child) {
        // Only this overload attaches the listeners. Children added through other addView
        // overloads get no drag or tap handling.
        super.addView(child);
        child.setOnTouchListener(this);
        child.setOnLongClickListener(this);
    }

    /**
     * Returns the pin view size in pixels.
     *
     * @return Size in pixels
     */
    public int getViewSize() {
        return pinViewSize;
    }

    /**
     * Positions child views based on saved coordinates or random placement.
     *
     * @param changed Whether the layout has changed
     * @param l       Left position
     * @param t       Top position
     * @param r       Right position
     * @param b       Bottom position
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        if (count <= 0) {
            return;
        }
        for (int j = 0; j < count; j++) {
            try {
                final View v = getChildAt(j);
                int left;
                int top;
                // Each pin's position is stored as "left,top" under its tag.
                String savedPosition = P.appPrefs.getString("" + v.getTag(), null);
                if (savedPosition == null) {
                    // A pin with no saved position takes the last drop position, so several
                    // unplaced pins stack on the same spot.
                    savedPosition = P.appPrefs.getString("31424", null);
                }
                // With nothing saved, the pin gets a random spot that keeps it fully on screen. It
                // is not stored, so every layout pass moves it again.
                if (savedPosition != null && savedPosition.contains(",")) {
                    final String[] coordinates = savedPosition.split(",");//csv
                    left = Integer.parseInt(coordinates[0]);
                    top = Integer.parseInt(coordinates[1]);
                } else {
                    left = (int) (Math.random() * (point.x - pinViewSize));
                    top = (int) (Math.random() * (point.y - pinViewSize));
                }
                // Children are always laid out as pinViewSize squares, whatever their own measured
                // size.
                v.layout(left, top, left + pinViewSize, top + pinViewSize);
            } catch (NumberFormatException nfe) {
                // A bad number skips only this child, leaving it where it was.
                nfe.printStackTrace();
            }
        }
    }

    /**
     * Handles long click to initiate drag mode.
     *
     * @param v The clicked view
     * @return false to allow further event processing
     */
    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long click unconsumed. From here on onTouch returns true, so
        // the move events drive the drag.
        dragging = true;
        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        return false;
    }

    /**
     * Delegates measurement to the default implementation.
     *
     * @param widthMeasureSpec  Width measure specification
     * @param heightMeasureSpec Height measure specification
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Handles touch events for drag and click interactions.
     * Supports pin image viewing, text link opening, and drag repositioning.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // enlarge
                v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(100).start();
                // The flag stays set from touch down until up or cancel.
                P.pinTouched = true;
                // remember start position
                pinViewLeft = v.getLeft();
                pinViewTop = v.getTop();
                downX = rawX;
                downY = rawY;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // restore size
                v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                if (!dragging) {// treat as a click
                    // A release within 20 px of the press on both axes counts as a tap. For
                    // example, pressing at (100,100) and releasing at (115,90) is a tap.
                    if (Math.abs(downX - rawX) < 20 && Math.abs(downY - rawY) < 20) {
                        if (v instanceof ImageView) {
                            final Intent pinIntent = new Intent(getContext().getApplicationContext(), PinA.class);
                            final int[] bounds = new int[]{v.getLeft(), v.getTop(), v.getRight(), v.getBottom()};
                            pinIntent.putExtra("31416", bounds);
                            // PinA loads the image file named by this tag.
                            pinIntent.putExtra("31415", "" + v.getTag());
                            getContext().startActivity(pinIntent, new ActivityOptionsHelper().makeOptions(v));
                        } else if (v instanceof TextView) {
                            final String text = "" + ((TextView) v).getText();
                            // Only text longer than 5 characters whose first 5 characters contain
                            // "http" is opened as a link. Other text does nothing on tap.
                            if (text.length() > 5 && (text.substring(0, 5).contains("http"))) {
                                final Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                                linkIntent.setData(Uri.parse(text));
                                getContext().startActivity(linkIntent, new ActivityOptionsHelper().makeOptions(v)); // open the link
                            }
                        }
                    }
                } else {// release after drag
                    final String pinKey = "" + v.getTag();
                    // The drop point is saved both for this pin and as the shared default for pins
                    // without a position.
                    P.appPrefs.edit().putString(pinKey, v.getLeft() + "," + v.getTop()).putString("31424", v.getLeft() + "," + v.getTop()).apply();
                    dragging = false;
                }
                P.pinTouched = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragging) { // dragging to target position
                    // The offset applies to the position at touch down. For example, left 200 with
                    // a finger move of +50 gives 250, clamped to 0..point.x-pinViewSize.
                    int dx = rawX - downX;
                    int dy = rawY - downY;
                    int nxtLeft = pinViewLeft + dx;
                    int nxtTop = pinViewTop + dy;
                    // keep inside the screen
                    if (nxtLeft < 0) {
                        nxtLeft = 0;
                    } else if (nxtLeft > point.x - pinViewSize) {
                        nxtLeft = (point.x - pinViewSize);
                    }
                    if (nxtTop < 0) {
                        nxtTop = 0;
                    } else if (nxtTop > point.y - pinViewSize) {
                        nxtTop = point.y - pinViewSize;
                    }
                    v.layout(nxtLeft, nxtTop, nxtLeft + pinViewSize, nxtTop + pinViewSize);
                }
                break;

            default:
                break;
        }
        // Returning false until a drag starts lets the view's own touch handling run, and that
        // handling is what detects the long press.
        return dragging;
    }
}
