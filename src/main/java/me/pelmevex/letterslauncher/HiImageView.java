/*
 * An ImageView that can draw its drawable clipped to a circle or a rounded rectangle. The shape
 * comes from the first styled attribute or from setType. For the clipped shapes, each onDraw
 * renders the drawable onto a white bitmap, optionally crops its edges when P.iconCropEnabled is
 * set, scales it to the view's measured size and paints it through a BitmapShader. Shape 0 falls
 * back to the plain ImageView drawing.
 */
package me.pelmevex.letterslauncher;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HiImageView extends ImageView {
    /**
     * Selects the shape used by onDraw and onMeasure; a value other than 0, 1 or 2 matches no case
     * in onDraw, so nothing is drawn.
     */
    private int shapeType = 0;
    /**
     * Corner radius for shape 2, set in onMeasure and read in onDraw.
     */
    private int radius;
    private Paint paint;
    public HiImageView(Context context) {
        super(context);
        this.initPaint();
    }

    public HiImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HiImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.readAttributes(context, attrs, defStyleAttr);
        this.initPaint();
    }

    private BitmapShader createShader(Drawable drawable) {
        Bitmap bitmap = this.renderBitmap(drawable);
        // CLAMP repeats edge pixels beyond the bitmap, but the bitmap is already scaled to the
        // measured size, so both shapes fall inside it.
        return new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    }

    private void initPaint() {
        this.paint = new Paint(5);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.HiImageView, defStyleAttr, 0);
        // Index 0 is the first attribute of the HiImageView styleable; when it is absent, the
        // shape stays plain.
        this.shapeType = array.hasValue(0) ? array.getInt(0, 0) : 0;
        array.recycle();
    }

    private Bitmap renderBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        float zoom = 0.0f;
        if (P.iconCropEnabled) {
            if (P.iconCropPercent > 0) {
                // Example: iconCropPercent 10 gives zoom 0.2. A 100 px wide icon gets increase 20, a
                // 60x60 bitmap and bounds -20..80, so 20 px is cut from every edge. iconCropPercent
                // must stay below 40, because zoom 0.5 leaves a bitmap of zero size.
                zoom = 0.1f + (P.iconCropPercent / 100f);
            }
        }
        int increase = (int) (width * zoom);
        Bitmap bitmap = Bitmap.createBitmap(width - (increase * 2), height - (increase * 2), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bitmap is filled white first, so transparent areas of the drawable come out white
        // inside the shape.
        canvas.drawColor(Color.WHITE);
        drawable.setBounds(increase * -1, increase * -1, width - increase, height - increase);
        drawable.draw(canvas);
        // Scaling to the measured size lets the shader map one bitmap pixel to one canvas pixel,
        // so the shape coordinates in onDraw line up with the image.
        return Bitmap.createScaledBitmap(bitmap, getMeasuredWidth(), getMeasuredHeight(), true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = this.getDrawable();
        if(drawable == null) {
            return;
        }
        // Bitmap.createBitmap rejects a zero width or height, so such drawables are skipped before
        // renderBitmap is reached.
        if(drawable.getIntrinsicWidth()==0 || drawable.getIntrinsicHeight()==0){
            return;
        }
        // A new bitmap and shader are built on every draw, even for shape 0, whose branch does not
        // use the paint.
        this.paint.setShader(this.createShader(drawable));
        int saveCount = canvas.getSaveCount();
        // 0: plain image, 1: circle, 2: rounded rectangle
        switch (shapeType) {
            case 0:
                super.onDraw(canvas);
                break;
            case 1:
                // The radius is 45% or 48% of the width, depending on P.shrinkCircle; a 100 px
                // view gets a 45 or 48 px circle around (50, 50).
                canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2, (getMeasuredWidth() * (P.shrinkCircle ? 45 : 48)) / 100, this.paint);
                break;
            case 2:
                canvas.drawRoundRect(getPaddingLeft(), getPaddingTop(), getMeasuredWidth(), getMeasuredHeight(), this.radius, this.radius, this.paint);
                break;
        }
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.shapeType == 1) {
            int size = Math.min(widthMeasureSpec, heightMeasureSpec);
            super.onMeasure(size, size);
        } else if (shapeType == 2) {
            // The radius is a third of the shorter side as measured before this pass, because it
            // is read before super.onMeasure; for example, 90x120 gives 30.
            this.radius = Math.min(getMeasuredHeight(), getMeasuredWidth()) / 3;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Calls neither requestLayout nor invalidate, so the new shape shows only at the next measure
     * and draw.
     */
    void setType(int shapeType) {
        this.shapeType = shapeType;
    }
}
