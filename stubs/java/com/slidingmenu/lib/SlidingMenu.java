/*
 * Stand-in for the SlidingMenu library (com.slidingmenu.lib), which no registry serves: a side menu
 * lying behind an activity's content. attachToActivity moves the activity's content into this view,
 * the view given to setMenu lies behind it on the left, and toggle (or, in TOUCHMODE_FULLSCREEN, a
 * sideways fling on the content) moves the content aside, leaving the behind offset of it in view,
 * to show the menu, or back to hide it; a tap on the content's visible edge hides it too. The move
 * is immediate, so the fade, the behind scroll scale and the canvas transformer apply to its two
 * ends: the menu fully shown (1) or hidden (0).
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;

    /** Draws the menu's canvas as the menu opens: percentOpen runs from 0 (hidden) to 1. */
    public interface CanvasTransformer {
        void transformCanvas(Canvas canvas, float percentOpen);
    }

    private View menu;
    private View content;
    private int mode = LEFT;
    private int touchModeAbove;
    private int shadowWidth;
    private int behindOffset;
    private float fadeDegree;
    private float behindScrollScale;
    private CanvasTransformer transformer;
    private boolean open;
    private final Paint shadowPaint = new Paint();
    private final GestureDetector flings;

    public SlidingMenu(Context context) {
        super(context);
        flings = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // a fling to the right opens the left menu, to the left closes it
                if (Math.abs(velocityX) > Math.abs(velocityY) && (velocityX > 0) != open) {
                    toggle();
                    return true;
                }
                return false;
            }
        });
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        if (menu != null) {
            ((LayoutParams) menu.getLayoutParams()).rightMargin = behindOffset;
            menu.requestLayout();
        }
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setBehindScrollScale(float scale) {
        behindScrollScale = scale;
    }

    public void setBehindCanvasTransformer(CanvasTransformer transformer) {
        this.transformer = transformer;
    }

    /** Puts this view in place of the activity's content, which it then holds above the menu. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup frame = activity.findViewById(android.R.id.content);
        content = frame.getChildAt(0);
        frame.removeView(content);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        frame.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view) {
        if (menu != null) {
            removeView(menu);
        }
        menu = view;
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.rightMargin = behindOffset;
        addView(menu, 0, params);
        menu.setVisibility(View.GONE);
    }

    /** Shows the menu when it is hidden, hides it when shown. */
    public void toggle() {
        open = !open;
        float percentOpen = open ? 1f : 0f;
        menu.setVisibility(open ? View.VISIBLE : View.GONE);
        // the behind moves with the content by the scroll scale; at the ends it rests in place
        menu.setTranslationX((1f - percentOpen) * -behindScrollScale * (getWidth() - behindOffset));
        menu.setAlpha(1f - fadeDegree * (1f - percentOpen));
        content.setTranslationX(mode == LEFT ? percentOpen * (getWidth() - behindOffset) : 0);
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (open && event.getActionMasked() == MotionEvent.ACTION_DOWN
                && event.getX() >= content.getTranslationX()) {
            toggle();
            return true;
        }
        return touchModeAbove == TOUCHMODE_FULLSCREEN && flings.onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchModeAbove == TOUCHMODE_FULLSCREEN ? flings.onTouchEvent(event) : super.onTouchEvent(event);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child != menu || transformer == null) {
            return super.drawChild(canvas, child, drawingTime);
        }
        canvas.save();
        transformer.transformCanvas(canvas, open ? 1f : 0f);
        boolean more = super.drawChild(canvas, child, drawingTime);
        canvas.restore();
        return more;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (open && shadowWidth > 0) {
            float edge = content.getTranslationX();
            shadowPaint.setShader(new LinearGradient(edge - shadowWidth, 0, edge, 0,
                    0x00000000, 0x66000000, Shader.TileMode.CLAMP));
            canvas.drawRect(edge - shadowWidth, 0, edge, getHeight(), shadowPaint);
        }
    }
}
