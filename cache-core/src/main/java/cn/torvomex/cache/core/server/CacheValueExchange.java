/*
 * Exchange that carries one key and its value, wrapped with the serialize class in a request. The
 * result is recorded in a Long response created with the exchange.
 */
package cn.torvomex.cache.core.server;

import cn.torvomex.cache.core.model.CachePolicy;
import cn.torvomex.cache.core.model.CacheRequest;
import cn.torvomex.cache.core.model.CacheResponse;

import java.util.Map;

/**
 * describe: 实现cache交换的数据
 *
 */
public class CacheValueExchange<K,V> extends AbstractCacheExchange<K,V> {
    private CacheResponse<Long> response = new CacheResponse<>();

    public CacheValueExchange(K key, V value, Class<?> serializeClass, CachePolicy policy){
        // Passes a null extend map, which the base constructor replaces with an empty HashMap.
        this(key,value,null,serializeClass,policy);
    }

    public CacheValueExchange(K key, V value, Map<String, Object> extend, Class<?> serializeClass, CachePolicy policy) {
        super(new CacheRequest<>(key, value, serializeClass), extend, policy);
    }

    @Override
    public CacheResponse<Long> getResponse() {
        return this.response;
    }
}
