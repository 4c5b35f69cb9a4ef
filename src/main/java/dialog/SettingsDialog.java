package dialog;

import android.content.Context;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.RawCallback;

import base.BaseDialog;

import com.garrilin.mnk.program.Constants;
import com.garrilin.mnk.tools.AppContext;
import com.garrilin.mnk.tools.ThreadUtils;
import com.garrilin.ytsmartopen.R;

/**
 * Serial settings of the Bluetooth adapter: the speed of its UART towards the controller. Confirm
 * sends AT+CONNECT with the chosen speed over the open link.
 */
public class SettingsDialog extends BaseDialog {
    private final RadioGroup baudGroup;

    public SettingsDialog(Context context) {
        super(context, 0);
        baudGroup = findViewById(R.id.settings_baud);
        findViewById(R.id.settings_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.settings_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyBaudRate();
            }
        });
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_settings;
    }

    private Constants.BaudRate selectedBaudRate() {
        int checked = baudGroup.getCheckedRadioButtonId();
        if (checked == R.id.settings_baud_96) {
            return Constants.BaudRate.B96;
        }
        if (checked == R.id.settings_baud_1152) {
            return Constants.BaudRate.B1152;
        }
        return Constants.BaudRate.B384;
    }

    private void applyBaudRate() {
        final BluetoothConnection connection = AppContext.getDatabase();
        if (connection == null || connection.isDisconnected()) {
            Toast.makeText(getContext(), R.string.connect_bluetooth_first, Toast.LENGTH_SHORT).show();
            return;
        }
        showProgress();
        final Constants.BaudRate baudRate = selectedBaudRate();
        // setBaudRate reopens the socket first, which blocks: not on the main thread
        ThreadUtils.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                setBaudRate(connection, baudRate);
            }
        });
    }

    private void setBaudRate(BluetoothConnection connection, Constants.BaudRate baudRate) {
        connection.setBaudRate(baudRate, 1, 0, new RawCallback() {
            @Override
            public void onChanged() {
                hideProgress();
                Toast.makeText(getContext(), R.string.settings_saved, Toast.LENGTH_SHORT).show();
                dismiss();
            }

            @Override
            public void onError(String msg) {
                hideProgress();
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
