/*
 * A FrameLayout that paints a scrim drawable over the margins taken by system window insets.
 * fitSystemWindows stores the insets and turns drawing on when a scrim exists. draw then paints
 * the children first and the scrim on top as four edge strips. The attach and detach hooks link
 * the drawable's callback to this view.
 */
package com.galrivio.idresabkrquran;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrim;
    private Rect systemInsets;
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    public interface InsetsCallback {

    }

    /**
     * Reads insetForeground from the ScrimInsetsFrameLayout styleable. Drawing stays off until
     * fitSystemWindows supplies insets.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null)
            return;

        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (systemInsets != null && scrim != null) {
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips fixed to the visible edges rather
            // than moving with scrolled content. restoreToCount undoes the shift.
            canvas.translate(getScrollX(), getScrollY());
            // Example for a 1080×1920 view with insets top 63, bottom 126, left 0, right 0: top
            // strip (0,0,1080,63), bottom strip (0,1794,1080,1920). The side strips have zero
            // width.
            scrimBounds.set(0, 0, width, systemInsets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            scrimBounds.set(0, height - systemInsets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            scrimBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            scrimBounds.set(width - systemInsets.right, systemInsets.top, width, height - systemInsets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copies the rect so that later changes by the caller cannot move the strips. super is not
        // called, and returning true marks the insets as handled.
        systemInsets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The callback lets the drawable ask this view to redraw, and clearing it on detach drops
        // that link.
        if (scrim != null) scrim.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) scrim.setCallback(null);
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
