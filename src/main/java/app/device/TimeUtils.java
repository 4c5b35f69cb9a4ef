package app.device;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class TimeUtils {

    /**
     * Mode 11 gives today's date as a row label ("yyyy/MM/dd"), mode 30 the time of day
     * ("HH:mm:ss"); 10 and 20 are YtUtils.formatDateByMode's date and date-time.
     */
    public static String formatTime(int mode) {
        switch (mode) {
            case 11:
                return new SimpleDateFormat("yyyy/MM/dd").format(new Date());
            case 30:
                return new SimpleDateFormat("HH:mm:ss").format(new Date());
            default:
                return YtUtils.formatDateByMode(mode);
        }
    }
}
