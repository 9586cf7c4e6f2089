/*
 * Base for cache monitors that take events one at a time through the inherited subscriber and keep
 * the global config for subclasses, which the package-private constructor confines to this
 * package.
 */
package cn.torvomex.cache.core.monitor;

import cn.torvomex.cache.core.conf.CacheGlobalConfig;
import cn.torvomex.cache.core.event.AbstractCacheEventSubscriber;
import cn.torvomex.cache.core.model.CacheEvent;

public abstract class AbstractCacheMonitor extends AbstractCacheEventSubscriber<CacheEvent> {

    private final CacheGlobalConfig globalConfig;

    AbstractCacheMonitor(CacheGlobalConfig globalConfig) {
        this.globalConfig = globalConfig;
    }

    CacheGlobalConfig globalConfig() {
        return globalConfig;
    }
}
