package cn.torvomex.cache.core.sync;

import cn.torvomex.cache.core.event.AbstractCacheEventSubscriber;
import cn.torvomex.cache.core.model.CacheSynchronizeEvent;

/**
 * describe: 同步消息接口，当其中一个服务器节点的缓存发生变更后，通过此接口通知其他缓存该消息，确保各个节点缓存数据一致性
 *
 */
public interface CacheSynchronizePublisher {
    /**
     * 发布消息
     */
    void publish(CacheSynchronizeEvent event);

    /**
     * 订阅消息
     */
    void subscribe(AbstractCacheEventSubscriber<CacheSynchronizeEvent> subscriber);
}
