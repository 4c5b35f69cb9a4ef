/*
 * Gathers network changes for the whole process and passes them to every ConnectivityListener that
 * monitors have added. Adding the first listener registers a default-network callback with
 * ConnectivityManager, and removing the last one unregisters it. The connected field tracks
 * whether that callback is currently registered. The callback posts each availability or loss to
 * the UI thread, where DefaultNetworkMonitor compares it with the last state and forwards only
 * real changes. The forwarding listener copies the listener set while holding the receiver's lock,
 * then notifies each listener without holding it.
 */
package app.lifecycle;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.lifecycle.LifecycleListener.ConnectivityListener;
import com.bumptech.glide.util.GlideSuppliers;
import com.bumptech.glide.util.GlideSuppliers.GlideSupplier;
import com.bumptech.glide.util.Util;

/**
 * 当网络连接变化的时候，会通知 listener
 * 
 */
final class SingletonConnectivityReceiver {
  // 单例模式
  private static volatile SingletonConnectivityReceiver instance;
  final Set listeners = new HashSet();
  private final NetworkMonitorDelegate delegate;
  private boolean connected;

  /**
   * Double-checked locking on the volatile field creates the instance only once. Only the first
   * caller's application context is kept; contexts passed in later calls are ignored.
   */
  static SingletonConnectivityReceiver getInstance(Context context) {
    if (instance == null) {
      synchronized (SingletonConnectivityReceiver.class) {
        if (instance == null) {
          instance = new SingletonConnectivityReceiver(context.getApplicationContext());
        }
      }
    }
    return instance;
  }

  private SingletonConnectivityReceiver(Context context) {
    // The ConnectivityManager lookup is memoized, so getSystemService runs when register or
    // unregister first needs it rather than at construction.
    GlideSupplier connectivityManagerSupplier = GlideSuppliers.memorize(new GlideSupplier() {
              @Override
              public ConnectivityManager get() {
                return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
              }
            });
    ConnectivityListener listener =
            new ConnectivityListener() {
              @Override
              public void onConnectivityChanged(boolean isConnected) {
                List localListeners;
                // addListener and removeListener synchronize on this same object, so copying under
                // this lock lets listeners be added or removed during a notification without
                // changing the set while it is being iterated.
                synchronized (SingletonConnectivityReceiver.this) {
                  localListeners = new ArrayList(listeners);
                }
                for (ConnectivityListener listener : (List<ConnectivityListener>) localListeners) {
                  listener.onConnectivityChanged(isConnected);
                }
              }
            };
    delegate = new DefaultNetworkMonitor(connectivityManagerSupplier, listener);
  }

  /**
   * Registers only when nothing is registered yet and at least one listener exists. If
   * delegate.register returns false, connected stays false and the next addListener tries again.
   */
  private void registerIfNeeded() {
    if (!connected && !listeners.isEmpty()) {
      connected = delegate.register();
    }
  }

  /**
   * Unregisters only when a registration succeeded and the last listener is gone, then clears the
   * flag so a later addListener registers again.
   */
  private void unregisterIfUnused() {
    if (connected && listeners.isEmpty()) {
      delegate.unregister();
      connected = false;
    }
  }

  synchronized void addListener(ConnectivityListener listener) {
    listeners.add(listener);
    registerIfNeeded();
  }

  synchronized void removeListener(ConnectivityListener listener) {
    listeners.remove(listener);
    unregisterIfUnused();
  }

  private interface NetworkMonitorDelegate {

    boolean register();

    void unregister();
  }

  private static final class DefaultNetworkMonitor implements NetworkMonitorDelegate {
    private final GlideSupplier connectivityManagerSupplier;
    final ConnectivityListener listener;
    /**
     * The last connectivity state seen. register seeds it from getActiveNetwork, and after that it
     * is updated on the UI thread; it lets repeated reports of the same state be dropped.
     */
    boolean connected;

    // For determining connectivity using ConnectivityManager.
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
              // Posting every report to the UI thread means connected is read and written only
              // there, which updateConnectivity asserts.
              private void postConnectivity(final boolean isConnected) {
                Util.postOnUiThread(
                        new Runnable() {
                          @Override
                          public void run() {
                            updateConnectivity(isConnected);
                          }
                        });
              }

              // Example: if register saw an active network (connected true) and onAvailable then
              // fires, wasConnected and isConnected are both true, so nothing is forwarded. A
              // later onLost changes the state to false, and listeners receive false once.
              void updateConnectivity(boolean isConnected) {
                Util.assertMainThread();

                boolean wasConnected = connected;
                connected = isConnected;

                if (wasConnected != isConnected) {
                  listener.onConnectivityChanged(isConnected);
                }
              }

              @Override
              public void onAvailable(Network network) {
                postConnectivity(/*isConnected=*/ true);
              }

              @Override
              public void onLost(Network network) {
                postConnectivity(/*isConnected=*/ false);
              }
            };

    DefaultNetworkMonitor(GlideSupplier connectivityManagerSupplier, ConnectivityListener listener) {
      this.connectivityManagerSupplier = connectivityManagerSupplier;
      this.listener = listener;
    }

    @Override
    public void unregister() {
      ((ConnectivityManager) connectivityManagerSupplier.get()).unregisterNetworkCallback(networkCallback);
    }

    @Override
    public boolean register() {
      // Seeding the state before the callback is registered keeps the first onAvailable for an
      // already active network from being reported as a change.
      connected = ((ConnectivityManager) connectivityManagerSupplier.get()).getActiveNetwork() != null;
      // A RuntimeException while registering the callback becomes false, so the receiver stays
      // unregistered instead of the exception reaching addListener's caller.
      try {
        ((ConnectivityManager) connectivityManagerSupplier.get()).registerDefaultNetworkCallback(networkCallback);
        return true;
      } catch (RuntimeException e) {
        return false;
      }
    }
  }
}
