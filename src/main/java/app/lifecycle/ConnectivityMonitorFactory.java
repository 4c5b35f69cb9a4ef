package app.lifecycle;

import android.content.Context;

/**
 * 监视器工厂
 * 支持注册连接监听器
 */
public interface ConnectivityMonitorFactory {

  /**
   * Creates an connectivity monitor for the given context and listener.
   */
  LifecycleListener createMonitor(
      Context context,
      LifecycleListener.ConnectivityListener listener
  );
}
