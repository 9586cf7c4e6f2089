/*
 * Carries one cache read through a chain. It holds the request, with no value, a response that
 * layers fill in, the loader used when every layer misses, and the list of layers that missed or
 * failed.
 */
package cn.torvomex.cache.core.server;

import cn.torvomex.cache.core.model.CachePolicy;
import cn.torvomex.cache.core.model.CacheRequest;
import cn.torvomex.cache.core.model.CacheResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * describe: 表示读取缓存的交换数据
 *
 */
public class CacheGetExchange<K, V> extends AbstractCacheExchange<K, V> {

    /**
     * Each exchange has its own response, so separate reads never share results.
     */
    private final CacheResponse<V> response = new CacheResponse<>();

    /**
     * 未命中或出错的层，读取成功后回填
     */
    private final List<String> errorLayers = new ArrayList<>(2);

    /**
     * 数据源加载器
     */
    private final CacheObjectLoader<K, V> loader;

    public CacheGetExchange(K key, Map<String, Object> extend, Class<?> serializeClass, CachePolicy policy, CacheObjectLoader<K, V> loader) {
        // The request is built without a value, because a read writes nothing.
        super(new CacheRequest<>(key, serializeClass), extend, policy);
        this.loader = loader;
    }

    public CacheObjectLoader<K, V> getLoader() {
        return loader;
    }

    /**
     * Returns the live list, so layers add to it directly.
     */
    public List<String> getErrorLayers() {
        return errorLayers;
    }

    @Override
    public CacheResponse<V> getResponse() {
        return response;
    }
}
