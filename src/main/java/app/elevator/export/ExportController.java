/*
 * Exports the connected controller's parameter values to a JSON file. export first checks the
 * board id through readVersionInfo and then reads the manufacturer code, which serves as the
 * elevator number. Next, on a new thread, it loads that elevator's parameter package and reads
 * each listed address one at a time, starting each read from the previous response. The collected
 * values are written to a .param file and a notice dialog is shown. A failure at any step goes to
 * the one ExportFailureCallback and ends the chain.
 */
package app.elevator.export;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import app.bluetooth.BluetoothConnection;

import com.blankj.utilcode.util.StringUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garrilin.mnk.constants.PackageErrors;
import com.garrilin.mnk.controller.ConnectionController;
import com.garrilin.mnk.model.PackageElement;
import com.garrilin.mnk.model.database.User;
import com.garrilin.mnk.tools.CachePaths;
import com.garrilin.mnk.tools.DialogManager;
import com.garrilin.mnk.tools.ParameterPackageLoader;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.ytsmartopen.R;

import dialogs.NoticeDialog;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import protocol.Frame;
import protocol.FrameReader;
import protocol.RequestCallback;

public class ExportController extends ConnectionController {
    private final Context context;
    private final User user;
    private final BluetoothConnection transport;

    /**
     * The context supplies the cache path and, when it is an Activity, is finished after the user
     * confirms a successful export.
     */
    public ExportController(Context context, BluetoothConnection transport, User user) {
        super(transport);
        this.transport = transport;
        this.user = user;
        this.context = context;
    }

    /**
     * Only the package load starts on the new thread; the register reads that follow run from the
     * loader's and the transport's callbacks.
     */
    private void runInBackground(final Context context, final User user, final String elevNo, final ExportFailureCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The elevator's package names the registers to export; their values are read back
                // from the controller.
                ParameterPackageLoader.loadParameterPackage(context, user, elevNo, new ParameterReadListener() {
                    @Override
                    public void onLoaded(List parameters) {
                        // Reading starts at index 0 with an empty TreeMap, so the saved map is
                        // sorted by its hex address keys.
                        readValues(parameters, 0, new TreeMap<String, String>(), elevNo, callback);
                    }

                    @Override
                    public void onFailure(PackageErrors errorId, String message) {
                        callback.onFailure(errorId, message);
                    }
                });
            }
        }).start();
    }

    /**
     * Reads elements[index] and recurses from its response, so only one read is in flight at a
     * time. Once index reaches the size, every element has been read and the map is saved; an
     * empty package saves an empty map.
     */
    private void readValues(final List elements, final int index, final Map<String, String> values,
                            final String elevNo, final ExportFailureCallback callback) {
        if (index >= elements.size()) {
            savePackage(values, elevNo, callback);
            return;
        }
        final int address = ((PackageElement) elements.get(index)).address;
        // Frame.ofRead(address, 1) requests one value at this element's address.
        transport.send(Frame.ofRead(address, 1).toBytes(), new RequestCallback() {
            @Override
            public void onResponse(Frame frame) {
                // Keys and values are upper-case hex padded to four digits: address 26 holding 300
                // is stored as "001A" → "012C".
                values.put(String.format("%04X", address), String.format("%04X", FrameReader.readInt(frame)));
                readValues(elements, index + 1, values, elevNo, callback);
            }

            @Override
            public void onError(int code) {
                // An error or a timeout reports Export and stops the chain, and the values read so
                // far are not saved.
                callback.onFailure(PackageErrors.Export, StringUtils.format("读取地址[%04X]错误码：%d", address, code));
            }

            @Override
            public void onTimeout() {
                callback.onFailure(PackageErrors.Export, StringUtils.format("读取地址[%04X]响应超时", address));
            }
        });
    }

    /** Writes the values as a package (the import format) to &lt;inovance&gt;/file/&lt;elevNo&gt;.param. */
    private void savePackage(Map<String, String> values, String elevNo, ExportFailureCallback callback) {
        final File file = new File(CachePaths.getInovanceDir(context, "file/" + elevNo + ".param"));
        try {
            // Parent directories are created first so writeValue can open the file; if writing
            // still fails, its IOException is reported as an Export failure.
            file.getParentFile().mkdirs();
            // Jackson writes the map as one JSON object of address-to-value strings.
            new ObjectMapper().writeValue(file, values);
        } catch (IOException e) {
            LogModel.printLog("YT**ExportController", e);
            callback.onFailure(PackageErrors.Export, e.getMessage());
            return;
        }
        // The dialog is shown only after the file was written without an exception.
        DialogManager.showDialog(new DialogManager.DialogFactory() {
            @Override
            public Dialog create(Context dialogContext) {
                NoticeDialog dialog = new NoticeDialog(dialogContext);
                dialog.setContent(dialogContext.getString(R.string.notice),
                        dialogContext.getString(R.string.package_export_success, file.getName()));
                dialog.setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming closes the screen only when the controller was built with an
                        // Activity context.
                        if (context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    }
                });
                return dialog;
            }
        });
    }

    private void exportWithElevNo(String elevNo, ExportFailureCallback callback) {
        runInBackground(context, user, elevNo, callback);
    }

    private void readBasicInfo(ExportFailureCallback callback) {
        readVersionInfo(new VersionCallback() {
            @Override
            public void onSuccess(int status, int boardId, String version) {
                // Any board id other than 0x0175 stops the export with UnsupportedBoard before the
                // elevator number is read.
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
                // The manufacturer code is used as is, both to load the package and to name the
                // output file.
                LogModel.i("YT**ExportController", "elevNo:" + manufacturerCode);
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
     * Returns at once. On success the result arrives as the dialog; on failure it arrives through
     * the callback.
     */
    public void export(ExportFailureCallback callback) {
        readBasicInfo(callback);
    }
}
