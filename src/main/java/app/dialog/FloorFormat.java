package app.dialog;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.view.Window;
import android.widget.EditText;

import com.garrilin.mnk.model.parameter.Charrepo;
import com.garrilin.mnk.model.parameter.ParameterTable;
import com.garrilin.mnk.tools.AppContext;
import com.garrilin.mnk.tools.CustomKeyboard;
import com.garrilin.ytsmartopen.R;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Floor display values: two display characters packed as high * 100 + low, each character being
 * a value of the parameter table's character list (e.g. "B1" with B = 10 and 1 = 1 is 1001).
 */
public final class FloorFormat {
    private FloorFormat() {
    }

    /** The custom keyboard of a dialog layout, attached to the field. */
    public static CustomKeyboard createKeyboard(Context context, Window window, EditText editText) {
        return new CustomKeyboard((KeyboardView) window.findViewById(R.id.keyboard_view), editText);
    }

    /** The raw value as four digits, e.g. 1001 as "1001" and 5 as "0005". */
    public static String formatCode(int raw) {
        return String.format(Locale.ROOT, "%04d", raw);
    }

    /** The two characters shown, e.g. 1001 as "B1". */
    public static String formatShow(int raw) {
        return display(raw / 100) + display(raw % 100);
    }

    /**
     * The raw value of one or two display characters (one character is the low one, with high
     * value 0), or null when a character is not in the table.
     */
    public static Integer parse(String text) {
        if (text == null || text.isEmpty() || text.length() > 2) {
            return null;
        }
        Integer low = valueOf(text.substring(text.length() - 1));
        Integer high = text.length() == 2 ? valueOf(text.substring(0, 1)) : Integer.valueOf(0);
        if (low == null || high == null) {
            return null;
        }
        return high * 100 + low;
    }

    /** The display character of a value, "?" when the table has none. */
    static String display(int value) {
        for (Charrepo c : characters()) {
            if (c.getValue() == value) {
                return c.getDisplay();
            }
        }
        return "?";
    }

    /** The value of a display character, or null. */
    static Integer valueOf(String display) {
        for (Charrepo c : characters()) {
            if (display.equalsIgnoreCase(c.getDisplay())) {
                return (int) c.getValue();
            }
        }
        return null;
    }

    private static List<Charrepo> characters() {
        AppContext context = AppContext.getInstance();
        ParameterTable table = context == null ? null : context.parameterTable;
        if (table == null || table.getResource() == null || table.getResource().getCharrepo() == null) {
            return Collections.emptyList();
        }
        return table.getResource().getCharrepo();
    }
}
