/*
 * Exchange for deleting a collection of keys. The keys and serialize class are wrapped in a
 * collection request, and the result goes into a Long response created with the exchange.
 */
package cn.torvomex.cache.core.server;

import cn.torvomex.cache.core.model.CacheCollectionRequest;
import cn.torvomex.cache.core.model.CachePolicy;
import cn.torvomex.cache.core.model.CacheResponse;

import java.util.Collection;

/**
 * describe: 表示删除缓存的交换数据
 *
 */
public class CacheDelExchange<K, V> extends AbstractCacheExchange<Collection<K>, V> {

    private CacheResponse<Long> response = new CacheResponse<>();

    public CacheDelExchange(Collection<K> key, Class<?> serializeClass, CachePolicy policy) {
        super(new CacheCollectionRequest(key, serializeClass), policy);
    }

    @Override
    public CacheResponse<Long> getResponse() {
        return response;
    }
}
