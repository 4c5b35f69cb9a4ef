package app.lifecycle;

/**
 * The monitor used without the network-state permission: it watches nothing.
 */
class NullConnectivityMonitor implements LifecycleListener {
  @Override
  public void onStart() {
  }

  @Override
  public void onStop() {
  }

  @Override
  public void onDestroy() {
  }
}
