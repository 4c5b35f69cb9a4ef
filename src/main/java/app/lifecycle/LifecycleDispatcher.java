package app.lifecycle;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import com.bumptech.glide.util.Util;

/***
 *  分发器
 *  app onStart 时， 实际上分发到的是 lifecycleListeners 的所有 LifecycleListener
 */
public final class LifecycleDispatcher implements LifecycleListener {

  /**
   * 以 WeakHashMap 为基础的 set，
   * listener 无可达的强引用时自动删除
   */
  private final Set lifecycleListeners = Collections.newSetFromMap(new WeakHashMap<LifecycleListener, Boolean>());

  public void clear() {
    lifecycleListeners.clear();
  }

  public List getLifecycleListeners() {
    return Util.getSnapshot(lifecycleListeners);
  }

  /**
   * Adds the given listener to the set of listeners.
   */
  public void addListener(LifecycleListener listener) {
    // Held weakly: an observer with no other strong reference is dropped and silently stops
    // receiving callbacks.
    lifecycleListeners.add(listener);
  }

  /** Remove the given listener from the list. */
  public void removeListener(LifecycleListener object) {
    lifecycleListeners.remove(object);
  }

  @Override
  public void onDestroy() {
    // Iterates the getSnapshot list so an observer may add or remove observers from inside its own
    // callback.
    for (LifecycleListener lifecycleListener : (List<LifecycleListener>) Util.getSnapshot(lifecycleListeners)) {
      lifecycleListener.onDestroy();
    }
  }

  @Override
  public void onStart() {
    for (LifecycleListener lifecycleListener : (List<LifecycleListener>) Util.getSnapshot(lifecycleListeners)) {
      lifecycleListener.onStart();
    }
  }

  @Override
  public void onStop() {
    for (LifecycleListener lifecycleListener : (List<LifecycleListener>) Util.getSnapshot(lifecycleListeners)) {
      lifecycleListener.onStop();
    }
  }
}
