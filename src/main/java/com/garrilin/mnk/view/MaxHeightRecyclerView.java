/*
 * A RecyclerView whose height is capped by a dimension read from its layout attributes. When that
 * value is positive, onMeasure replaces the parent's height spec with AT_MOST of it, so the list
 * wraps its content up to the cap.
 */
package com.garrilin.mnk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.ytsmartopen.R;

/**
 * 最大高度约束
 *
 * @File: com.garrilin.mnk.view.MaxHeightRecyclerView.java
 * @Description: 最大高度约束
 */
public class MaxHeightRecyclerView extends RecyclerView {

    public MaxHeightRecyclerView(Context context) {
        super(context);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private int maxHeight;

    private void readAttributes(Context context, AttributeSet attributeSet) {

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet,
                R.styleable.MaxHeightRecyclerView);

        // Index 0 is the first attribute of R.styleable.MaxHeightRecyclerView.
        int heightId = 0;
        // Reads index 0, defaulting to the current value 0; the one-argument constructor skips
        // this and leaves no cap.
        maxHeight = typedArray.getLayoutDimension(heightId, maxHeight);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // A value of zero or below, including match_parent or wrap_content as getLayoutDimension
        // returns them, keeps the parent's spec.
        if (maxHeight > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
