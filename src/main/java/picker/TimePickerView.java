package picker;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.contrarywind.view.WheelView;
import com.garrilin.ytsmartopen.R;

import java.util.Calendar;

import app.wheel.IntRangeWheelAdapter;

/**
 * The time picker: a dialog with a wheel for each of year, month, day, hour, minute and second
 * that the options enable. Confirming hands the chosen date to the listener; fields without a
 * wheel keep the start date's values.
 */
public class TimePickerView implements View.OnClickListener {

    private final PickerOptions options;
    private final Dialog dialog;
    private final WheelView[] wheels = new WheelView[6];
    private final View submit;
    private Calendar date;

    TimePickerView(PickerOptions options) {
        this.options = options;
        View root = LayoutInflater.from(options.context).inflate(options.layoutRes, null);
        root.setBackgroundColor(options.backgroundColor);
        int[] ids = {R.id.year, R.id.month, R.id.day, R.id.hour, R.id.min, R.id.second};
        int startYear = options.startDate != null ? options.startDate.get(Calendar.YEAR) : 1900;
        int endYear = options.endDate != null ? options.endDate.get(Calendar.YEAR) : 2100;
        int[][] ranges = {{startYear, endYear}, {1, 12}, {1, 31}, {0, 23}, {0, 59}, {0, 59}};
        for (int i = 0; i < 6; i++) {
            wheels[i] = root.findViewById(ids[i]);
            wheels[i].setAdapter(new IntRangeWheelAdapter(ranges[i][0], ranges[i][1]));
            wheels[i].setCyclic(options.cyclic);
            wheels[i].setVisibility(options.enabledFields[i] ? View.VISIBLE : View.GONE);
        }
        wheels[0].setOnValueChangedListener((picker, oldVal, newVal) -> updateDays());
        wheels[1].setOnValueChangedListener((picker, oldVal, newVal) -> updateDays());
        TextView title = root.findViewById(R.id.tvTitle);
        title.setText(options.titleText);
        title.setTextColor(options.titleColor);
        title.setTextSize(options.titleTextSize);
        TextView cancel = root.findViewById(R.id.btnCancel);
        TextView submitText = root.findViewById(R.id.btnSubmit);
        cancel.setText(options.cancelText != null ? options.cancelText : options.context.getString(R.string.cancel_btn));
        submitText.setText(options.submitText != null ? options.submitText : options.context.getString(R.string.queding));
        cancel.setTextColor(options.cancelColor);
        submitText.setTextColor(options.submitColor);
        cancel.setTextSize(options.buttonTextSize);
        submitText.setTextSize(options.buttonTextSize);
        cancel.setOnClickListener(this);
        submitText.setOnClickListener(this);
        submit = submitText;
        dialog = new Dialog(options.context);
        dialog.setContentView(root);
        dialog.setCancelable(options.isCancelable);
        dialog.setCanceledOnTouchOutside(options.isDialog);
        setDate(options.selectedDate != null ? options.selectedDate : Calendar.getInstance());
    }

    private void updateDays() {
        Calendar month = Calendar.getInstance();
        month.clear();
        month.set(wheels[0].getCurrentItem() + yearBase(), wheels[1].getCurrentItem(), 1);
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        int day = Math.min(wheels[2].getCurrentItem(), days - 1);
        wheels[2].setAdapter(new IntRangeWheelAdapter(1, days));
        wheels[2].setCurrentItem(day);
    }

    private int yearBase() {
        return (Integer) wheels[0].getAdapter().getItem(0);
    }

    public void setDate(Calendar calendar) {
        date = (Calendar) calendar.clone();
        int year = Math.max(0, Math.min(calendar.get(Calendar.YEAR) - yearBase(), wheels[0].getMaxValue()));
        wheels[0].setCurrentItem(year);
        wheels[1].setCurrentItem(calendar.get(Calendar.MONTH));
        updateDays();
        wheels[2].setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
        wheels[3].setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
        wheels[4].setCurrentItem(calendar.get(Calendar.MINUTE));
        wheels[5].setCurrentItem(calendar.get(Calendar.SECOND));
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    @Override
    public void onClick(View v) {
        if (v == submit && options.timeSelectListener != null) {
            Calendar chosen = (Calendar) date.clone();
            int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY,
                    Calendar.MINUTE, Calendar.SECOND};
            int[] values = {wheels[0].getCurrentItem() + yearBase(), wheels[1].getCurrentItem(),
                    wheels[2].getCurrentItem() + 1, wheels[3].getCurrentItem(), wheels[4].getCurrentItem(),
                    wheels[5].getCurrentItem()};
            for (int i = 0; i < 6; i++) {
                if (options.enabledFields[i]) {
                    chosen.set(fields[i], values[i]);
                }
            }
            options.timeSelectListener.onTimeSelect(chosen.getTime(), v);
        } else if (v != submit && options.cancelClickListener != null) {
            options.cancelClickListener.onClick(v);
        }
        dialog.dismiss();
    }

    public void t() {
        show();
    }

    public void z(Calendar calendar) {
        setDate(calendar);
    }
}
