/*
 * Callback contract for receiving cache events and a notice that publishing has stopped.
 */
package cn.torvomex.cache.core.event;

import cn.torvomex.cache.core.model.CacheEvent;

public interface CacheEventListener {

    /**
     * 缓存事件
     *
     * @param event 事件对象
     */
    void onCacheEvent(CacheEvent event);

    /**
     * 停止发布事件
     */
    void onEventStop();
}
