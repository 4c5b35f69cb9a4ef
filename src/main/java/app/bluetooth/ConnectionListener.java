/*
 * Reports connection outcomes; onFailed receives null when the connection is closed without an
 * error.
 */
package app.bluetooth;

public interface ConnectionListener {
    void onConnected(BluetoothConnection connection);
    void onFailed(String exceptionMsg);
}
