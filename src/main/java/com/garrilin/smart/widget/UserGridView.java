/*
 * GridView whose height is measured from all of its rows instead of being limited by the height
 * its parent offers. Width is measured normally, and the three constructors only pass through to
 * GridView.
 */
package com.garrilin.smart.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class UserGridView extends GridView {
    public UserGridView(Context context) {
        super(context);
    }

    public UserGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    /**
     * A MeasureSpec keeps its mode in the top two bits of the int, so the size is shifted right by
     * two to fit the remaining bits. AT_MOST with that size lets GridView report the full height
     * of its rows.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度按全部条目展开，便于嵌套在滚动布局中
        int expandSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST
        );
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
