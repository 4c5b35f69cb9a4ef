/*
 * Draws a circular progress ring: a full track circle, an arc starting at the top whose sweep
 * follows progress, and the percentage text in the centre. setProgress clamps the target to
 * 0..100, and onDraw climbs toward it one percent per frame by invalidating again, so the arc
 * animates upward. A target below the shown value is not reached, because progress only grows,
 * until reset sets both to zero. onMeasure derives the radius, stroke width, text size and text
 * position that onDraw and the cached oval use.
 */
package com.garrilin.mnk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.garrilin.ytsmartopen.R;

/**
 * 环形进度条
 */
public class CircleBar extends View {

    private Paint trackPaint, progressPaint, textPaint;
    //线条宽度
    private float arcWidth = 0;
    //进度值
    private int progress = 0;
    //目标进度
    private int targetProgress = 0;
    //宽高
    private int width, height;
    //半径
    private float radius = 0;
    //字体横坐标
    private float fontX;
    //字体纵坐标
    private float fontY;
    //绘制圆弧的边界
    private RectF oval;

    public CircleBar(Context context) {
        this(context, null);
    }

    public CircleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        trackPaint = new Paint();
        trackPaint.setColor(getResources().getColor(R.color.weakWhite));
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);

        progressPaint = new Paint();
        progressPaint.setColor(getResources().getColor(R.color.colorPrimary));
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(R.color.colorPrimary));
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private void initRect() {
        // The arc bounds are built once, on the first draw, from the size measured by then; later
        // measurements do not move them.
        if (oval == null) {
            oval = new RectF();
            int leftX = (width - (int) (radius * 2)) / 2;
            int top_Y = (height - (int) (radius * 2)) / 2;
            //设置圆弧绘制的范围
            oval.set(leftX, top_Y, leftX + (int) (radius * 2), top_Y + (int) (radius * 2));
        }
    }

    /**
     * On the first measure pass radius and arcWidth are still 0, so an UNSPECIFIED spec yields 0.
     */
    public int measureSize(int measureSpec) {
        int size;

        int mode = MeasureSpec.getMode(measureSpec);
        int theSize = MeasureSpec.getSize(measureSpec);

        if (mode == MeasureSpec.EXACTLY) {
            size = theSize;
        } else {
            if (mode == MeasureSpec.UNSPECIFIED) {
                // UNSPECIFIED sizes from radius and arcWidth as last set by onMeasure; AT_MOST takes the available size.
                size = (int) (radius * 2 + arcWidth);
            } else {
                size = theSize;
            }
        }

        return size;
    }

    /**
     * Sets both target and shown value to 0, the only way the ring moves backwards.
     */
    public void reset() {
        targetProgress = 0;
        progress = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        initRect();

        //根据进度计算圆弧所对应的角度
        float sweepAngle = (float) progress / 100 * 360;

        //画底部圆形
        canvas.drawCircle((float) width / 2, (float) height / 2, radius, trackPaint);
        //画圆弧
        canvas.drawArc(oval, -90, sweepAngle, false, progressPaint);
        canvas.drawText(progress + "%", fontX, fontY, textPaint);

        // Each frame adds one and redraws until progress equals targetProgress, so going from 0 to
        // 40 takes 40 frames; at 25 the arc sweeps 25 / 100 * 360 = 90 degrees clockwise from -90,
        // the top.
        if (this.progress < targetProgress) {
            this.progress = this.progress + 1;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int minWidth = measureSize(widthMeasureSpec);
        int minHeight = measureSize(heightMeasureSpec);

        width = minWidth;
        height = minHeight;

        // Example: 200 x 300 gives radius 100, stroke 12.5 and a final radius of 93.75, so the
        // stroke's outer edge (93.75 + 6.25) touches the shorter side.
        radius = Math.min((float) width / 2, (float) height / 2);
        arcWidth = radius / 8;
        radius = radius - arcWidth / 2;

        textPaint.setTextSize(radius / 2);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Shifts the baseline down by half of ascent minus descent so the digits sit vertically
        // centred on height / 2.
        fontY = height / 2.0F + Math.abs(fontMetrics.ascent) / 2 - Math.abs(fontMetrics.descent) / 2;
        fontX = (float) width / 2;

        trackPaint.setStrokeWidth(arcWidth);
        progressPaint.setStrokeWidth(arcWidth);

        setMeasuredDimension(width, height);
    }

    public void setProgress(int progress) {
        // Clamps the target, so 130 becomes 100 and -5 becomes 0; the shown value catches up over
        // the next draws.
        this.targetProgress = Math.max(Math.min(100, progress), 0);
        invalidate();
    }
}
