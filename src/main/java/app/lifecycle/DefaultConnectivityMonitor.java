/*
 * Connects a component's start and stop calls to the process-wide SingletonConnectivityReceiver.
 * onStart adds this monitor's listener so it receives connectivity changes, and onStop removes it.
 * onDestroy does nothing, so detaching relies on onStop having run. The receiver keeps listeners
 * in a HashSet, so a repeated onStart does not add the same listener twice.
 */
package app.lifecycle;

import android.content.Context;

/**
 * 通过 SingletonConnectivityReceiver.getInstance 注册和注销 listener
 * onStart 开始监听，连接发生变化时，回调给 listener
 * onStop 停止监听，onDestroy 无实际动作
 * 仅在有 ACCESS_NETWORK_STATE 权限时使用
 */
final class DefaultConnectivityMonitor implements LifecycleListener {
  private final Context appContext;
  final ConnectivityListener listener;

  DefaultConnectivityMonitor(
      Context context,
      ConnectivityListener listener
  ) {
    // Only the application context is kept, so a monitor built from an Activity does not hold on
    // to that Activity.
    this.appContext = context.getApplicationContext();
    this.listener = listener;
  }

  private void register() {
    SingletonConnectivityReceiver.getInstance(appContext).addListener(listener);
  }

  private void unregister() {
    SingletonConnectivityReceiver.getInstance(appContext).removeListener(listener);
  }

  @Override
  public void onStart() {
    register();
  }

  @Override
  public void onStop() {
    unregister();
  }

  @SuppressWarnings("NoOp")
  @Override
  public void onDestroy() {
    // Do nothing.
  }

}
