package app.dialog;

import android.content.Context;
import android.view.Window;
import android.widget.EditText;

import com.garrilin.mnk.tools.CustomKeyboard;

/**
 * High-floor display values: a floor number and one display character packed as
 * floor * 100 + character value (e.g. floor 12 with B = 10 is 1210, shown "12B").
 */
public final class FloorHighHelper {
    private FloorHighHelper() {
    }

    public static CustomKeyboard createKeyboard(Context context, Window window, EditText editText) {
        return FloorFormat.createKeyboard(context, window, editText);
    }

    /** The value of one display character, or null when it is not in the table. */
    public static Integer parseFloorHigh(String text) {
        if (text == null || text.length() != 1) {
            return null;
        }
        return FloorFormat.valueOf(text);
    }

    public static String formatValue(int raw) {
        return formatFloor(raw) + formatFloorHigh(raw);
    }

    public static String formatFloor(int raw) {
        return String.valueOf(raw / 100);
    }

    public static String formatFloorHigh(int raw) {
        return FloorFormat.display(raw % 100);
    }
}
