package errors;

import android.content.Context;

import com.garrilin.ytsmartopen.R;

/**
 * Text of the exception codes the controller answers a refused request with.
 */
public final class ErrorMessages {
    private ErrorMessages() {
    }

    public static String getMessage(Context context, int code) {
        switch (code) {
            case 1:
                return context.getString(R.string.modbus_error_function);
            case 2:
                return context.getString(R.string.modbus_error_address);
            case 3:
                return context.getString(R.string.modbus_error_value);
            case 4:
                return context.getString(R.string.modbus_error_device);
            default:
                return context.getString(R.string.modbus_error_unknown);
        }
    }
}
