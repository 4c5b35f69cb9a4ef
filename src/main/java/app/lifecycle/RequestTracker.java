package app.lifecycle;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import com.bumptech.glide.util.Util;

/**
 * set 一系列应用中发出的请求
 *  1、一直追踪这些请求，tracks,直到请求被清除
 *  2、保持指定的 request 引用
 */
public class RequestTracker {

  /**
   * 特殊的set,
   *  1、值是 WeakReference 的key,当key无可达的强引用时，删除次项
   *  2、set.iterator().next() 从键开始最优实现，非请求次序
   */
  private final Set requests = Collections.newSetFromMap(new WeakHashMap<com.bumptech.glide.request.Request, Boolean>());

  // 暂停期间被清除或暂停的请求，保持强引用直到恢复或清除
  private final Set pendingRequests = new HashSet();
  /**
   * While true, new and restarted requests are cleared and parked in pendingRequests instead of
   * having begin() called.
   */
  private boolean paused;

  /**
   * Starts tracking the given request.
   *
   * <p>The {@link com.bumptech.glide.request.Request#begin()} method will be called if the
   * we are not paused, otherwise the request will be re-started when {@link #resumeRequests()} is
   * called.
   *
   * 开始请求
   * 如果没有 lock,直接开始运行当前的 request
   * 如果锁住，清除当前的 request,并放入到 pending，等待唤醒
   */
  public void runRequest(com.bumptech.glide.request.Request request) {
    // Added before the paused check so that a request deferred while paused is still found by
    // resumeRequests.
    requests.add(request);
    if (!paused) {
      request.begin();
    } else {
      // Ensure the request will be restarted in resumeRequests().
      request.clear();

      pendingRequests.add(request);
    }
  }

  /**
   * Stops tracking the given request and clears it, and returns {@code true} if the
   * request was removed or invalid or {@code false} if the request was not found.
   * 停止追踪，并清除 request
   */
  public boolean clearRequest(com.bumptech.glide.request.Request request) {
    if (request == null) {
      // If the Request is null, the request is already cleared and we don't need to search any of
      // our sets.
      return true;
    }
    // Both sets must be checked, because a paused request sits in both; the result is true if
    // either set held it.
    boolean isOwnedByUs = requests.remove(request);
    // Avoid short circuiting.
    isOwnedByUs = pendingRequests.remove(request) || isOwnedByUs;
    // A request this tracker never saw is left untouched and false is returned.
    if (isOwnedByUs) {
      request.clear();
    }
    return isOwnedByUs;
  }

  /**
   * Clears and removes all requests from the set of tracked requests and from the set of pending
   * requests.
   */
  public void clearRequests() {
    // Loops over the getSnapshot list rather than the set, because clearRequest removes from
    // requests inside the loop.
    for (com.bumptech.glide.request.Request request : (List<com.bumptech.glide.request.Request>) Util.getSnapshot(requests)) {
      clearRequest(request);
    }
    pendingRequests.clear();
  }

  /**
   * Clears and restarts the tracked requests for which neither {@code isComplete()} nor
   * {@code isCleared()} holds.
   * 暂停状态下只放入 pending，不重新开始
   */
  public void restartRequests() {
    for (com.bumptech.glide.request.Request request : (List<com.bumptech.glide.request.Request>) Util.getSnapshot(requests)) {
      // Requests for which isComplete() or isCleared() holds are left as they are.
      if (!request.isComplete() && !request.isCleared()) {
        request.clear();
        if (!paused) {
          request.begin();
        } else {
          // Keep it pending until resumeRequests() is called.
          pendingRequests.add(request);
        }
      }
    }
  }

  /**
   * Returns {@code true} if requests are currently paused, and {@code false} otherwise.
   */
  public boolean isPaused() {
    return paused;
  }

  /**
   * Clears any running (or {@code isComplete()}) requests and marks the tracker paused, so that new
   * requests wait as well.
   *
   * <p>The cleared requests are begun again when {@link #resumeRequests()} is called.
   * 停止所有在运行的 request，标记lock 状态
   */
  public void pauseRequests() {
    // Stays true until resumeRequests; runRequest and restartRequests defer while it is set.
    paused = true;
    for (com.bumptech.glide.request.Request request : (List<com.bumptech.glide.request.Request>) Util.getSnapshot(requests)) {
      if (request.isRunning() || request.isComplete()) {
        request.clear();
        pendingRequests.add(request);
      }
    }
  }

  /**
   * Pauses any running requests without clearing them.
   * 只用于暂停已经在运行的 requests
   */
  public void pauseAllRequests() {
    paused = true;
    for (com.bumptech.glide.request.Request request : (List<com.bumptech.glide.request.Request>) Util.getSnapshot(requests)) {
      if (request.isRunning()) {
        // Unlike pauseRequests, this calls pause() instead of clear().
        request.pause();
        pendingRequests.add(request);
      }
    }
  }

  /**
   * Resumes all pending loads.
   *
   * <p>
   *   All loads that were started after a call to {@link #pauseRequests()} or
   *   {@link #pauseAllRequests()} are allowed to start.
   * </p>
   * 重启挂机 request,从队列删除
   */
  public void resumeRequests() {
    paused = false;
    for (com.bumptech.glide.request.Request request : (List<com.bumptech.glide.request.Request>) Util.getSnapshot(requests)) {
      // Every tracked request that is not running and for which isComplete() is false gets
      // begin(), not only the ones in pendingRequests.
      if (!request.isComplete() && !request.isRunning()) {
        request.begin();
      }
    }
    // pendingRequests held strong references only for the pause; once emptied, the weak set can
    // drop requests nobody else references.
    pendingRequests.clear();
  }

  @Override
  public String toString() {
    return super.toString() + "{numRequests=" + requests.size() + ", isPaused=" + paused + "}";
  }
}
