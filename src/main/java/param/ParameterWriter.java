package param;

import app.bluetooth.BluetoothConnection;

import com.garrilin.mnk.model.database.ParaModifyLog;
import com.garrilin.mnk.model.parameter.Variable;
import com.garrilin.mnk.tools.DateUtils;

import data.local.DataAccess;

import protocol.Frame;
import protocol.RequestCallback;

/**
 * Writes a parameter's raw value to its register. An accepted write updates the variable and is
 * logged (who, which elevator, address, old and new value); a refused one reports the
 * controller's exception code.
 */
public class ParameterWriter {
    private final String label;
    private final BluetoothConnection connection;
    private final String user;
    private final DataAccess dataStore;

    /**
     * @param label the elevator number the log rows are filed under
     */
    public ParameterWriter(String label, BluetoothConnection connection, String user, DataAccess dataStore) {
        this.label = label;
        this.connection = connection;
        this.user = user;
        this.dataStore = dataStore;
    }

    public void write(final Variable variable, final int value, final WriteCallback callback) {
        final int address = (int) variable.getAddress();
        connection.send(Frame.ofCommand(address, value).toBytes(), new RequestCallback() {
            @Override
            public void onResponse(Frame frame) {
                int origin = variable.getRawValue();
                variable.setRawValue(value);
                dataStore.saveParaModifyLog(new ParaModifyLog(user, label, address, origin, value,
                        DateUtils.getNowDateString()));
                callback.onSuccess();
            }

            @Override
            public void onError(int errorCode) {
                callback.onError(errorCode);
            }

            @Override
            public void onTimeout() {
                callback.onTimeout();
            }
        });
    }
}
