package picker;

import android.content.Context;

import java.util.Calendar;

import listener.TimeSelectListener;

/**
 * Builds the time picker: which of year, month, day, hour, minute and second are shown, texts,
 * sizes and colours, the start date and range. The one-letter setters are the same settings under
 * the short names some screens call.
 */
public class TimePickerBuilder {

    private final PickerOptions options = new PickerOptions(2);

    public TimePickerBuilder(Context context, TimeSelectListener listener) {
        options.context = context;
        options.timeSelectListener = listener;
    }

    public TimePickerBuilder setType(boolean[] type) {
        options.enabledFields = type;
        return this;
    }

    public TimePickerBuilder setCancelText(String text) {
        options.cancelText = text;
        return this;
    }

    public TimePickerBuilder setSubmitText(String text) {
        options.submitText = text;
        return this;
    }

    public TimePickerBuilder setTitleText(String text) {
        options.titleText = text;
        return this;
    }

    public TimePickerBuilder setTitleSize(int size) {
        options.titleTextSize = size;
        return this;
    }

    public TimePickerBuilder setButtonTextSize(int size) {
        options.buttonTextSize = size;
        return this;
    }

    public TimePickerBuilder setSubmitTextSize(int size) {
        return setButtonTextSize(size);
    }

    public TimePickerBuilder setCancelTextSize(int size) {
        return setButtonTextSize(size);
    }

    public TimePickerBuilder setSubCalSize(int size) {
        return setButtonTextSize(size);
    }

    public TimePickerBuilder setContentTextSize(int size) {
        options.contentTextSize = size;
        return this;
    }

    public TimePickerBuilder setCancelable(boolean cancelable) {
        options.isCancelable = cancelable;
        return this;
    }

    public TimePickerBuilder setOutSideCancelable(boolean cancelable) {
        options.isDialog = cancelable;
        return this;
    }

    public TimePickerBuilder setCenterLabel(boolean centerLabel) {
        options.isCenterLabel = centerLabel;
        return this;
    }

    public TimePickerBuilder setTitleColor(int color) {
        options.titleColor = color;
        return this;
    }

    public TimePickerBuilder setSubmitColor(int color) {
        options.submitColor = color;
        return this;
    }

    public TimePickerBuilder setCancelColor(int color) {
        options.cancelColor = color;
        return this;
    }

    public TimePickerBuilder setTextColor(int color) {
        options.textColorOut = color;
        return this;
    }

    public TimePickerBuilder setTextColorCenter(int color) {
        options.textColorCenter = color;
        return this;
    }

    public TimePickerBuilder setBgColor(int color) {
        options.backgroundColor = color;
        return this;
    }

    public TimePickerBuilder setTitleBgColor(int color) {
        options.titleBackgroundColor = color;
        return this;
    }

    public TimePickerBuilder setContentBgColor(int color) {
        options.bgColorContent = color;
        return this;
    }

    public TimePickerBuilder setDividerColor(int color) {
        options.dividerColor = color;
        return this;
    }

    public TimePickerBuilder setDrawDividers(boolean draw) {
        options.isCenterLabelShown = draw;
        return this;
    }

    public TimePickerBuilder setScrollSeparately(boolean separately) {
        return this;
    }

    public TimePickerBuilder setDate(Calendar date) {
        options.selectedDate = date;
        return this;
    }

    public TimePickerBuilder setRangDate(Calendar start, Calendar end) {
        options.startDate = start;
        options.endDate = end;
        return this;
    }

    public TimePickerBuilder setRangeDate(Calendar start, Calendar end) {
        return setRangDate(start, end);
    }

    public TimePickerBuilder setCyclic(boolean cyclic) {
        options.cyclic = cyclic;
        return this;
    }

    public TimePickerView build() {
        return new TimePickerView(options);
    }

    public TimePickerBuilder s(boolean[] type) {
        return setType(type);
    }

    public TimePickerBuilder g(String text) {
        return setCancelText(text);
    }

    public TimePickerBuilder n(String text) {
        return setSubmitText(text);
    }

    public TimePickerBuilder q(int size) {
        return setContentTextSize(size);
    }

    public TimePickerBuilder l(int size) {
        return setTitleSize(size);
    }

    public TimePickerBuilder r(String text) {
        return setTitleText(text);
    }

    public TimePickerBuilder j(boolean cancelable) {
        return setOutSideCancelable(cancelable);
    }

    public TimePickerBuilder c(boolean cancelable) {
        return setCancelable(cancelable);
    }

    public TimePickerBuilder p(int color) {
        return setSubmitColor(color);
    }

    public TimePickerBuilder i(int color) {
        return setCancelColor(color);
    }

    public TimePickerBuilder m(int color) {
        return setTitleColor(color);
    }

    public TimePickerBuilder f(int color) {
        return setDividerColor(color);
    }

    public TimePickerBuilder o(int color) {
        return setBgColor(color);
    }

    public TimePickerBuilder e(int color) {
        return setContentBgColor(color);
    }

    public TimePickerBuilder h(Calendar date) {
        return setDate(date);
    }

    public TimePickerBuilder k(Calendar start, Calendar end) {
        return setRangDate(start, end);
    }

    public TimePickerBuilder b(boolean cyclic) {
        return setCyclic(cyclic);
    }

    public TimePickerBuilder d(boolean centerLabel) {
        return setCenterLabel(centerLabel);
    }

    public TimePickerView a() {
        return build();
    }
}
