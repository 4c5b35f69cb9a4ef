/*
 * Runs a queued request and reply protocol over a Bluetooth RFCOMM socket. Builder.build connects
 * on a background thread and starts two threads. The writer takes commands from the queue one at a
 * time. The reader hands incoming bytes to whichever command is awaiting a reply. The two threads
 * share currentCmd and the lock monitor: the writer waits on lock after sending, the reader clears
 * currentCmd and notifies once a reply is accepted, and a currentCmd still set after the wait
 * means a timeout. setBaudRate sends an AT+CONNECT setting, and from its second call on it first
 * reopens the socket through connect2.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.blankj.utilcode.util.ArrayUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.garrilin.mnk.program.Constants.BaudRate;
import com.garrilin.smart.utils.LogModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class BluetoothConnection {
    /**
     * Unbounded queue of pending commands, filled by sendWithConfig and by retries and drained
     * only by the writer thread.
     */
    private final LinkedBlockingQueue<Command> cmdQueue = new LinkedBlockingQueue<>();

    /**
     * Command awaiting a reply. The writer sets it before sending; it is cleared by the reader on
     * an accepted reply, or by the writer on timeout and before taking the next command.
     */
    private Command currentCmd;
    /**
     * Used by send; Builder sets it to a 300 ms timeout with four retries.
     */
    private CmdConfig defaultConfig;

    /**
     * Guards both thread loops and disconnect. build sets it true before the socket connects, so a
     * failing connect still reaches listeners through disconnect.
     */
    private boolean connected = false;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private OutputStream outputStream;
    private InputStream inputStream;

    // 等待中的流，波特率设置成功后再正式赋值给 inputStream 和 outputStream
    private OutputStream pendingOutputStream;
    private InputStream pendingInputStream;

    private Thread readThread, writeThread;
    /**
     * Monitor used only for the writer's timed wait and the reader's notify.
     */
    private final Object lock = new Object();
    private final List<ConnectionListener> listeners = new ArrayList<>();

    /**
     * True while connect2 replaces the socket, so the old read thread ends quietly when its stream
     * fails.
     */
    boolean connecting = false;
    /**
     * Set by the first setBaudRate call; every later call reopens the socket first.
     */
    boolean connectRequested = false;


    /**
     * Instances come only from Builder.
     */
    private BluetoothConnection() {
    }

    /**
     * The connected check makes teardown run once; repeat calls return at once. Listeners get the
     * exception message, or null for a plain close. The awaited command and every queued command
     * get onTimeout, so no caller is left waiting.
     */
    private void disconnect(Exception e) {
        if (!connected) return;

        connected = false;

        for (ConnectionListener l : listeners) {
            if (e != null) {
                l.onFailed(e.getMessage());
            } else {
                l.onFailed(null);
            }
        }
        // 发送数据线程使用wait()暂停，主要是让它停止等待
        if (writeThread != null) {
            // The interrupt also wakes a blocked cmdQueue.take(); the writer loop then sees
            // connected false and ends.
            writeThread.interrupt();
            readThread = null;
        }
        // Read into a local because the reader thread may clear currentCmd at the same moment.
        final Command awaited = currentCmd;
        if (awaited != null) {
            awaited.getCallback().onTimeout();
            currentCmd = null;
        }
        // Queued commands are timed out in queue order before the queue is cleared.
        for (Command cmd : cmdQueue) {
            cmd.getCallback().onTimeout();
        }
        cmdQueue.clear();

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            socket = null;
        }
        if (pendingInputStream != null) {
            try {
                pendingInputStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            pendingInputStream = null;
        }
        if (pendingOutputStream != null) {
            try {
                pendingOutputStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            pendingOutputStream = null;
        }
    }

    /**
     * Swaps only when both pending streams are set; otherwise the current streams stay in use. The
     * writer picks up the new output stream on its next command, but a running reader keeps the
     * stream it captured.
     */
    private void activateStreams() {
        if (pendingInputStream != null && pendingOutputStream != null) {
            inputStream = pendingInputStream;
            outputStream = pendingOutputStream;
        }
    }

    /**
     * Both threads' IOException paths end here; disconnect's connected check stops a second error
     * from repeating the teardown.
     */
    private void handleIoError(Exception e) {
        LogModel.e("YT**" + "BluetoothConnection", "Bluetooth connection exception: " + e.getMessage());
        disconnect(e);
    }

    private void startReadThread() {
        // Each read thread keeps to the stream it was started for; connect2 starts a new one.
        final InputStream stream = inputStream;
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each read yields at most 1024 bytes, so a long reply can reach onReceive in
                // several chunks; the callback returns false to keep waiting for more.
                byte[] buffer = new byte[1024];
                int len;
                try {
                    while (connected) {
                        // Read from the InputStream
                        len = stream.read(buffer);
                        if (len > 0) {
                            byte[] bytes = ArrayUtils.subArray(buffer, 0, len);
                            LogModel.d("YT**" + "BluetoothConnection", "cmd receive <------ " + ConvertUtils.bytes2HexString(bytes));
                            // 发送数据的线程正在等待时，才需要notify()
                            final Command cmd = currentCmd;
                            if (cmd != null) {
                                // Only a true return ends the wait, and the reader then wakes the
                                // writer early instead of letting the timeout run out.
                                if (cmd.getCallback().onReceive(bytes)) {
                                    currentCmd = null;
                                    synchronized (lock) {
                                        // 接收成功，就停止等待，发送下一条命令
                                        lock.notify();
                                    }
                                }
                            }
                        } else {
                            // read returns -1 at end of stream; the loop then polls every 200 ms
                            // until connected turns false.
                            LogModel.i("YT**" + "BluetoothConnection", "received zero bytes, len: " + len);
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (IOException e) {
                    // 重连时旧socket被关闭，直接结束该线程 (also when the close is noticed after the swap)
                    if (connecting || stream != inputStream) {
                        return;
                    }
                    // The live stream failed here, so the whole connection is torn down.
                    handleIoError(e);
                }
                LogModel.d("YT**" + "BluetoothConnection", "read thread is end");
            }
        });
        readThread.start();
    }

    /**
     * Called from build once both socket streams are set.
     */
    private void startThreads() {
        startWriteThread();
        startReadThread();
    }

    private void startWriteThread() {
        // task , 保证FIFO
        writeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (connected) {
                        try {
                            // Cleared before each take, so a reply that arrives while the queue is
                            // empty is logged but reaches no command.
                            currentCmd = null;
                            final Command command = cmdQueue.take();
                            // Awaited before it is sent: a reply that arrives while write() is still
                            // running must find its command.
                            if (command.getConfig().waitForResponse) {
                                currentCmd = command;
                            }
                            // outputStream is read on every write, so a stream replaced by
                            // connect2 or activateStreams is used from the next command on.
                            outputStream.write(command.getData());
                            outputStream.flush();
                            LogModel.d("YT**" + "BluetoothConnection", "cmd send ------> " + ConvertUtils.bytes2HexString(command.getData()));
                            if (command.getConfig().waitForResponse) {
                                // wait for response
                                synchronized (lock) {
                                    // Waits up to timeout ms unless the reader notifies first (or
                                    // has already taken the reply).
                                    // With the default config, one command can take 5 × 300 = 1500
                                    // ms across its retries.
                                    if (currentCmd != null) {
                                        lock.wait(command.getConfig().timeout);
                                    }
                                }
                                // currentCmd不为null表示超时未收到回复
                                if (currentCmd != null) {
                                    // A retried command goes to the tail of the queue, behind any
                                    // commands queued meanwhile. With the default config it is
                                    // sent at most five times before onTimeout.
                                    if (command.retry()) {
                                        cmdQueue.put(command);
                                    } else {
                                        command.getCallback().onTimeout();
                                    }
                                    currentCmd = null;
                                }
                            }
                        } catch (InterruptedException e) {
                            // ignored
                        }
                    }
                } catch (IOException e) {
                    handleIoError(e);
                }
                LogModel.d("YT**" + "BluetoothConnection", "write thread is end");
            }
        });
        writeThread.start();
    }

    public boolean isDisconnected() {
        return !connected;
    }

    /**
     * 断开连接后重连，需要重新建立socket
     */
    public void connect2() {
        // Does nothing before build sets connected, or after a disconnect.
        if (!connected) return;
        connecting = true;
        // Closing the old socket makes the old reader's read throw; the connecting flag keeps that
        // thread from calling handleIoError.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
        try {
            // Standard Serial Port Profile UUID, the same one build uses.
            socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            socket.connect();
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();
            // 先不用继续监听write
            startReadThread();
        } catch (IOException e) {
            // A failed reconnect is only printed. connected stays true and listeners are not told.
            e.printStackTrace();
        } finally {
            connecting = false;
        }
    }

    /**
     * 向连接设备发送指令
     */
    public void send(byte[] data, ResponseCallback mIntrasmissionControl) {
        sendWithConfig(data, defaultConfig, mIntrasmissionControl);
    }

    public void sendWithConfig(byte[] data, CmdConfig config, ResponseCallback callback) {
        // 设备disconnect=>不响应命令调用
        if (!connected) {
            callback.onTimeout();
            return;
        }
        Command command = new Command(data, config, callback);
        // Binding lets the callback reach its command through sendCmd.
        callback.bindCmd(command);
        // add never blocks, because the queue is unbounded.
        cmdQueue.add(command);
    }

    /**
     * 设置波特率
     */
    public void setBaudRate(BaudRate baudRate, int startBit, int stopBit, final RawCallback rawCallback) {

        // From the second call on, the socket is rebuilt before the setting is sent; the first
        // call uses the socket from build.
        if (connectRequested) {
            connect2();
        }
        connectRequested = true;
        // Example: a data value of 9600 with start bit 1 and stop bit 1 gives AT+CONNECT=96,1,1,
        // framed by CR LF on both sides.
        String setting = String.format(Locale.US, "\r\nAT+CONNECT=%d,%d,%d\r\n", baudRate.data / 100, startBit, stopBit);
        send(ConvertUtils.string2Bytes(setting), new ResponseCallback() {
            @Override
            public boolean onReceive(byte[] bytes) {
                String response = ConvertUtils.bytes2String(bytes).trim();

                // The reply is trimmed, so an OK wrapped in CR LF still matches; any other text is
                // reported as an error.
                if (!"OK".equals(response)) {
                    rawCallback.onRawError("设置波特率响应错误: " + response);
                } else {
                    rawCallback.onRawChanged();
                    activateStreams();
                }
                // Every reply ends the command, so an error reply is never retried.
                return true;
            }

            @Override
            public void onTimeout() {
                rawCallback.onRawError("设置波特率超时");
            }
        });
    }

    public void addListener(ConnectionListener l) {
        listeners.add(l);
    }

    /**
     * Closes the connection.
     */
    public void close() {
        // Listeners receive onFailed with null.
        disconnect(null);
    }

    public void closeWithError(String errorMsg) {
        disconnect(new Exception(errorMsg));
    }

    public static class Builder {
        /**
         * The builder owns the instance and sets its private fields directly, which a nested class
         * may do.
         */
        private final BluetoothConnection connection = new BluetoothConnection();

        public Builder(BluetoothDevice device) {
            connection.device = device;
            connection.defaultConfig = CmdConfig.defaultConfig();
        }

        public Builder addListener(ConnectionListener l) {
            connection.addListener(l);
            return this;
        }

        /**
         * Returns before the socket connects. Sends made meanwhile are queued, because connected
         * is already true. onConnected or onFailed later reports the outcome from the background
         * thread.
         */
        public BluetoothConnection build() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        connection.connected = true;
                        connection.socket = connection.device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                        connection.socket.connect();
                        connection.outputStream = connection.socket.getOutputStream();
                        connection.inputStream = connection.socket.getInputStream();
                        connection.startThreads();

                        // Listeners hear of success only after both threads have started.
                        for (ConnectionListener l : connection.listeners) {
                            l.onConnected(connection);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception here, not only IOException, goes through disconnect, which
                        // reports it to the listeners.
                        connection.disconnect(e);
                    }
                }
            }).start();
            return connection;
        }
    }
}
