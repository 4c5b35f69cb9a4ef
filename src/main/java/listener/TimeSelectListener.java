package listener;

import android.view.View;

import java.util.Date;

/** The date and time the user confirmed in the time picker; v is the confirm button. */
public interface TimeSelectListener {
    void onTimeSelect(Date date, View v);
}
