package formatter;

import android.text.TextUtils;

import app.dialog.FloorFormat;
import app.dialog.FloorHighHelper;

import com.garrilin.mnk.constants.EditorType;
import com.garrilin.mnk.model.parameter.Option;
import com.garrilin.mnk.model.parameter.Variable;
import com.garrilin.mnk.tools.NumberUtils2;

import java.util.Locale;

/**
 * The text a parameter row shows for the value read from the controller: "--" until read, the
 * option text for choices, bits for bit sets, MM-DD / HH:MM for dates and times, display
 * characters for floors, otherwise the value at its precision with its unit.
 */
public final class VariableFormatter {
    private VariableFormatter() {
    }

    public static String formatValue(Variable variable) {
        if (!variable.isRead()) {
            return "--";
        }
        int raw = variable.getRawValue();
        switch (EditorType.parse(variable.getEditType())) {
            case dropDown:
            case port:
                if (variable.getOptions() != null) {
                    for (Option option : variable.getOptions()) {
                        if (option.getValue() == raw || (variable.getEditType() == 13 && option.getValue2() == raw)) {
                            return raw + ":" + option.getDesc().trim();
                        }
                    }
                }
                return String.valueOf(raw);
            case multiBit:
                return NumberUtils2.toBinary16String(raw);
            case monthDay:
                return String.format(Locale.ROOT, "%02d-%02d", raw / 100, raw % 100);
            case hourMinute:
                return String.format(Locale.ROOT, "%02d:%02d", raw / 100, raw % 100);
            case floor:
                return FloorFormat.formatShow(raw);
            case highFloor:
                return FloorHighHelper.formatValue(raw);
            default:
                String unit = variable.getUnit();
                return variable.getPrecisionRawValue() + (TextUtils.isEmpty(unit) ? "" : " " + unit);
        }
    }
}
