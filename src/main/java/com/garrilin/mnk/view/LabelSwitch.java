/*
 * Draws an on/off switch: a pill-shaped track made of two end circles and a rectangle, a label,
 * and a white knob whose x position follows progress from 0 (left) to 1 (right). setOpen changes
 * colour and label at once and animates progress through a Scroller that computeScroll reads on
 * each frame, while setOpenImmediately stops any animation and sets progress directly. Sizes and
 * text positions are worked out lazily on the first draw, once the view has its size.
 */
package com.garrilin.mnk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Scroller;

import androidx.annotation.Nullable;

import com.blankj.utilcode.util.LogUtils;

public class LabelSwitch extends View {
    private Rect trackRect;
    private final Paint paint;
    private final TextPaint textPaint;
    private final Scroller scroller;
    private int radius;
    private int knobRadius;
    private float progress;
    /**
     * knobMargin is the gap in pixels between knob and track edge; the colours are ARGB values.
     */
    private final int knobMargin = 10, onColor = 0xff88c148, offColor = 0xff9e9e9e, knobColor = 0xffffffff, textColor = 0xffffffff;
    private boolean open = false;
    private float onTextX, offTextX, textY;
    private int trackColor = 0xff9e9e9e;
    private String onText = "ON", offText = "OFF", currentText = offText;

    public LabelSwitch(Context context) {
        this(context, null);
    }

    public LabelSwitch(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        textPaint = new TextPaint();
        textPaint.setColor(0xffffffff);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);
        scroller = new Scroller(context);
    }

    private void initLayout() {
        // Runs only while trackRect is null, so text positions set earlier by setText are replaced
        // on the first draw.
        if (trackRect == null) {
            // Example: a 120 x 60 view gives radius 30, knob radius 20, a middle rectangle from x
            // 30 to 90 and text size (120 - 60) / 2.5 = 24.
            radius = getHeight() / 2;
            knobRadius = radius - knobMargin;
            trackRect = new Rect(radius, 0, getWidth() - radius, getHeight());
            textPaint.setTextSize((getWidth() - getHeight()) / 2.5f);
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            textY = getHeight() / 2.0f + Math.abs(fontMetrics.ascent) / 2 - Math.abs(fontMetrics.descent) / 2;
            onTextX = getWidth() / 3.0f - textPaint.measureText(onText) / 2;
            offTextX = getWidth() / 1.5f - textPaint.measureText(onText) / 2;
        }
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // The scroller x runs over 0..width, so dividing by the width maps it to progress
            // 0..1.
            progress = (float) scroller.getCurrX() / getWidth();
            LogUtils.d(progress);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        initLayout();//初始化
        paint.setColor(trackColor);
        canvas.drawCircle(radius, radius, radius, paint);
        canvas.drawCircle(getWidth() - radius, radius, radius, paint);
        canvas.drawRect(trackRect, paint);
        if (open)
            canvas.drawText(currentText, onTextX, textY, textPaint);
        else
            canvas.drawText(currentText, offTextX, textY, textPaint);
        paint.setColor(knobColor);
        // The knob centre travels from radius to width - radius; progress 0.5 in a 120-wide view
        // puts it at 60.
        canvas.drawCircle(radius + (getWidth() - 2 * radius) * progress, radius, knobRadius, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an exact height and an at-most width, the width is forced to twice the height, so
        // height 60 gives width 120.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY &&
                MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            int newWidthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) * 2, MeasureSpec.EXACTLY);
            super.onMeasure(newWidthSpec, heightMeasureSpec);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOpen(boolean open) {
        // A call with the current state does nothing, so a running animation is not restarted.
        if (this.open == open) return;
        int distanceX, startX;
        this.open = open;
        if (this.open) {
            startX = getWidth();
            trackColor = onColor;
            currentText = onText;
        } else {
            startX = 0;
            trackColor = offColor;
            currentText = offText;
        }
        if (this.open)
            distanceX = getWidth();
        else
            distanceX = -getWidth();
        // Opening scrolls x from 0 by +width and closing from width by -width, so progress ends at
        // 1 or 0; this relies on the view already having a width.
        scroller.startScroll(getWidth() - startX, 0, distanceX, 0, 500);
        invalidate();
    }

    public void setOpenImmediately(boolean open) {
        if (this.open == open) return;
        scroller.abortAnimation();
        this.open = open;
        if (this.open) {
            trackColor = onColor;
            currentText = onText;
            progress = 1.0f;
        } else {
            trackColor = offColor;
            currentText = offText;
            progress = 0.0f;
        }
        invalidate();
    }

    /**
     * 设置开关两种状态下显示的文本
     *
     * @param on  开启时显示的文本
     * @param off 关闭时显示的文本
     */
    public void setText(String on, String off) {
        if (onText.equals(on) && offText.equals(off)) return;
        onText = on;
        offText = off;
        if (this.open)
            currentText = on;
        else
            currentText = off;
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        textY = getHeight() / 2.0f + Math.abs(fontMetrics.ascent) / 2 - Math.abs(fontMetrics.descent) / 2;
        onTextX = (getWidth() - getHeight() + knobMargin) / 2.0f - textPaint.measureText(onText) / 2;
        offTextX = (getWidth() + getHeight() - knobMargin) / 2.0f - textPaint.measureText(onText) / 2;
        invalidate();
    }
}
