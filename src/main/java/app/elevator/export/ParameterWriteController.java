/*
 * Writes a list of package elements to the controller after authenticating, and can also read the
 * elevator's parameter package. writeParameters reports 0%, performs a shakeHand handshake
 * followed by an authThree handshake, and on success starts a thread. That thread loads the
 * parameter table, orders the elements with BindingResolver and posts the write to the main
 * thread. writeElements sends one command frame per element, each after the previous response,
 * then requests the authOne challenge and reports completion. readAndExport checks the board id
 * and the elevator number before loading the package into the given listener.
 */
package app.elevator.export;

import android.content.Context;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.CmdConfig;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garrilin.mnk.constants.AuthType;
import com.garrilin.mnk.constants.PackageErrors;
import com.garrilin.mnk.controller.ConnectionController;
import com.garrilin.mnk.model.PackageElement;
import com.garrilin.mnk.model.database.User;
import com.garrilin.mnk.model.parameter.ParameterTable;
import com.garrilin.mnk.tools.AppContext;
import com.garrilin.mnk.tools.CachePaths;
import com.garrilin.mnk.tools.DialogManager;
import com.garrilin.mnk.tools.ParameterPackageLoader;
import com.garrilin.mnk.tools.ThreadUtils;
import com.garrilin.ytsmartopen.R;

import protocol.Frame;
import protocol.RequestCallback;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class ParameterWriteController extends ConnectionController {
    /**
     * Variables of the parameter table, passed to BindingResolver as the variable list. They are
     * loaded once and reused while they are non-empty.
     */
    List parameters;
    /**
     * The elements from the latest writeParameters call, which the loader thread reads.
     */
    List elements;
    private final Context context;
    private final User user;
    private final BluetoothConnection transport;
    private String elevatorNo;
    /**
     * When true, a write answered with an error code is recorded and skipped instead of ending the
     * run. A timeout ends the run either way.
     */
    private boolean continueOnError = false;
    /**
     * Maps each element whose write returned an error code to that code; it is cleared at the
     * start of every write run.
     */
    final HashMap failedWrites = new HashMap<>();

    public ParameterWriteController(Context context, BluetoothConnection transport, User user) {
        super(transport);
        this.transport = transport;
        this.user = user;
        this.context = context;
    }

    /**
     * Recurses from the response callback, so writes are strictly sequential; when index reaches
     * the size, the run ends.
     */
    final void writeElements(final List elements, final WriteProgressCallback callback, final int index) {
        if (index >= elements.size()) {
            // After the last write, the authOne challenge is requested. Only that request's
            // onComplete reports completion, and its timeout or error is reported as a failure.
            requestAuthChallenge(AuthType.authOne, new RequestCallback() {
                @Override
                public void onResponse(Frame frame) {
                }

                @Override
                public void onTimeout() {
                    callback.onError(StringUtils.format("恢复[%d]级权限响应超时", 1));
                }

                @Override
                public void onError(int errorCode) {
                    callback.onError(StringUtils.format("恢复[%d]级权限错误码：%d", 1, errorCode));
                }

                @Override
                public void onComplete() {
                    callback.onComplete();
                }
            });
            return;
        }
        final int address = ((PackageElement) elements.get(index)).address;
        // The element's value is sent as a command to the element's address.
        Frame frame = Frame.ofCommand(address, ((PackageElement) elements.get(index)).value);
        transport.sendWithConfig(frame.toBytes(), new CmdConfig(2000L, true, 3), new RequestCallback() {
            @Override
            public void onResponse(Frame frame) {
                // Progress uses the index just written before it is incremented, so with 4
                // elements the reports are 25, 50 and 75 after the first three writes. The fourth
                // write also reports 75; 100 is never sent, because completion arrives through
                // onComplete.
                int progress = (index * 100) / elements.size();
                callback.onProgress(progress);
                writeElements(elements, callback, index + 1);
            }

            @Override
            public void onTimeout() {
                callback.onError(StringUtils.format("写地址[%s]响应超时", ConvertUtils.int2HexString(address)));
            }

            @Override
            public void onError(int errorCode) {
                if (continueOnError) {
                    LogUtils.d(StringUtils.format("写地址[%s]响应错误码：%d", ConvertUtils.int2HexString(address), errorCode));
                    // The failed element is remembered with its error code, and the run moves on
                    // to the next index.
                    failedWrites.put((PackageElement) elements.get(index), errorCode);
                    writeElements(elements, callback, index + 1);
                } else {
                    callback.onError(StringUtils.format("写地址[%s]响应错误码：%d", ConvertUtils.int2HexString(address), errorCode));
                }
            }
        });
    }

    /**
     * Leaves an already loaded, non-empty table alone. In mock mode the table comes from the
     * bundled asset; otherwise it comes from the cached parameter file for elevatorNo.
     */
    final void loadParameterTable() {
        List loaded = parameters;
        if (loaded == null || loaded.isEmpty()) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                if (AppContext.getInstance().isMockMode()) {
                    parameters = objectMapper.readValue(context.getAssets().open("mock_parameter_table.json"), ParameterTable.class)
                            .getParameter().getVariables();
                } else {
                    parameters = objectMapper.readValue(new File(CachePaths.getParamFilePath(context, this.elevatorNo)), ParameterTable.class)
                            .getParameter().getVariables();
                }
            } catch (IOException e) {
                // On IOException the field keeps its earlier null or empty value, which
                // ParameterLoader then reports as a missing table.
                e.printStackTrace();
            }
        }
    }

    private void exportParameters(String elevNo, ParameterReadListener callback) {
        ParameterPackageLoader.loadParameterPackage(context, user, elevNo, callback);
    }

    private void readBasicInfo(ParameterReadListener callback) {
        readVersionInfo(new VersionCallback() {
            @Override
            public void onSuccess(int status, int boardId, String version) {
                // Any board id other than 0x0175 stops the read with UnsupportedBoard.
                if (boardId != 0x0175) {
                    callback.onFailure(PackageErrors.UnsupportedBoard, DialogManager.getString(R.string.unsupported_device));
                    return;
                }
                elevatorNo = version;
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

    private void readElevatorNo(ParameterReadListener callback) {
        readManufacturerCode(new MfgCallback() {
            @Override
            public void onSuccess(String manufacturerCode) {
                // An empty manufacturer code fails with EmptyElevNo instead of loading a package.
                if (manufacturerCode.isEmpty()) {
                    callback.onFailure(PackageErrors.EmptyElevNo, DialogManager.getString(R.string.get_factory_basic_failed));
                } else {
                    exportParameters(manufacturerCode, callback);
                }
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
     * The authThree handshake starts only after shakeHand succeeds, and a failure of either goes
     * straight to the caller's callback.
     */
    private void shakeHandAndAuth(AuthCallback callback) {
        performHandshake(AuthType.shakeHand, new AuthCallback() {
            @Override
            public void onSuccess() {
                performHandshake(AuthType.authThree, callback);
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

    public void setContinueOnError(boolean continueOnError) {
        this.continueOnError = continueOnError;
    }

    /**
     * Progress 0 is reported before any handshake, and the elements are stored for the loader
     * thread to read after authentication.
     */
    public void writeParameters(List elements, WriteProgressCallback callback) {
        callback.onProgress(0);
        this.elements = elements;
        shakeHandAndAuth(new AuthStepHandler(this, callback));
    }

    public void readAndExport(ParameterReadListener callback) {
        readBasicInfo(callback);
    }

    /**
     * The class is static, so it holds the controller explicitly in outer and passes it down to
     * the nested runnables.
     */
    static class AuthStepHandler implements AuthCallback {
        final ParameterWriteController outer;
        final WriteProgressCallback callback;

        AuthStepHandler(ParameterWriteController outer, WriteProgressCallback callback) {
            this.outer = outer;
            this.callback = callback;
        }

        @Override
        public void onSuccess() {
            // Loading and resolving run on a new thread, and their outcome returns to the main
            // thread through runOnMainThread.
            new Thread(new ParameterLoader(this)).start();
        }

        @Override
        public void onError(int errorCode) {
            callback.onError("权限交互响应错误码：" + errorCode);
        }

        @Override
        public void onTimeout() {
            callback.onError("权限交互超时");
        }

        static class ParameterLoader implements Runnable {
            final AuthStepHandler handler;

            ParameterLoader(AuthStepHandler handler) {
                this.handler = handler;
            }

            @Override
            public void run() {
                handler.outer.loadParameterTable();
                if (handler.outer.parameters == null || handler.outer.parameters.size() <= 0) {
                    ThreadUtils.runOnMainThread(new TableMissingReporter(this));
                    return;
                }
                // Writes go out in the resolved order, so the elements that limits are bound to
                // are written before the elements bound to them.
                List resolved = new BindingResolver().resolve(handler.outer.elements, handler.outer.parameters);
                ThreadUtils.runOnMainThread(new WriteStarter(this, resolved));
            }

            static class TableMissingReporter implements Runnable {
                final ParameterLoader loader;

                TableMissingReporter(ParameterLoader loader) {
                    this.loader = loader;
                }

                @Override
                public void run() {
                    loader.handler.callback.onError("未找到参数表");
                }
            }

            static class WriteStarter implements Runnable {
                final ParameterLoader loader;
                final List elements;

                WriteStarter(ParameterLoader loader, List elements) {
                    this.loader = loader;
                    this.elements = elements;
                }

                @Override
                public void run() {
                    // Clearing here, on the main thread before the first write, means failedWrites
                    // holds only errors from this run.
                    loader.handler.outer.failedWrites.clear();
                    loader.handler.outer.writeElements(elements, loader.handler.callback, 0);
                }
            }
        }
    }
}
