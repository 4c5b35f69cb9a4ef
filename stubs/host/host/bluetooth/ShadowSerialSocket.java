/*
 * Host stand-in: an RFCOMM socket whose streams reach the stand-in adapter registered for the
 * remote device's address (see HostBluetooth). The adapter answers within the app's write call, so
 * the app's "write, then poll available()" handshakes see the reply at once.
 */
package host.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BluetoothSocket.class)
public class ShadowSerialSocket {
    BluetoothDevice device;
    private SerialAdapter adapter;
    private volatile boolean connected;
    private volatile boolean closed;
    /** The threads that read, polled or wrote this socket. */
    private final Set<Thread> users = ConcurrentHashMap.newKeySet();
    private final ArrayDeque<Byte> incoming = new ArrayDeque<>();

    private final InputStream in = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            users.add(Thread.currentThread());
            synchronized (incoming) {
                while (incoming.isEmpty()) {
                    if (closed) {
                        throw new IOException("bt socket closed, read return: -1");
                    }
                    try {
                        incoming.wait(50);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                int n = 0;
                while (n < len && !incoming.isEmpty()) {
                    b[off + n++] = incoming.poll();
                }
                return n;
            }
        }

        @Override
        public int available() {
            users.add(Thread.currentThread());
            synchronized (incoming) {
                return incoming.size();
            }
        }
    };

    private final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            users.add(Thread.currentThread());
            if (closed || !connected) {
                throw new IOException("Broken pipe");
            }
            byte[] data = new byte[len];
            System.arraycopy(b, off, data, 0, len);
            adapter.onData(data, ShadowSerialSocket.this::deliver);
        }
    };

    /** Bytes from the adapter or board to the app. */
    void deliver(byte[] data) {
        synchronized (incoming) {
            for (byte b : data) {
                incoming.add(b);
            }
            incoming.notifyAll();
        }
    }

    @Implementation
    protected void connect() throws IOException {
        SerialAdapter found = device == null ? null : HostBluetooth.adapterAt(device.getAddress());
        if (found == null || closed) {
            throw new IOException("read failed, socket might closed or timeout, read ret: -1");
        }
        adapter = found;
        connected = true;
        HostBluetooth.opened(this);
    }

    @Implementation
    protected boolean isConnected() {
        return connected && !closed;
    }

    @Implementation
    protected BluetoothDevice getRemoteDevice() {
        return device;
    }

    @Implementation
    protected InputStream getInputStream() {
        return in;
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return out;
    }

    @Implementation
    protected void close() {
        closed = true;
        connected = false;
        synchronized (incoming) {
            incoming.notifyAll();
        }
    }

    /**
     * Whether a thread other than the caller that used this socket still runs the app's code (it
     * may reach the app's shared port again); idle loopers, timers and pools do not.
     */
    boolean inUse() {
        for (Thread t : users) {
            if (t != Thread.currentThread() && t.isAlive() && runsAppCode(t)) {
                return true;
            }
        }
        return false;
    }

    private static boolean runsAppCode(Thread t) {
        for (StackTraceElement e : t.getStackTrace()) {
            if (!e.getClassName().matches("(java|javax|jdk|sun|com\\.sun|android|com\\.android|dalvik|libcore|org\\.robolectric)\\..*")) {
                return true;
            }
        }
        return false;
    }

    public boolean isOpen() {
        return connected && !closed;
    }

    public SerialAdapter adapter() {
        return adapter;
    }
}
