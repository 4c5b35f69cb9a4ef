/*
 * Picks the connectivity monitor for a listener. If the context has been granted
 * ACCESS_NETWORK_STATE, it returns a DefaultConnectivityMonitor that registers with the shared
 * receiver; otherwise it returns a NullConnectivityMonitor. The permission is checked again on
 * every call.
 */
package app.lifecycle;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * 工厂实现类，创建 连接监听器
 */
public class DefaultConnectivityMonitorFactory implements ConnectivityMonitorFactory {

  @Override
  public LifecycleListener createMonitor(
      Context context,
      LifecycleListener.ConnectivityListener listener
  ) {
    boolean hasPermission =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)
            == PackageManager.PERMISSION_GRANTED;
    return hasPermission ? new DefaultConnectivityMonitor(context, listener) : new NullConnectivityMonitor();
  }
}
