package res;

import com.garrilin.ytsmartopen.R;

/** The time picker's layouts. */
public final class PickerLayouts {
    public static final int pickerview_options = R.layout.pickerview_options;
    public static final int pickerview_time = R.layout.pickerview_time;

    private PickerLayouts() {
    }
}
