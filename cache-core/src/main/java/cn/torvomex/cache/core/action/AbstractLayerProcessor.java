package cn.torvomex.cache.core.action;

import cn.torvomex.cache.core.event.CacheEventPublisher;
import cn.torvomex.cache.core.sync.CacheSynchronizePublisher;

/**
 * the group of cache layer operations
 */
public abstract class AbstractLayerProcessor implements LayerProcessor {


    /**
     * 消息发布者
     */
    private final CacheEventPublisher eventPublisher;

    /**
     * 同步消息发布
     */
    private final CacheSynchronizePublisher synchronizePublisher;

    /**
     * 初始化缓存层处理器
     *
     * @param eventPublisher 事件发布
     * @param synchronizePublisher 同步的发布
     */
    public AbstractLayerProcessor(CacheEventPublisher eventPublisher, CacheSynchronizePublisher synchronizePublisher) {
        // No null check is made; the accessors below return exactly what was passed here, for the
        // life of the processor.
        this.eventPublisher = eventPublisher;
        this.synchronizePublisher = synchronizePublisher;
    }


    /**
     * 拿到消息发布器
     *
     * @return 发布方法
     */
    @Override
    public CacheEventPublisher eventPublisher() {
        return eventPublisher;
    }

    /**
     * 同步的发布
     *
     * @return 同步发布的方法
     */
    @Override
    public CacheSynchronizePublisher synchronizePublisher() {
        return synchronizePublisher;
    }

}
