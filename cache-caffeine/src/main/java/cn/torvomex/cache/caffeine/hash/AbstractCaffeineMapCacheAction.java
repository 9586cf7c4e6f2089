/*
 * Base type for hash actions whose cached value maps hash keys to values; it fixes that value type
 * and passes action, processor and area on, and its package-private constructor limits subclasses
 * to this package.
 */
package cn.torvomex.cache.caffeine.hash;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.caffeine.BaseCaffeineCacheAction;
import cn.torvomex.cache.caffeine.CaffeineLayerProcessor;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCaffeineMapCacheAction<K, H, V> extends BaseCaffeineCacheAction<K, Map<H, V>> {

    private static final Logger log = LoggerFactory.getLogger(AbstractCaffeineMapCacheAction.class);

    AbstractCaffeineMapCacheAction(ACTION action, CaffeineLayerProcessor processor, String area) {
        super(action, processor, area);
    }

}
