/*
 * Draws a scrolling line graph of samples on a SurfaceView, using a background thread that calls
 * logic() and then draw() about every 30 ms, from surfaceCreated until surfaceDestroyed. Samples
 * added through addPoint are treated as 0.1 s apart, so index i sits at time i*0.1, and startX is
 * the left edge of a window rangeX seconds wide. The y scale runs from -rangeY to rangeY around
 * the middle of the plot. Touch gestures on the UI thread and logic() on the drawing thread both
 * read and write startX, isMoving and isFling. logic() also follows the newest data and reports
 * window changes to the listener. surfaceChanged must run before drawing gives sensible output,
 * because it sets the pixel scales dx and dy.
 */
package com.garrilin.step.ttoperator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.garrilin.step.ttoperator.util.DensityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs the render loop on its own thread and reacts to taps, drags and flings through a private
 * gesture listener.
 */
public class WaveformGraph extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    // 横坐标刻度数值表
    public static final int[] RangesX = {10,20,30,40,50,60,80,100,120};

    /**
     * Called from the drawing thread, not the UI thread, whenever logic() sees a new startX or a
     * new number of samples.
     */
    public interface OnRangeChangeListener {
        void OnRangeChange(double startX, int size);
    }

    // 纵坐标刻度数值表
    public static final int[] RangesY = {100,200,300,400,600,800,1000,1500,2000,3000,4000,6000,8000};

    /***************手势检测***************/
    private GestureDetector mGestureDetector;

    /***************坐标区***************/
    private static final int IntervalsX[] = {1,2,5,5,5,10,10,10,20};
    /**
     * Each entry is the y label and grid spacing for the RangesY entry at the same index, just as
     * IntervalsX pairs with RangesX; level 8 means range 2000 with a step of 1000.
     */
    private static final int IntervalsY[] = {50,100,100,200,200,400,500,500,1000,1000,2000,2000,2000};
    /**
     * Defaults agree with the tables: RangesX[2] is 30 and RangesY[8] is 2000.
     */
    private int levelX = 2;
    private int levelY = 8;
    private int rangeX = 30;
    private int rangeY = 2000;
    private int mHeight;
    private int mWidth;
    /**
     * Pixels per second on the x axis and pixels per y unit; both stay 0 until surfaceChanged
     * runs.
     */
    private double dx;
    private double dy;
    /**
     * Size of the plot area; the *Axis sizes below add width/20 or height/20 so the axis lines and
     * arrows reach past the plot.
     */
    private float heightY;
    private float widthX;
    private float heightYAxis;
    private float widthXAxis;


    /**
     * Both share x = width/10; origin sits at mid-height so y = 0 is centred, and originAxis sits
     * at the bottom edge of the plot.
     */
    private PointF origin = new PointF();//坐标中心位置
    private PointF originAxis = new PointF();//坐标轴中心位置

    /****************绘画区***************/
    private SurfaceHolder mHolder;
    private Canvas mCanvas;
    private Thread thread;

    private int lineColor = Color.RED;
    /**
     * Synchronized because addPoint may run on a different thread from the render loop that reads
     * it.
     */
    private List<PointF> historyPoints = Collections.synchronizedList(new ArrayList<PointF>(1024));//波形点数据数组

    /**
     * x is in seconds snapped to the 0.1 s grid, and y is the sample value at that index, as set
     * by setCursorX.
     */
    private PointF cursor = new PointF();//绘画点光标
    /**
     * startX in pixels, saved at touch-down so onScroll can work from the total drag distance
     * instead of summing small steps.
     */
    private double lastStartPixels;
    private double lastStartX;//记录上一次起始值，判断是否发生改变
    private int lastListSize;//记录上一次的数组长度

    public int getRangeX() {
        return rangeX;
    }

    public int getRangeY() {
        return rangeY;
    }

    private OnRangeChangeListener mListener;

    private double startX;//基于横坐标时间起始值
    private boolean isCursorVisible, isCursorSelect, isMoving, isFling, isRunning;//光标、手势状态

    public WaveformGraph(Context context) {
        this(context, null);
    }

    public WaveformGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context,new SimpleGestureListener());
        mScroller = new Scroller(context,new DecelerateInterpolator());//滑动类
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Draws the surface above the window; with the translucent format set on the next call,
        // the graph blends with what is behind it.
        setZOrderOnTop(true);
        mHolder.setFormat(PixelFormat.TRANSLUCENT);//透明背景
        setFocusable(true);
        setFocusableInTouchMode(true);
        setKeepScreenOn(true);
    }

    private Scroller mScroller;

    /**
     * Runs once per frame before draw() and works out startX in a fixed order: fling position
     * first, then following the newest data, then the short-data reset, so each later rule
     * overrides the earlier ones.
     */
    private void logic() {
        //fling使画面滑动
        if (isFling) {
            //滑动还在继续，重定向当前startX
            if (mScroller.computeScrollOffset()) {
                double x = mScroller.getCurrX() / dx;
                // The scroller works in pixels, so dividing by dx gives seconds; the result is
                // clamped to [0, size*0.1 - rangeX], the last window that is still full of data.
                startX = Math.max(Math.min(historyPoints.size() * 0.1 - rangeX, x), 0);
            } else {
                isFling = false;
            }
        }

        // 移动处于静止时，显示最新数据
        if (!isMoving && historyPoints.size() > rangeX * 10) {
            // Snaps to the newest window once the view's end comes within rangeX samples of the
            // data's end; with rangeX 30 and 400 samples, (startX+30)*10 > 370 holds for any
            // startX above 7, so startX jumps to 10.
            if ((startX + rangeX) * 10 > historyPoints.size() - rangeX) {
                startX = historyPoints.size() * 0.1 - rangeX;
            }
        }

        // 数据点不足一屏时，从起点显示
        if (historyPoints.size() < rangeX * 10) {
            startX = 0;
            isMoving = false;
        }

        int length = historyPoints.size();

        // 显示范围或数据长度变化时通知监听者
        if (lastStartX != startX || lastListSize != length) {
            if (mListener != null) mListener.OnRangeChange(startX, length);
        }

        lastStartX = startX;
        lastListSize = length;
    }




    private void draw() {
        try {
            // lockCanvas can return null while the surface is not ready; that frame is then
            // skipped, and the finally block posts only a canvas it actually locked.
            mCanvas = mHolder.lockCanvas();
            if (mCanvas != null) {
                // The order sets the layers: background, labels and grid, axes, curve, then the
                // cursor on top.
                drawBackground(mCanvas);//背景颜色
                drawTickLabel(mCanvas);//标尺
                drawCoordinateAxis(mCanvas, originAxis, widthXAxis, heightYAxis);//坐标轴
                drawWaveform(mCanvas);//折线
                drawCursor(mCanvas);//光标
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCanvas != null) {
                mHolder.unlockCanvasAndPost(mCanvas);
            }
        }
    }

    /**
     * Converts a screen x in pixels to seconds; with dx 20, origin.x 100 and startX 10, pixel 300
     * maps to 20.
     */
    private double getConvertCursorX(float pixelX) {
        return (pixelX - origin.x) / dx + startX;
    }

    private float getConvertPixelX(double cursorX) {
        return (float) ((cursorX - startX) * dx + origin.x);
    }





    private void drawBackground(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
    }

    /**
     * Draws both axis lines from originAxis, each ending in a 10 px filled arrowhead, with the
     * axis names next to the tips.
     */
    private void drawCoordinateAxis(Canvas canvas, PointF originAxis, float widthX, float heightY) {
        if (canvas != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(2);
            paint.setTextSize(DensityUtil.dip2px(getContext(), 10));
            // x轴
            canvas.drawLine(originAxis.x, originAxis.y, originAxis.x + widthX, originAxis.y, paint);
            // y轴
            canvas.drawLine(originAxis.x, originAxis.y, originAxis.x, originAxis.y - heightY, paint);
            // x轴三角形箭头
            drawTriangle(canvas, new PointF(originAxis.x + widthX, originAxis.y), new PointF(originAxis.x + widthX - 10, originAxis.y - 5), new PointF(originAxis.x + widthX - 10, originAxis.y + 5));
            // y轴三角形箭头
            drawTriangle(canvas, new PointF(originAxis.x, originAxis.y - heightY), new PointF(originAxis.x - 5, originAxis.y - heightY + 10), new PointF(originAxis.x + 5, originAxis.y - heightY + 10));
            // 坐标轴说明
            canvas.drawText("t", originAxis.x + widthX + 10, originAxis.y + 10, paint);
            canvas.drawText("v(mm/s)", originAxis.x - 15, originAxis.y - heightY, paint);
        }
    }


    // 画光标
    private void drawCursor(Canvas canvas) {
        if (isCursorVisible) {
            //准备画笔
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(1.5f);
            paint.setTextSize(DensityUtil.dip2px(getContext(), 10));

            // 光标位于显示范围内，才绘画
            boolean drawFlag1 = false, drawFlag2 = false;//区分x，y
            double offsetX = 0, offsetY = 0;

            if (cursor.x >= startX && cursor.x <= startX + rangeX) {
                offsetX = (cursor.x - startX) * dx;
                drawFlag1 = true;
            }

            if (cursor.y >= -rangeY && cursor.y <= rangeY) {
                // Measured from origin, the centre line, so negative values give a negative offset
                // and are drawn below the middle.
                offsetY = (cursor.y - 0) * dy;
                drawFlag2 = true;
            }

            // 两个方向都满足才绘画
            if (drawFlag1 && drawFlag2) {
                //光标十字线
                canvas.drawLine((float) (originAxis.x + offsetX), originAxis.y, (float) (originAxis.x + offsetX), originAxis.y - heightY, paint);
                canvas.drawLine(origin.x, (float) (origin.y - offsetY), origin.x + widthX, (float) (origin.y - offsetY), paint);
                //光标点
                canvas.drawCircle((float) (origin.x + offsetX), (float) (origin.y - offsetY), 10, paint);

                // 横纵坐标值框
                String xValue = String.format("%.1f", cursor.x);
                float xWidth = paint.measureText(xValue);
                float xHeight = -paint.ascent();
                PointF xPos = new PointF();

                // The time box goes above the plot unless the cursor is in the top tenth of the
                // plot (offset at least 0.4 of heightY above centre), where it moves below the x
                // axis so the two do not overlap.
                if (offsetY < heightY * 4 / 10) {
                    xPos.set((float) (origin.x + offsetX), originAxis.y - heightY - xHeight / 2 - 5);
                } else {
                    xPos.set((float) (origin.x + offsetX), originAxis.y + xHeight / 2 + 5);
                }

                RectF xRect = new RectF(xPos.x - xWidth / 2 - 10, xPos.y - xHeight / 2 - 5, xPos.x + xWidth / 2 + 10, xPos.y + xHeight / 2 + 5);

                String yValue = String.format("%d", (int) cursor.y);
                float yWidth = paint.measureText(yValue);
                PointF yPos = new PointF();

                // The value box goes left of the plot, except near the left edge (within a tenth
                // of the width), where it moves to the right of the plot.
                if (offsetX < widthX / 10) {
                    yPos.set(origin.x + widthX + yWidth / 2 + 10, (float) (origin.y - offsetY));
                } else {
                    yPos.set(origin.x - yWidth / 2 - 10, (float) (origin.y - offsetY));
                }

                // Uses the ascent of the time text for height too, so both boxes are the same
                // height.
                RectF yRect = new RectF(yPos.x - yWidth / 2 - 10, yPos.y - xHeight / 2 - 5, yPos.x + yWidth / 2 + 10, yPos.y + xHeight / 2 + 5);

                // Fill first, then outline in black, then the text, so the text sits on an opaque
                // white box over the grid.
                paint.setColor(Color.WHITE);
                //横纵坐标框的底色
                canvas.drawRoundRect(xRect, 10, 10, paint);
                canvas.drawRoundRect(yRect, 10, 10, paint);

                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.STROKE);

                //横纵坐标框的边框
                canvas.drawRoundRect(xRect, 10, 10, paint);
                canvas.drawRoundRect(yRect, 10, 10, paint);

                paint.setStyle(Paint.Style.FILL);
                //x, y 值
                canvas.drawText(xValue, xPos.x - xWidth / 2, xPos.y + xHeight / 2, paint);
                canvas.drawText(yValue, yPos.x - yWidth / 2, yPos.y + xHeight / 2, paint);
            }
        }
    }

    /**
     * Draws tick labels on both axes and dashed grid lines, with x labels on a multiple of the
     * tick step that moves with startX.
     */
    private void drawTickLabel(Canvas canvas) {
        // x轴刻度间的间隔值

        int startTag = IntervalsX[levelX];
        int tickInterval = startTag;
        double offsetX = 0;

        // 起始x坐标基于间隔值的取整
        if (startX % tickInterval == 0) {
            startTag = (int) startX;
        } else {
            // Rounds startX up to the next multiple of the step; with step 5 and startX 12.3,
            // (int)(2.46) = 2 gives 2*5+5 = 15, drawn 2.7*dx px right of the axis.
            startTag = ((int) (startX / tickInterval)) * tickInterval + tickInterval;
        }

        // 按起始值偏移
        offsetX = (startTag - startX) * dx;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1);
        paint.setTextSize(DensityUtil.dip2px(getContext(), 10));

        // 每格标尺的坐标点
        List<Double> list = new ArrayList<Double>();

        // Gathers pixel offsets for each label up to the plot width; the same list places the
        // vertical grid lines further down.
        for (; offsetX <= widthX; offsetX += dx * tickInterval) {
            list.add(offsetX);
        }

        // 横坐标标尺值
        for (double value : list) {
            String number = String.format("%d", startTag);
            float textWidth = paint.measureText(number);
            canvas.drawText(number, (float) (originAxis.x + value - textWidth / 2), originAxis.y + 30, paint);
            startTag += tickInterval;
        }

        // 纵坐标刻度间隔值
        int tickY = IntervalsY[levelY];

        // 绘制y轴标尺值
        for (int i = rangeY; i >= -rangeY; i -= tickY) {
            String number = String.format("%d", i);
            float textWidth = paint.measureText(number);
            canvas.drawText(number, origin.x - textWidth - 10, (float) (origin.y - i * dy + 15), paint);
        }

        paint.setColor(Color.GRAY);
        paint.setPathEffect(new DashPathEffect(new float[]{5, 5, 5, 5}, 1));

        // y轴上的格线
        for (double value : list) {
            // A line at offset 0 would lie on the y axis itself, so it is skipped.
            if (value != 0) canvas.drawLine((float) (originAxis.x + value), originAxis.y, (float) (originAxis.x + value), originAxis.y - heightY, paint);
        }

        paint.setPathEffect(new DashPathEffect(new float[]{5, 5, 5, 5}, (float) -offsetX));

        // x轴上的格线
        for (int i = rangeY; i > -rangeY; i -= tickY) {
            canvas.drawLine(origin.x, (float) (origin.y - i * dy), origin.x + widthX, (float) (origin.y - i * dy), paint);
        }
    }

    // 坐标轴箭头三角形
    private void drawTriangle(Canvas canvas, PointF pt1, PointF pt2, PointF pt3) {
        Path path = new Path();
        path.moveTo(pt1.x, pt1.y);
        path.lineTo(pt2.x, pt2.y);
        path.lineTo(pt3.x, pt3.y);
        path.close();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }

    // 绘画波形
    private void drawWaveform(Canvas canvas) {
        // 从当前波序列（0.1秒间隔）开始序列值，开始绘画数据点
        int StartPoint = (int) (startX * 10 + 0.5);

        // No sample at or after the window start means there is nothing to draw.
        if (StartPoint >= historyPoints.size()) {
            return;
        }

        // 起点偏移
        double offsetX = ((StartPoint * 0.1) - startX ) * dx;
        Path path = new Path();
        PointF startPoint = historyPoints.get(StartPoint);
        PointF endPoint = new PointF((float) (origin.x + offsetX), (float) (origin.y - startPoint.y * dy));
        path.moveTo(endPoint.x, endPoint.y);

        // Draws at most rangeX*10 segments, one screen of samples; each quadTo uses the previous
        // point as control and ends at the midpoint to the next point, giving a smooth curve
        // through the midpoints.
        for (int i = 0; i < rangeX * 10; i++) {
            PointF p1 = endPoint;

            PointF p2 = historyPoints.get(StartPoint + i + 1);
            endPoint = new PointF((float) (origin.x + offsetX + (i + 1) * 0.1 * dx), (float) (origin.y - p2.y * dy));
            PointF controlPoint = new PointF((p1.x + endPoint.x) / 2, (p1.y + endPoint.y) / 2);
            path.quadTo(p1.x, p1.y, controlPoint.x, controlPoint.y);

            // Stops once the final sample has been read, so the loop never looks past the end of
            // the list when the window holds less than a full screen.
            if ((StartPoint + i) == historyPoints.size() - 2) {
                break;
            }
        }

        // 连接到最后一个点
        path.lineTo(endPoint.x, endPoint.y);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(lineColor);
        paint.setStrokeWidth(3);
        canvas.drawPath(path, paint);
    }

    // 判断触点是否在绘图区内
    private boolean isDrawArea(float x, float y) {
        // Tests against the plot rectangle, not the longer axis lines, so taps on the arrows or
        // outer labels are ignored.
        if (x >= originAxis.x && x <= originAxis.x + widthX && y <= originAxis.y && y >= originAxis.y - heightY) {
            return true;
        } else {
            return false;
        }
    }

    /****************************移动事件处理**************************/
    private class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Stops any running fling, so a new touch freezes the view where it is.
            mScroller.forceFinished(true);

            lastStartPixels = startX * dx;
            isMoving = true;

            if (isCursorVisible) {
                float x = e.getX();
                // A touch within 50 px of the cursor line grabs the cursor, and later drags move
                // the cursor instead of the view.
                if (Math.abs(x - getConvertPixelX(cursor.x)) < 50) {
                    isCursorSelect = true;
                    return true;
                }
            }

            isCursorSelect = false;

            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (isDrawArea(e.getX(), e.getY())) {
                double newX = getConvertCursorX(e.getX());

                if (isCursorVisible) {
                    //点击光标附近时隐藏光标
                    if (Math.abs(getConvertPixelX(cursor.x) - e.getX()) < 50) {
                        isCursorVisible = false;
                    } else if (setCursorX(newX)) {
                        isCursorVisible = true;
                    }
                } else if (setCursorX(newX)) {
                    isCursorVisible = true;
                }
            }

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (isCursorSelect) {
                double newX = getConvertCursorX(e2.getX());
                // Keeps the dragged cursor inside the visible window.
                newX = Math.max(newX, startX);
                newX = Math.min(newX, startX + rangeX);
                setCursorX(newX);
            } else {
                if (historyPoints.size() < rangeX * 10) return false;

                double offX = e2.getX() - e1.getX();
                // Dragging right (positive offX) moves the window back in time; with dx 20 and
                // startX 10, lastStartPixels is 200, and a 100 px drag gives (200-100)/20 = 5.
                double newX = (lastStartPixels - offX) / dx;//新的偏移点
                newX = Math.max(0, Math.min(historyPoints.size() * 0.1 - rangeX, newX));
                startX = newX;
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (isCursorSelect) {
                isCursorSelect = false;
            } else {
                double XMax = historyPoints.size() * 0.1 - rangeX;
                XMax = Math.max(XMax, 0);
                // The scroller runs in pixels from the current start and gets the opposite of the
                // finger speed; its bounds reach one second past each end, and logic() clamps the
                // result back to the valid range.
                mScroller.fling((int) (startX * dx), 0, (int) -velocityX, 0, (int) (-1 * dx),(int) ((XMax + 1) * dx), 0, 0);
                isFling = true;
            }

            return true;
        }
    }

    //每帧至少间隔30毫秒
    @Override
    public void run() {
        // Runs until surfaceDestroyed clears isRunning; the frame in progress still finishes.
        while (isRunning) {
            long startTime = System.currentTimeMillis();
            logic();
            draw();
            long endTime = System.currentTimeMillis();
            long diffTime = endTime - startTime;

            // Keeps at least 30 ms per frame; a frame that took 12 ms sleeps 18 ms, and a slower
            // one goes straight on.
            if (diffTime < 30) {
                try {
                    Thread.sleep(30 - diffTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mWidth = width;
        mHeight = height;

        origin.set(width / 10, height * 5 / 10);//波形坐标中心点
        originAxis.set(width / 10, height * 9 / 10);//绝对坐标轴中心点

        widthX = width * 8 / 10;//波形坐标轴宽度
        heightY = height * 8 / 10;//波形坐标轴高度

        dx = widthX * 1.0 / rangeX;//波形坐标轴每格的像素宽度
        dy = heightY * 1.0 / (rangeY * 2);//波形坐标轴每格的像素高度
        widthXAxis = widthX + width / 20;//绝对坐标轴宽度
        heightYAxis = heightY + height / 20;//绝对坐标轴高度
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        isRunning = true;
        thread = new Thread(this);
        thread.start();//执行当前线程的run方法
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isRunning = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Ending the touch clears the drag flag so logic() goes back to following the newest data.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            isMoving = false;
        }
        return mGestureDetector.onTouchEvent(event);
    }

    public int getLevelX() {
        return levelX;
    }

    /**
     * Recomputes dx at once; called before surfaceChanged, widthX is still 0, so dx stays 0 until
     * the surface is sized.
     */
    public void setRangeX(int rangeX) {
        this.rangeX = rangeX;
        dx = widthX * 1.0/ rangeX;
    }

    public void setRangeY(int rangeY) {
        this.rangeY = rangeY;
        dy = heightY * 1.0 / (rangeY * 2);
    }

    /**
     * Sets the range from the table entry at that index; indices at or past the table length are
     * ignored.
     */
    public void setLevelX(int levelX) {
        if (levelX < RangesX.length) {
            this.levelX = levelX;
            setRangeX(RangesX[levelX]);
        }
    }

    public int getLevelY() {
        return levelY;
    }

    public void setLevelY(int levelY) {
        if (levelY < RangesY.length) {
            this.levelY = levelY;
            setRangeY(RangesY[levelY]);
        }
    }

    public void setMoving(boolean moving) {
        isMoving = moving;
    }

    public void setOnRangeChangeListener(OnRangeChangeListener listener) {
        this.mListener = listener;
    }

    public void setStartX(double startX) {
        this.startX = startX;
    }

    private float MaxY = 0;//坐标Y最大值
    /**
     * Appends a sample and, when its absolute value sets a new maximum, raises the y level to fit:
     * below 2000 gives level 8, (2000,3000) gives 9, and so on up to (6000,8000) for 12.
     */
    public void addPoint(PointF point) {
        historyPoints.add(point);
        float number = Math.abs(point.y);
        if (number > MaxY) {//避免不必要的设置
            MaxY = number;
            // Uses strict comparisons, so a maximum of exactly 2000, 3000, 4000 or 6000, or 8000
            // and above, leaves the level where it was.
            if (MaxY < 2000) {
                setLevelY(8);
            } else if (MaxY > 2000 && MaxY < 3000) {
                setLevelY(9);
            } else if (MaxY > 3000 && MaxY < 4000) {
                setLevelY(10);
            } else if (MaxY > 4000 && MaxY < 6000) {
                setLevelY(11);
            } else if (MaxY > 6000 && MaxY < 8000) {
                setLevelY(12);
            }
        }
    }

    /**
     * Leaves MaxY and the y level unchanged, so the y range does not shrink after clearing.
     */
    public void clearPoints() {
        historyPoints.clear();
        isCursorVisible = false;
    }

    /**
     * Truncates to the sample grid, so 12.37 becomes index 123 and x 12.3, and takes y from that
     * sample; a time at or past the end of the data returns false and leaves the cursor unchanged.
     */
    private boolean setCursorX(double value) {
        if (value < historyPoints.size() * 0.1) {
            int index = (int) (value * 10);
            cursor.x  = (float) (index * 0.1);
            cursor.y = historyPoints.get(index).y;

            return true;
        }
        return false;
    }
}
