package app.lifecycle;

import java.util.Set;

/**
 * 请求源
 * 外部将自己关联的请求
 */
public interface RequestSource {

  /**
   * 获取维持的 请求
   * @return 请求集合
   */
  Set getRequests();
}
