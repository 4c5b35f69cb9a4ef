package com.garrilin.step.view.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Space of the given pixels below and right of every item, painted in one colour.
 */
public class RecyclerSpace extends RecyclerView.ItemDecoration {
    private final int space;
    private final Paint paint = new Paint();
    private int colorRes;
    private boolean resolved;

    /** colorRes is a colour resource, resolved with the first list's context. */
    public RecyclerSpace(int space, @ColorRes int colorRes, int unused) {
        this.space = space;
        this.colorRes = colorRes;
    }

    public RecyclerSpace(int space, @ColorInt int color) {
        this.space = space;
        paint.setColor(color);
        resolved = true;
    }

    private void resolve(Context context) {
        if (!resolved) {
            paint.setColor(ContextCompat.getColor(context, colorRes));
            resolved = true;
        }
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        outRect.set(0, 0, space, space);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        resolve(parent.getContext());
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            c.drawRect(child.getLeft(), child.getBottom(), child.getRight() + space, child.getBottom() + space, paint);
            c.drawRect(child.getRight(), child.getTop(), child.getRight() + space, child.getBottom(), paint);
        }
    }
}
