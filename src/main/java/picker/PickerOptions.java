/*
 * Mutable set of public settings for a wheel-based picker: layout, dialog behaviour, colors, text
 * sizes, date range, enabled fields, labels and callbacks. The constructor only chooses the
 * layout; every other field starts at the default shown and is assigned directly by whoever builds
 * the picker.
 */
package picker;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.contrarywind.view.WheelView;

import java.util.Calendar;

import listener.TimeSelectListener;
import res.PickerLayouts;

public class PickerOptions {

    //layout文件
    public int layoutRes;
    //是否弹窗显示
    public boolean isDialog;
    //顶部标题
    public String titleText;

    public int textGravity = Gravity.CENTER;
    /**
     * Colors are packed ARGB ints written in signed decimal, so any color with the top alpha bit
     * set appears negative.
     */
    public int textColorOut = -5723992;
    public int textColorCenter = -14013910;
    public int dividerColor = -2763307;
    public int backgroundColor = -1;
    public int bgColorContent = -1;
    public int titleBackgroundColor = -657931;
    //条目间距倍数
    public float lineSpacing = 1.6F;
    public boolean isCenterLabel = false;
    public boolean isCenterLabelShown = false;

    //是否循环滚动
    public boolean cyclic = false;
    public Typeface typeface = Typeface.MONOSPACE;
    //分割线样式
    public WheelView.DividerType dividerType = WheelView.DividerType.FILL;
    public boolean isDisplayAsDialog = false;

    public Context context;//上下文
    public ViewGroup decorView;

    public TimeSelectListener timeSelectListener;//时间选择后回调
    public View.OnClickListener cancelClickListener;

    public int itemsVisible = 9;

    public String submitText;//确定按钮文字
    public String cancelText;//取消按钮文字
    public int buttonTextSize = 17;
    public int cancelColor = -16417281;
    public int submitColor = -16417281;
    public int titleColor = -16777216;

    public int titleTextSize = 18;
    public int contentTextSize = 18;

    /**
     * Null until assigned; this class sets no date of its own.
     */
    public Calendar selectedDate;

    public boolean isTitleShown = false;
    public boolean isLabelShown = false;
    //是否农历
    public boolean isLunarMode = false;

    public Calendar startDate;
    public Calendar endDate;
    public int startYear;//开始年
    public int endYear;//结束年
    public int startMonth;//开始月
    public int endMonth;//结束月
    public int startDay;//开始日
    public int endDay;//结束日
    public int startHour;
    public int startMinute;

    /**
     * Six switches, one per wheel field; by default only the first three are on.
     */
    public boolean[] enabledFields = {true, true, true, false, false, false};

    public String labelYear;
    public String labelMonth;
    public String labelDay;
    public String labelHour;
    public String labelMinute;
    public String labelSecond;

    public boolean isCancelable = true;
    public boolean isRunning = false;

    /**
     * type 1 selects the options layout; any other value, including 0 or negative, selects the
     * time layout.
     */
    public PickerOptions(int type) {
        if (type == 1) {
            layoutRes = PickerLayouts.pickerview_options;
        } else {
            layoutRes = PickerLayouts.pickerview_time;
        }
    }

}
