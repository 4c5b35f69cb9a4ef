package com.garrilin.mnk.controller;

import app.bluetooth.BluetoothConnection;

import com.garrilin.mnk.constants.AuthType;
import com.garrilin.mnk.tools.ByteUtils;
import com.garrilin.smart.app.MyApplication;

import java.nio.charset.StandardCharsets;

import frame.RestoreCallback;
import protocol.Frame;
import protocol.FrameReader;
import protocol.RequestCallback;

/**
 * The controller exchanges every SYI task starts with: the version and board, the elevator number
 * and the authorisation levels.
 * <pre>
 * 0x9A00 x4  read   status, program version, firmware version (board = firmware / 100), loader version
 * 0x9A80 x4  read   elevator number, 8 ASCII bytes padded with 0
 * 0x9AD0     write  authorisation: AuthType.getType(); a level is granted only after shakeHand
 * </pre>
 */
public class ConnectionController {
    /** MfgCallback.onError code when the controller's number is not the order number typed in. */
    public static final int MFG_MISMATCH = -100;

    static final int VERSION_ADDRESS = 0x9A00;
    public static final int MFG_ADDRESS = 0x9A80;
    static final int AUTH_ADDRESS = 0x9AD0;

    public interface VersionCallback {
        void onSuccess(int status, int boardId, String version);

        void onError(int code);

        void onTimeout();
    }

    public interface MfgCallback {
        void onSuccess(String manufacturerCode);

        void onError(int code);

        void onTimeout();
    }

    public interface AuthCallback {
        void onSuccess();

        void onError(int code);

        void onTimeout();
    }

    private final BluetoothConnection connection;

    public ConnectionController(BluetoothConnection connection) {
        this.connection = connection;
    }

    public void readVersionInfo(final VersionCallback callback) {
        connection.send(Frame.ofRead(VERSION_ADDRESS, 4).toBytes(), new RequestCallback() {
            @Override
            public void onResponse(Frame frame) {
                byte[] data = FrameReader.readData(frame);
                int status = ByteUtils.readUnsignedShort(data, 0);
                int program = ByteUtils.readUnsignedShort(data, 1);
                int firmware = ByteUtils.readUnsignedShort(data, 2);
                int loader = ByteUtils.readUnsignedShort(data, 3);
                // F373.03 is board 373
                callback.onSuccess(status, firmware / 100, ByteUtils.formatVersion(program, firmware, loader));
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

    /**
     * An empty number is passed on as "". Any other number must be the order number typed in
     * before the module opened, or onError(MFG_MISMATCH) is called.
     */
    public void readManufacturerCode(final MfgCallback callback) {
        connection.send(Frame.ofRead(MFG_ADDRESS, 4).toBytes(), new RequestCallback() {
            @Override
            public void onResponse(Frame frame) {
                String code = new String(FrameReader.readData(frame), StandardCharsets.US_ASCII)
                        .replace("\0", "").trim();
                if (code.isEmpty()) {
                    callback.onSuccess(code);
                    return;
                }
                String typed = typedOrderNo();
                if (typed == null || !typed.trim().equalsIgnoreCase(code)) {
                    callback.onError(MFG_MISMATCH);
                    return;
                }
                callback.onSuccess(code);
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

    public void performHandshake(AuthType type, final AuthCallback callback) {
        requestAuthChallenge(type, new RequestCallback() {
            @Override
            public void onResponse(Frame frame) {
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

    public void requestAuthChallenge(AuthType type, RequestCallback callback) {
        connection.send(Frame.ofCommand(AUTH_ADDRESS, type.getType()).toBytes(), callback);
    }

    public void requestAuthChallenge(AuthType type, final RestoreCallback callback) {
        requestAuthChallenge(type, new RequestCallback() {
            @Override
            public void onResponse(Frame frame) {
                callback.onSuccess();
            }

            @Override
            public void onError(int errorCode) {
                callback.onFail();
            }

            @Override
            public void onTimeout() {
                callback.onFail();
            }
        });
    }

    /**
     * The order number typed in MpuActivity, which the application keeps; null when none is known.
     */
    static String typedOrderNo() {
        return MyApplication.getInstance().getManufacturer();
    }
}
