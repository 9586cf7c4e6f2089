package cn.torvomex.cache.core.event;

import cn.torvomex.cache.core.model.CacheEvent;

/**
 * 缓存事件发布者
 */
public interface CacheEventPublisher {

    /**
     * 发布
     *
     * @param event 缓存事件
     */
    void publish(CacheEvent event);

    /**
     * 订阅
     *
     * @param subscriber 订阅者
     */
    void subscribe(AbstractCacheEventSubscriber<CacheEvent> subscriber);

    /**
     * 停止发送数据
     */
    void stop();
}
