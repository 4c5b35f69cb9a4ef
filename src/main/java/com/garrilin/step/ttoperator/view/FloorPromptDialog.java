package com.garrilin.step.ttoperator.view;

import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogBuilder;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogView;
import com.garrilin.step.view.activity.TTOperateActivity;

/**
 * Asks for a floor's display text (up to 3 characters of the board's set); the usual marks are
 * offered as prompts.
 */
public class FloorPromptDialog extends QMUIDialogBuilder<FloorPromptDialog> {

    /** The board's display characters run from ' ' to '~', 95 in all, in this order. */
    private static final char FIRST = ' ';
    private static final int COUNT = 95;
    private static final String[] PROMPTS = {"B3", "B2", "B1", "G", "M", "L", "P", "-", "E"};

    private EditText editText;

    public FloorPromptDialog(TTOperateActivity activity) {
        super(activity);
    }

    /** The character's position in the board's display set, or -1 when the board has no such. */
    public static int getIndex(String ch) {
        if (ch == null || ch.length() != 1) {
            return -1;
        }
        int index = ch.charAt(0) - FIRST;
        return index >= 0 && index < COUNT ? index : -1;
    }

    public String getFloorDisplay() {
        return editText == null ? "" : editText.getText().toString().trim().toUpperCase();
    }

    @Override
    protected View onCreateContent(QMUIDialog dialog, QMUIDialogView parent, Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 10, 40, 10);
        editText = new EditText(context);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        layout.addView(editText);
        RecyclerView prompts = new RecyclerView(context);
        prompts.setLayoutManager(new GridLayoutManager(context, 5));
        FloorPromptAdapter adapter = new FloorPromptAdapter(PROMPTS, context);
        adapter.setItemClick(floor -> editText.setText(floor));
        prompts.setAdapter(adapter);
        layout.addView(prompts);
        return layout;
    }
}
