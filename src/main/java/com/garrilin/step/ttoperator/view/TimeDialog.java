/*
 * Builds a QMUI dialog for editing two hour-and-minute pairs. onCreateContent inflates the layout,
 * gives each NumberPicker its range and a default of 8, then reads a title and two times out of a
 * multi-line screen string. Confirming passes the four picker values to the TimeListener, while
 * cancelling only dismisses. setListener has to be called before the user confirms.
 */
package com.garrilin.step.ttoperator.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogBuilder;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogView;
import com.garrilin.ytsmartopen.R;

import java.nio.charset.StandardCharsets;

public class TimeDialog extends QMUIDialogBuilder implements View.OnClickListener {
    private Activity activity;
    private TimeListener listener;
    private TextView tvTitle;

    private String lcdString;
    private TextView tvCancel,tvSure;
    private NumberPicker hourPicker1,hourPicker2,minutePicker1,minutePicker2;
    private TextView currentText;

    public TimeDialog(Activity activity,String lcdString) {
        super(activity);
        this.activity = activity;
        this.lcdString = lcdString;
    }

    /**
     * Sets the range 0..maxRange and starts at 8; a picker keeps 8 whenever the parse in
     * onCreateContent fails before reaching it.
     */
    private void initPicker(NumberPicker picker,int maxRange) {
        picker.setMaxValue(maxRange);
        picker.setMinValue(0);
        picker.setValue(8);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // mDialog is the dialog this builder created, and both buttons close it. Only the confirm
        // button reports values, in the order first hour, first minute, second hour, second
        // minute.
        switch (v.getId()) {
            case R.id.tv_cancel:
                mDialog.dismiss();
                break;
            case R.id.tv_sure:
                listener.setServerTime(hourPicker1.getValue(), minutePicker1.getValue(),hourPicker2.getValue(), minutePicker2.getValue());
                mDialog.dismiss();
                break;
        }
    }

    @Nullable
    @Override
    protected View onCreateContent(@NonNull QMUIDialog dialog, @NonNull QMUIDialogView parent, @NonNull Context context) {
        View contentContent = LayoutInflater.from(activity).inflate(R.layout.time_dialog_set, parent, false);
        tvTitle = (TextView) contentContent.findViewById(R.id.title);
        hourPicker1 = (NumberPicker) contentContent.findViewById(R.id.hour1);
        minutePicker1 = (NumberPicker) contentContent.findViewById(R.id.minute1);
        initPicker(hourPicker1,23);
        initPicker(minutePicker1,59);

        hourPicker2 = (NumberPicker) contentContent.findViewById(R.id.hour2);
        minutePicker2 = (NumberPicker) contentContent.findViewById(R.id.minute2);
        initPicker(hourPicker2,23);
        initPicker(minutePicker2,59);

        tvCancel = (TextView) contentContent.findViewById(R.id.tv_cancel);
        tvSure = (TextView) contentContent.findViewById(R.id.tv_sure);

        tvCancel.setOnClickListener(this);
        tvSure.setOnClickListener(this);
        try {
            // The first line of the screen string becomes the title; the second and third lines
            // hold the two times.
            String timeString = lcdString.split("\n")[0].trim();
            tvTitle.setText(timeString);
            // 按 GBK 字节展开，使截取位置与屏幕列对齐
            byte[] temp1 = lcdString.split("\n")[1].getBytes("GBK");
            String strContent1 = new String(temp1, StandardCharsets.ISO_8859_1);
            byte[] temp2 = lcdString.split("\n")[2].getBytes("GBK");
            String strContent2 = new String(temp2, StandardCharsets.ISO_8859_1);
            // Each time is read from fixed byte columns, the hour at 10–11 and the minute at
            // 13–14, and trimmed so a blank padding column is accepted. For example, columns 10–14
            // holding " 8:30" give hour 8 and minute 30.
            int hour1 = Integer.valueOf(strContent1.substring(10,12).trim());
            hourPicker1.setValue(hour1);
            int minute1 = Integer.valueOf(strContent1.substring(13,15).trim());
            minutePicker1.setValue(minute1);
            int hour2 = Integer.valueOf(strContent2.substring(10,12).trim());
            hourPicker2.setValue(hour2);
            int minute2 = Integer.valueOf(strContent2.substring(13,15).trim());
            minutePicker2.setValue(minute2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contentContent;
    }

    public void setListener(TimeListener listener) {
        this.listener = listener;
    }

    public interface TimeListener {
        void setServerTime(int hour1, int minute1, int hour2, int minute2);
    }
}
