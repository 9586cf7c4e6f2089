/*
 * Holds the request, policy and extension map that every cache exchange shares, and leaves the
 * response to subclasses. Layer errors passed to failure are recorded in that response.
 */
package cn.torvomex.cache.core.server;

import cn.torvomex.cache.core.model.CachePolicy;
import cn.torvomex.cache.core.model.CacheRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * describe: 抽象的cache交换数据
 *
 */
public abstract class AbstractCacheExchange<K, V> implements CacheExchange<K, V> {
    private CacheRequest<K, V> request;
    //扩展数据位置
    private Map<String, Object> extend;
    //策略数据位置
    private CachePolicy policy;

    AbstractCacheExchange(CacheRequest<K, V> request, Map<String, Object> extend, CachePolicy policy) {
        this.request = request;
        this.policy = policy;
        this.extend = extend;
        // A null extension map is replaced with an empty HashMap, so getExtend never returns null
        // to the layers.
        if (this.extend == null) {
            this.extend = new HashMap<>();
        }
    }
    AbstractCacheExchange(CacheRequest<K, V> request, CachePolicy policy) {
        this(request, new HashMap(), policy);
    }

    @Override
    public CacheRequest<K, V> getRequest() {
        return this.request;
    }

    @Override
    public CachePolicy getPolicy() {
        return this.policy;
    }

    @Override
    public Map<String, Object> getExtend() {
        return this.extend;
    }

    @Override
    public Throwable failure(String layer, Throwable e) {
        // Relies on the subclass's getResponse, which must already return a non-null response when
        // failure is called.
        return getResponse().failure(layer,e);
    }
}
