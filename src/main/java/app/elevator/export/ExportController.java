package app.elevator.export;

import android.content.Context;

import app.bluetooth.BluetoothConnection;

import com.garrilin.mnk.constants.PackageErrors;
import com.garrilin.mnk.controller.ConnectionController;
import com.garrilin.mnk.model.database.User;
import com.garrilin.mnk.tools.DialogManager;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.ytsmartopen.R;

/**
 * Runs the export as a chain: the version check, then the manufacturer-code read, then the export.
 * Each step starts only after the previous one succeeds. The first failing step ends the chain
 * with a single onFailure call.
 */
public class ExportController extends ConnectionController {
    private final Context context;
    private final User user;
    private final BluetoothConnection transport;

    public ExportController(Context context, BluetoothConnection transport, User user) {
        super(transport);
        this.transport = transport;
        this.user = user;
        this.context = context;
    }

    private void runInBackground(final Context context, final User user, final String elevNo, final ExportFailureCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
            }
        }).start();
    }

    private void exportWithElevNo(String elevNo, ExportFailureCallback callback) {
        runInBackground(context, user, elevNo, callback);
    }

    private void readBasicInfo(ExportFailureCallback callback) {
        readVersionInfo(new VersionCallback() {
            @Override
            public void onSuccess(int status, int boardId, String version) {
                // Any board id other than 0x0175 stops the chain before the manufacturer code is
                // read.
                if (boardId != 0x0175) {
                    callback.onFailure(PackageErrors.UnsupportedBoard, DialogManager.getString(R.string.unsupported_device));
                    return;
                }
                readElevatorNo(callback);
            }

            @Override
            public void onError(int code) {
                callback.onFailure(PackageErrors.ReadBasic, DialogManager.getString(R.string.get_factory_basic_failed));
            }

            @Override
            public void onTimeout() {
                callback.onFailure(PackageErrors.ReadBasic, DialogManager.getString(R.string.get_factory_basic_timeout));
            }
        });
    }

    private void readElevatorNo(ExportFailureCallback callback) {
        readManufacturerCode(new MfgCallback() {
            @Override
            public void onSuccess(String manufacturerCode) {
                LogModel.i("YT**ExportController", "elevNo:" + manufacturerCode);
                // The manufacturer code is used as the elevator number. Unlike the write
                // controller, an empty code is passed on here without a check.
                exportWithElevNo(manufacturerCode, callback);
            }

            @Override
            public void onError(int code) {
                callback.onFailure(PackageErrors.ElevNo, DialogManager.getString(R.string.get_factory_basic_failed));
            }

            @Override
            public void onTimeout() {
                callback.onFailure(PackageErrors.ElevNo, DialogManager.getString(R.string.get_factory_basic_timeout));
            }
        });
    }

    /**
     * Only failures are reported through callback, and only one per export attempt.
     */
    public void export(ExportFailureCallback callback) {
        readBasicInfo(callback);
    }
}
