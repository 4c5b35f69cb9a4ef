package app.lifecycle;

/**
 * Receives the start, stop and destroy of the component it is bound to.
 */
public interface LifecycleListener {
  void onStart();

  void onStop();

  void onDestroy();

  /** Told when the device goes on or off line. */
  interface ConnectivityListener {
    void onConnectivityChanged(boolean isConnected);
  }
}
