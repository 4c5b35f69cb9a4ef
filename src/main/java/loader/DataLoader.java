package loader;

import app.bluetooth.BluetoothConnection;

import com.blankj.utilcode.util.ConvertUtils;
import com.garrilin.mnk.model.database.ConnectErrorLog;
import com.garrilin.mnk.model.parameter.Variable;
import com.garrilin.mnk.tools.DateUtils;
import com.garrilin.mnk.tools.ThreadUtils;

import data.local.DataAccess;

import java.util.ArrayList;
import java.util.List;

import protocol.Frame;
import protocol.FrameReader;
import protocol.RequestCallback;

/**
 * Reads the live values of parameters, one register each, and stores them in the variables.
 * A read that times out on a live link is logged as a connection error of the elevator.
 */
public class DataLoader {
    /** Type of the connection-error rows this loader writes: a failed parameter read. */
    private static final int READ_ERROR_TYPE = 1;

    private final String label;
    private final BluetoothConnection connection;
    private final String user;
    private final DataAccess dataStore;

    public DataLoader(String label, BluetoothConnection connection, String user, DataAccess dataStore) {
        this.label = label;
        this.connection = connection;
        this.user = user;
        this.dataStore = dataStore;
    }

    public void loadVariables(List<Variable> variables, ReadCallback callback) {
        new Round(new ArrayList<>(variables), callback).read(0);
    }

    private class Round {
        final List<Variable> variables;
        final ReadCallback callback;
        final List<Variable> loaded = new ArrayList<>();
        final List<Variable> failed = new ArrayList<>();
        final List<Variable> timedOut = new ArrayList<>();
        int lastError;

        Round(List<Variable> variables, ReadCallback callback) {
            this.variables = variables;
            this.callback = callback;
        }

        void read(final int index) {
            if (index >= variables.size()) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        report();
                    }
                });
                return;
            }
            final Variable variable = variables.get(index);
            connection.send(Frame.ofRead((int) variable.getAddress(), 1).toBytes(), new RequestCallback() {
                @Override
                public void onResponse(Frame frame) {
                    variable.setRawValue(FrameReader.readInt(frame));
                    loaded.add(variable);
                }

                @Override
                public void onError(int errorCode) {
                    lastError = errorCode;
                    failed.add(variable);
                }

                @Override
                public void onComplete() {
                    read(index + 1);
                }

                @Override
                public void onTimeout() {
                    timedOut.add(variable);
                    // A closed link times every read out at once; only reads lost on a live link are logged
                    if (!connection.isDisconnected()) {
                        String now = DateUtils.getNowDateString();
                        dataStore.saveConnectError(new ConnectErrorLog(user, label, now, READ_ERROR_TYPE, -1,
                                "读取[" + ConvertUtils.int2HexString((int) variable.getAddress()) + "]响应超时", now));
                    }
                    read(index + 1);
                }
            });
        }

        void report() {
            if (!loaded.isEmpty()) {
                callback.onLoaded(loaded);
            }
            if (!failed.isEmpty()) {
                callback.onError(failed, lastError);
            }
            if (!timedOut.isEmpty()) {
                callback.onTimeout(timedOut);
            }
            callback.onComplete();
        }
    }
}
