/*
 * Shows a content view in a PopupWindow, either below an anchor or centred in a host view, with an
 * optional blurred backdrop and an entry animation chosen by P.folderAnim. show builds and
 * configures the window, starts the backdrop, caps the window's size to the host and displays it.
 * The window's dismiss listener hides the backdrop and then calls the registered DismissListener.
 * showBackdrop and hideBackdrop are paired through the static skipNextExit flag, which every
 * instance shares, so a popup opened while the backdrop is already up leaves it for the enclosing
 * popup to hide.
 */
package me.pelmevex.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.PopupWindow;

import me.pelmevex.letterslauncher.P;
import me.pelmevex.letterslauncher.R;

public class PopupHelper {

    private View contentView;
    private PopupWindow popupWindow;
    /**
     * Set when showBackdrop has nothing to show, so that the next hideBackdrop of any instance
     * clears it and returns without animating.
     */
    private static boolean skipNextExit = false;

    /**
     * Builds a 200 ms scale-and-fade that grows from 0.4 and transparent when isIn is true, or
     * shrinks to 0.4 and fades out otherwise, pivoting at a screen point mapped into anchor
     * coordinates.
     */
    private AnimationSet createZoomAnimation(View anchor, boolean isIn, int downx, int downy) {
        ScaleAnimation scaleAnimation;
        int pivotx = 0;
        int pivoty = 0;

        final int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        // The screen point minus the anchor's screen origin, clamped to the anchor box: with the
        // anchor at x 100 and 300 wide, downx 50 gives pivot 0 and downx 500 gives 300.
        pivotx = downx - location[0];
        pivoty = downy - location[1];

        if(pivotx < 0)
            pivotx = 0;
        else if(pivotx > anchor.getWidth())
            pivotx = anchor.getWidth();

        if(pivoty < 0)
            pivoty = 0;
        else if(pivoty > anchor.getHeight())
            pivoty = anchor.getHeight();

        scaleAnimation = new ScaleAnimation(isIn ? 0.4f : 1.0f, isIn ? 1.0f : 0.4f,
                isIn ? 0.4f : 1.0f, isIn ? 1.0f : 0.4f,
                Animation.ABSOLUTE, pivotx,
                Animation.ABSOLUTE, pivoty);

        AlphaAnimation alphaAnimation = new AlphaAnimation(isIn ? 0.0f : 1.0f, isIn ? 1.0f : 0.0f);

        // true makes both animations share one interpolator.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setDuration(200);
        return animationSet;
    }


    private void showBackdrop(final View v){
        final View backdrop = v.findViewById(R.id.backdrop);

        // Only a present, hidden backdrop is built; the click listener is added once, and clicking
        // clears and hides the backdrop itself.
        if(backdrop != null && backdrop.getVisibility()!=View.VISIBLE){
            if(!backdrop.hasOnClickListeners()) {
                backdrop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.setBackground(null);
                        view.setVisibility(View.GONE);
                    }
                });
            }

            // The blur is produced off the UI thread and applied through backdrop.post; if it
            // yields null, the backdrop stays hidden.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ViewBlurHelper viewBlurHelper = new ViewBlurHelper();
                    final Drawable drawable = viewBlurHelper.createBlurredDrawable(v);
                    if (drawable != null) {
                        backdrop.post(new Runnable() {
                            @Override
                            public void run() {
                                Animation a = AnimationUtils.loadAnimation(v.getContext(), R.anim.blur_entry);
                                backdrop.startAnimation(a);
                                backdrop.setVisibility(View.VISIBLE);
                                backdrop.setBackground(drawable);
                            }
                        });
                    }
                }
            }).start();
        }else{
            // Reached both when the backdrop is missing and when it is already visible.
            skipNextExit = true;
        }
    }


    /**
     * Consumes skipNextExit once; otherwise plays the exit animation, then clears the background
     * and hides the backdrop when the animation ends.
     */
    private void hideBackdrop(final View v){
        if(skipNextExit){
            skipNextExit = false;
            return;
        }

        Animation a = AnimationUtils.loadAnimation(v.getContext(), R.anim.blur_exit);
        final View backdrop = v.findViewById(R.id.backdrop);

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                backdrop.setBackground(null);
                backdrop.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Drops a running entry animation so the exit starts from the current state.
        backdrop.clearAnimation();
        backdrop.startAnimation(a);
    }

    /**
     * Does nothing before show has created a window; exceptions from dismiss are printed, not
     * thrown.
     */
    public void dismiss(){
        if(popupWindow != null) try {
            popupWindow.dismiss();
        } catch (Exception e) {e.printStackTrace();}

    }

    public void show(final View contentView, View anchor, int gravity, int offset, final boolean withBackdrop, final View v, int width, boolean bg) {
        this.contentView = contentView;
        int cxy[] = new int[2];

        // Mode 3 zooms from the anchor's centre in screen coordinates; in other modes cxy stays at
        // 0,0 and is not read.
        if (P.folderAnim == 3) {
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            int cx = (location[0] + anchor.getWidth() / 2);
            int cy = (location[1] + anchor.getHeight() / 2);
            cxy[0] = cx;
            cxy[1] = cy;
        }

        final int[] fcxy = cxy;
        // bg selects P.letterAlpha, otherwise P.folderAlpha.
        contentView.setAlpha((float) (bg ? P.letterAlpha : P.folderAlpha));
        popupWindow = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        if(bg) {
            Drawable d = anchor.getContext().getDrawable(R.drawable.bg_letter_panel);
            // The panel alpha is P.folderAlpha scaled to 0–255, so 0.5 gives 127. In mode 3 the
            // drawable goes on the content view so it zooms with it; otherwise it goes on the
            // window. With folderAlpha 0, no background is set.
            if(P.folderAlpha > 0 && d != null) {
                d.setAlpha((int) (P.folderAlpha * 255));
                if (P.folderAnim == 3)
                    contentView.setBackground(d);
                else
                    popupWindow.setBackgroundDrawable(d);
                popupWindow.setElevation(10);
            }
        }else
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);

        if (P.folderAnim > 0) {
            int resid = 0;
            switch (P.folderAnim) {
                case 1:
                    resid = R.style.PopupWindowAnim;
                    break;
                case 2:
                    resid = R.style.PopupWindowAnim_Slide;
                    break;
                case 3:
                    resid = R.style.PopupWindowAnim_Fade;
                    // Keeps the content invisible until the posted zoom restores its alpha.
                    contentView.setAlpha(0);
                    break;
            }
            popupWindow.setAnimationStyle(resid);
        }

        if(withBackdrop)
            showBackdrop(v);

        // The backdrop is hidden before the external listener runs.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (withBackdrop)
                    hideBackdrop(v);
                if(dismissListener!=null)
                    dismissListener.onDismiss();

            }
        });

        // Unbounded measurement gives the content's natural size for the caps below.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int availableHeightOfScreen = v.getHeight()-offset;
        int actualHeightOfContentView = contentView.getMeasuredHeight();

        // Taller content is capped at host height minus offset, and offset drops by 150: a host
        // 1800 high with offset 400 gives a cap of 1400 and an offset of 250.
        if ( actualHeightOfContentView > availableHeightOfScreen )
        {
            popupWindow.setHeight(availableHeightOfScreen);
            offset-=150;
        }

        // Width is capped at 7/8 of the host width, so 1080 gives 945; MATCH_PARENT always takes
        // that width.
        int availableWidthOfScreen = (int) (v.getWidth()*7/8);
        int actualWidthOfContentView = contentView.getMeasuredWidth();

        if ( actualWidthOfContentView > availableWidthOfScreen || width == WindowManager.LayoutParams.MATCH_PARENT)
        {
            popupWindow.setWidth(availableWidthOfScreen);
        }

        // gravity 0 centres the window in v, shifted down by half the offset; otherwise gravity is
        // passed as showAsDropDown's x offset and offset as its y offset.
        if(gravity==0)
            popupWindow.showAtLocation(v, Gravity.CENTER, 0, offset/2);
        else
            popupWindow.showAsDropDown(anchor, gravity, offset);

        if (P.folderAnim == 3) {
            // Posted so it runs after the window has been shown, pivoting where the anchor's
            // centre falls inside the content.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    contentView.startAnimation(createZoomAnimation(contentView, true, fcxy[0], fcxy[1]));
                    contentView.setAlpha((float) (bg ? P.letterAlpha : P.folderAlpha));
                }
            });
        }
    }

    /**
     * Optional; called from the window's dismiss listener after the backdrop is hidden.
     */
    private DismissListener dismissListener;

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * Null until show is first called; after that, the last view shown.
     */
    public View getContentView() {
        return contentView;
    }

    public interface DismissListener {
        void onDismiss();
    }
}
