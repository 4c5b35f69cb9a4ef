/*
 * Draws a text screen as a fixed monospace grid instead of ordinary TextView text. setText stores
 * the content, the layout mode and the cursor cell, and puts a one-space placeholder into the
 * inherited text; onSizeChanged records the view size. onDraw then calls drawText, which centres a
 * 16×4 cell grid in big mode or a 20×8 grid in small mode. Characters below 0x100 take one cell,
 * most others take two, and '\n' starts the next row; the cell under the cursor is drawn white on
 * a black box. Cell and row sizes come from initPaint, which runs once in the constructor.
 */
package com.garrilin.step.ttoperator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 - 注释:基于textView，单独显示英文与汉字，实现全角与半角，以便电梯大小只是显示，其可根据User输入指令进行光标位置移动显示
 即：用户可通过CustomTextView.setText()函数进行内容的显示与光标移动
 */
public class CustomTextView extends AppCompatTextView {
    private static final String TAG = CustomTextView.class.getSimpleName();

    public static final int TYPE_BIG_FONT = 0;
    public static final int TYPE_SMALL_FONT = 1;

    /**
     * Display density read in the constructor; dip2px multiplies by it and px2dip divides by it.
     */
    private final float scale;

    private int sizeType;

    private int width;
    private int height;

    private Paint sPaint;
    private Paint bPaint;
    private Paint.FontMetrics bFm;
    private Paint.FontMetrics sFm;
    private int bTextHeight;
    private int sTextHeight;
    private int bTextWidth;

    /*====小中文字的宽度﹑左边距离=====*/
    private int sTextWidth;
    private int sWordWidth;
    private int sWordLeading;
    /*=========*/

    /*=====大中文字的宽度﹑左边距离======*/
    private int bWordWidth;
    private int bWordLeading;
    /*=========*/

    private int bPadding;
    private int sPadding;

    private String content;

    private int cursorType;
    private Point cursorPos;



    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scale = getResources().getDisplayMetrics().density;
        initPaint();
    }

    /**
     * Converts dp to pixels, rounding to nearest: density 2.0 and 26dp give 26*2+0.5 = 52.5,
     * truncated to 52.
     */
    private int dip2px(float dpValue) {
        return (int) (dpValue * scale + 0.5f);
    }

    private void drawText(Canvas canvas) {
        // Draws nothing when there is no content, or when the inherited text is not the one-space
        // placeholder that setText uses for non-empty content.
        if (content == null || content.isEmpty() || getText() != " ") return;
        //大字时：判別原字 或者 半角
        if (sizeType == TYPE_BIG_FONT) {
            //判別原字 或者 半角 ,一排个数一致
            int startLeft = (width - (bTextWidth * 16)) / 2;
            // First estimate of the top margin, with the free height split into seven parts. If it
            // is below bPadding, the row gap shrinks to it, and because bPadding is a field the
            // smaller gap stays for later draws.
            int startTop = (height - bTextHeight * 4) / 7;


            if (startTop < bPadding) {
                bPadding = startTop;
            }
            // The final top margin centres four rows and three gaps. For example, height 400, row
            // 70 and bPadding 20 give (400-280)/7 = 17, which shrinks bPadding to 17, and then
            // (400-280-51)/2 = 34.
            startTop = (height - bTextHeight * 4 - (bPadding * 3)) / 2;

            char[] chars = content.toCharArray();
            int countX = 0;
            int countY = 0;
            int posY = startTop;
            //当前处理的文字在整个文字中的位置
            int charPos = 0;
            for (char ch : chars) {
                // A line break moves to column 0 of the next row and still advances charPos, so
                // charPos stays the index of ch in chars for drawText.
                if (ch == '\n') {
                    ++countY;
                    countX = 0;
                    posY = startTop + (bTextHeight + bPadding) * countY;
                    charPos++;
                    continue;
                }
                // Baseline of the current row: row top plus row height minus the descent measured
                // at 26dp.
                int textOffset = (int) (startTop + (bPadding + bTextHeight) * countY + bTextHeight - bFm.descent);
                // '*' is pushed down a fifth of the row height and '<' and '>' a fifteenth, which
                // shifts where those glyphs sit inside the cell.
                if (ch == '*') {
                    textOffset += bTextHeight / 5;
                } else if (ch == '<' || ch == '>') {
                    textOffset += bTextHeight / 15;
                }
                // Half-width character, drawn at 26dp in one cell.
                if (ch < 0x100) {
                    bPaint.setTextSize(dip2px(26));

                    // The cursor is highlighted only when cursorType equals TYPE_SMALL_FONT and
                    // cursorPos matches this column and row. Columns count half-width cells, so a
                    // character after one full-width glyph is column 2.
                    if (cursorType == TYPE_SMALL_FONT && cursorPos.equals(countX, countY)) {
                        bPaint.setColor(Color.BLACK);
                        canvas.drawRect(new Rect(startLeft + countX * bTextWidth, posY,
                                startLeft + (countX + 1) * bTextWidth, posY + bTextHeight), bPaint);
                        //画文字
                        //[0x20,0xff]对应ascii范围
                        //进行单独处理光标进行显示
                        bPaint.setColor(Color.WHITE);
                        canvas.drawText(chars, charPos, 1, startLeft + countX * bTextWidth,
                                textOffset, bPaint);

                    } else {
                        //画文字
                        bPaint.setColor(Color.BLACK);
                        canvas.drawText(chars, charPos, 1, startLeft + countX * bTextWidth,
                                textOffset, bPaint);
                    }
                    countX += 1;
                    charPos++;
                } else {
                    // The two arrow glyphs lie above 0x100 but use a single cell at a smaller 18dp
                    // size, and they can carry the cursor.
                    if (ch == '↑' || ch == '↓') {
                        //进行单独处理光标进行显示
                        bPaint.setTextSize(dip2px(18));
                        if (cursorType == TYPE_SMALL_FONT && cursorPos.equals(countX, countY)) {
                            bPaint.setColor(Color.BLACK);
                            canvas.drawRect(new Rect(startLeft + countX * bTextWidth, posY,
                                    startLeft + (countX + 1) * bTextWidth, posY + bTextHeight), bPaint);
                            //画文字
                            //进行单独处理光标进行显示
                            bPaint.setColor(Color.WHITE);
                            canvas.drawText(chars, charPos, 1, startLeft + countX * bTextWidth,
                                    textOffset, bPaint);

                        } else {
                            //画文字
                            bPaint.setColor(Color.BLACK);
                            canvas.drawText(chars, charPos, 1, startLeft + countX * bTextWidth,
                                    textOffset, bPaint);
                        }
                        countX += 1;
                        charPos++;
                    } else {
                        //全角字符，占两位
                        bPaint.setTextSize(dip2px(30));
                        //画文字
                        bPaint.setColor(Color.BLACK);
                        // Shifted by bWordLeading so the glyph is centred across its two cells;
                        // full-width cells are never drawn inverted.
                        canvas.drawText(chars, charPos, 1, startLeft + (countX) * bTextWidth
                                + bWordLeading, textOffset, bPaint);
                        countX += 2;
                        charPos++;
                    }
                }
            }
        } else {
            //小字时：半角字符,全角字符所占位数
            int startLeft = (width - (sTextWidth * 20)) / 2;
            int startTop = (height - sTextHeight * 8) / 11;
            if (startTop < sPadding) {
                sPadding = startTop;
            }
            startTop = (height - sTextHeight * 8 - (sPadding * 7)) / 2;
            char[] chars = content.toCharArray();
            int countX = 0;
            int countY = 0;
            int posY = startTop;
            //当前处理的文字在整个文字中的位置
            int charPos = 0;
            for (char ch : chars) {
                if (ch == '\n') {
                    ++countY;
                    countX = 0;
                    posY = startTop + (sTextHeight + sPadding) * countY;
                    charPos++;
                    continue;
                }
                int textOffset = (int) ((sPadding + sTextHeight) * countY + startTop + sTextHeight - sFm.descent);
                if (ch == '*') {
                    textOffset += sTextHeight / 5;
                } else if (ch == '<' || ch == '>') {
                    textOffset += sTextHeight / 15;
                }
                // Half-width characters are drawn at 20dp in one cell and full-width ones at 24dp
                // in two; unlike big mode, the arrows get no special case here.
                if (ch < 0x100) {
                    sPaint.setTextSize(dip2px(20));

                    if (cursorType == TYPE_SMALL_FONT && cursorPos.equals(countX, countY)) {
                        sPaint.setColor(Color.BLACK);
                        canvas.drawRect(new Rect(startLeft + countX * sTextWidth, posY,
                                startLeft + (countX + 1) * sTextWidth, posY + sTextHeight), sPaint);
                        sPaint.setColor(Color.WHITE);
                        //画文字
                        canvas.drawText(chars, charPos, 1, startLeft + countX * sTextWidth,
                                textOffset, sPaint);

                    } else {
                        //画文字
                        sPaint.setColor(Color.BLACK);
                        canvas.drawText(chars, charPos, 1, startLeft + countX * sTextWidth,
                                textOffset, sPaint);

                    }
                    countX += 1;
                    charPos++;
                } else {
                    //全角字符，占两位
                    sPaint.setTextSize(dip2px(24));
                    //画文字

                    sPaint.setColor(Color.BLACK);
                    canvas.drawText(chars, charPos, 1, startLeft + (countX) * sTextWidth
                            + sWordLeading, textOffset, sPaint);
                    countX += 2;
                    charPos++;

                }
            }
        }
    }

    /**
     * Measures both fonts once. A cell is the width of "O" in monospace, and a row is the
     * ascent-to-descent height plus 2px, at 26dp for big mode and 20dp for small. Full-width
     * glyphs are measured at the larger size (30dp, 24dp), and the leading centres one glyph in
     * two cells: a cell of 16 and a glyph of 28 give (32-28)/2 = 2.
     */
    private void initPaint() {
        bPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bPaint.setColor(Color.BLACK);
        bPaint.setTypeface(Typeface.MONOSPACE); //设置文字等宽显示
        bPaint.setTextSize(dip2px(26));
        // Metrics are taken at 26dp before the size changes; drawText uses them as the baseline
        // reference for every glyph size.
        bFm = bPaint.getFontMetrics();
        bTextHeight = (int) (Math.ceil(bFm.descent - bFm.ascent) + 2);
        bTextWidth = (int) Math.ceil(bPaint.measureText("O"));
        bPaint.setTextSize(dip2px(30));
        bWordWidth = (int) Math.ceil(bPaint.measureText("国"));
        bWordLeading = (bTextWidth * 2 - bWordWidth) / 2;
        //初始化画笔
        sPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sPaint.setColor(Color.BLACK);
        sPaint.setTypeface(Typeface.MONOSPACE); //设置文字等宽显示
        sPaint.setTextSize(dip2px(20));
        sFm = sPaint.getFontMetrics();
        sTextHeight = (int) (Math.ceil(sFm.descent - sFm.ascent) + 2);
        sTextWidth = (int) Math.ceil(sPaint.measureText("O"));
        sPaint.setTextSize(dip2px(24));
        sWordWidth = (int) Math.ceil(sPaint.measureText("国"));
        sWordLeading = (sTextWidth * 2 - sWordWidth) / 2;
        sPadding = dip2px(5);
        bPadding = dip2px(10);

    }

    /**
     * Inverse of dip2px: converts pixels to dp, rounded.
     */
    private int px2dip(float pxValue) {
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Returns the big-mode row height; getTextPadding returns the big-mode gap, which drawText may
     * already have reduced.
     */
    public float getTextHeight() {
        return this.bTextHeight;
    }

    public float getTextPadding() {
        return this.bPadding;
    }

    public String getTexts() {
        return content;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The inherited draw renders only the placeholder space, and drawText then paints the grid
        // over it.
        super.onDraw(canvas);
        drawText(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // drawText uses this size to centre the grid; it stays zero until the first layout.
        width = w;
        height = h;
    }

    /**
     * Stores everything drawText reads, keeping the cursor Point by reference. Setting the
     * inherited text to "" or " " makes TextView redraw, and the empty case also stops drawText
     * from painting.
     */
    public void setText(String content, int sizeType, int cursorType, Point cursorPos) {
        this.content = content;
        this.sizeType = sizeType;
        this.cursorType = cursorType;
        this.cursorPos = cursorPos;
        if (content.isEmpty()) {
            super.setText("");
        } else {
            super.setText(" ");
        }
    }
}
