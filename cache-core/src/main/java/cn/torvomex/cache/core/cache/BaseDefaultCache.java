package cn.torvomex.cache.core.cache;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.core.Cache;
import cn.torvomex.cache.core.action.CacheActionChain;
import cn.torvomex.cache.core.action.CacheActionGetChain;
import cn.torvomex.cache.core.action.CacheLayerFactory;
import cn.torvomex.cache.core.exception.CacheKeyMismatchException;
import cn.torvomex.cache.core.exception.UnsupportedCacheObjectException;
import cn.torvomex.cache.core.model.CachePolicy;
import cn.torvomex.cache.core.model.CacheResponse;
import cn.torvomex.cache.core.server.CacheDelExchange;
import cn.torvomex.cache.core.server.CacheGetExchange;
import cn.torvomex.cache.core.server.CacheObjectLoader;
import cn.torvomex.cache.core.server.CacheValueExchange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

/**
 * base default cache support
 */
public abstract class BaseDefaultCache<K, V> implements Cache<K, V> {

    private static final Logger log = LoggerFactory.getLogger(BaseDefaultCache.class);

    /**
     * 获取操作与保存操作的映射
     */
    private static final Map<ACTION, ACTION> GET_2_PUT = new HashMap<>(4);

    static {
        // Each read action maps to the write action for the same value shape, used to back-fill
        // layers that failed during a read. An action not listed maps to null.
        GET_2_PUT.put(ACTION.GET, ACTION.PUT);
        GET_2_PUT.put(ACTION.GETMAP, ACTION.PUTMAP);
        GET_2_PUT.put(ACTION.GETLIST, ACTION.PUTLIST);
        GET_2_PUT.put(ACTION.GETSET, ACTION.PUTSET);
    }

    /**
     * the cache layer factory
     */
    final CacheLayerFactory factory;

    /**
     * the layer information about the cache
     */
    protected final CachePolicy policy;

    /**
     * 序列化的对象类型
     */
    final Class<?> serializeClass;

    /**
     * 键对象的类型
     */
    private final Class<?> keyClass;

    /**
     * Throws on a null factory or when no policy matches the target type, so every constructed
     * cache has a policy.
     */
    BaseDefaultCache(CacheLayerFactory factory, String[] layers, Class<?> keyClass, Class<?> target, Class<?> serializeClass, String container, String containerItem) {
        if (null == factory) {
            throw new NullPointerException();
        }
        this.factory = factory;
        this.keyClass = keyClass;
        this.serializeClass = serializeClass;
        // 查找缓存策略
        this.policy = this.factory.findPolicy(layers, target, container, containerItem);
        if (null == this.policy) {
            log.error("不支持的存储对象：{}", target.getName());
            throw new UnsupportedCacheObjectException(target.getTypeName());
        }
    }

    /**
     * 当前缓存的API类型
     *
     * @return 类型
     */
    public abstract String type();

    @Override
    public String name() {
        return this.policy.name();
    }

    @Override
    public Mono<V> get(K key, CacheObjectLoader<K, V> loader) {
        return get(key, ACTION.GET, loader);
    }

    /**
     * Get with a cache
     *
     * @param key       缓存的键
     * @param getAction 查询动作
     * @return mono value with the async object
     */
    Mono<V> get(K key, ACTION getAction, Map<String, Object> extend, CacheObjectLoader<K, V> loader) {
        // Key checks throw synchronously, before any Mono is returned, on a null or mismatched
        // key.
        checkKey(key);

        // 拿Get处理链
        CacheActionGetChain chain = factory.buildGetChain(getAction, this.policy.getLayer());
        // 构造交换对象
        CacheGetExchange<K, V> exchange = new CacheGetExchange<>(key, extend, serializeClass, policy, loader);

        return get(key, getAction, chain, exchange);
    }

    Mono<V> get(K key, ACTION getAction, CacheActionGetChain chain, CacheGetExchange<K, V> exchange) {

        CacheResponse<V> response = exchange.getResponse();
        // The value class comes from the policy and is set before the chain runs.
        response.setValueClass(policy.typeClass());

        // 执行动作
        return chain.cache(exchange)
                .doAfterSuccessOrError((v, t) -> {
                    // Only on a successful read of a value with layer errors, the value is written
                    // back into just the failed layers; a null from the loader is not written. For
                    // example, an error in layer "redis" only leads to a put with layers ["redis"].
                    // The write is started with subscribe and not awaited, so its result and errors
                    // do not affect this get.
                    if (t == null && null != response.getValue() && !exchange.getErrorLayers().isEmpty()) {
                        // 通过getExchange读取到的对象，对前面出错的层进行缓存持久化
                        put(key, response.getValue(), GET_2_PUT.get(getAction), exchange.getErrorLayers().toArray(new String[0]),
                                exchange.getRequest().getDuration(), exchange.getRequest().getTimeUnit()).subscribe();
                    }
                })
                .then(then(response));
    }

    protected Mono<V> then(CacheResponse<V> response) {
        // Defer reads the response only after the chain has finished; reading it at assembly time
        // would see it still unfilled.
        return Mono.defer(response::one);
    }

    /**
     * No extend data is passed on this path.
     */
    Mono<V> get(K key, ACTION getAction, CacheObjectLoader<K, V> loader) {
        return get(key, getAction, null, loader);
    }

    /**
     * Put the value with the default expire
     *
     * @param key      缓存key
     * @param value    缓存值
     * @param timeUnit 超时时间
     * @return mono value with the async object
     */
    @Override
    public Mono<Boolean> put(K key, V value, Long duration, TimeUnit timeUnit) {
        // Writes through every layer of the policy with no extend data.
        return put(key, value, null, ACTION.PUT, this.policy.getLayer(), duration, timeUnit);
    }

    /**
     * Put the value with the default expire
     *
     * @param key       缓存key
     * @param value     缓存值
     * @param putAction 写入动作
     * @param timeUnit  超时时间单位
     * @return mono value with the async object
     */
    Mono<Boolean> put(K key, V value, ACTION putAction, Long duration, TimeUnit timeUnit) {
        return put(key, value, putAction, this.policy.getLayer(), duration, timeUnit);
    }

    /**
     * Put the value with the default expire
     *
     * @param key       缓存key
     * @param value     缓存值
     * @param putAction 写入动作
     * @param layers    写入的层集合
     * @param timeUnit  超时时间单位
     * @return mono value with the async object
     */
    Mono<Boolean> put(K key, V value, ACTION putAction, String[] layers, Long duration, TimeUnit timeUnit) {
        return put(key, value, null, putAction, layers, duration, timeUnit);
    }

    /**
     * Put the value with the default expire
     *
     * @param key       缓存key
     * @param value     缓存值
     * @param putAction 写入动作
     * @param layers    写入的层集合
     * @param timeUnit  超时时间单位
     * @return mono value with the async object
     */
    Mono<Boolean> put(K key, V value, Map<String, Object> extend, ACTION putAction, String[] layers, Long duration, TimeUnit timeUnit) {
        checkKey(key);
        // 拿PUT链条
        CacheActionChain chain = factory.buildDefaultChain(putAction, layers);
        // 构造交换对象
        CacheValueExchange<K, V> exchange = new CacheValueExchange<>(key, value, extend, serializeClass, policy);
        // Duration and unit are stored as given, including null, for the layers to apply.
        exchange.getRequest().setDuration(duration);
        exchange.getRequest().setTimeUnit(timeUnit);

        // Layers record their outcome here. The put yields true only when that outcome equals
        // CacheConstant.SUCCEED, read after the chain completes.
        CacheResponse<Long> response = exchange.getResponse();

        // 执行动作
        return chain.cache(exchange)
                .then(Mono.defer(() -> Mono.just(CacheConstant.SUCCEED.equals(response.getValue()))));
    }

    /**
     * Delete an object for the key
     *
     * @param key 缓存key
     * @return the delete count
     */
    @Override
    public Mono<Long> delete(K key) {
        // The key is checked here because the collection path does not run checkKey on its
        // elements.
        checkKey(key);
        List<K> keys = new ArrayList<>(1);
        keys.add(key);
        return delete(keys);
    }

    /**
     * Delete some objects for the key collection
     *
     * @param keys keys
     * @return the delete count
     */
    @Override
    public Mono<Long> delete(Collection<K> keys) {
        // A null or empty collection fails inside the Mono with NullPointerException instead of
        // throwing.
        if (null != keys && !keys.isEmpty()) {

            //拿到删除策略
            CacheActionChain chain = factory.buildDefaultChain(ACTION.DELETE, this.policy.getLayer());
            //构建删除交换对象
            CacheDelExchange<K, V> exchange = new CacheDelExchange<>(keys, serializeClass, policy);
            //做出响应对象
            CacheResponse<Long> response = exchange.getResponse();

            // The delete count is read lazily, after every layer has run.
            return chain.cache(exchange).then(Mono.defer(response::one));
        } else {
            log.warn("删除缓存，同时删除多个key，不允许key为空");
            return Mono.error(new NullPointerException());
        }
    }

    /**
     * 检查键对象
     *
     * @param key 键对象
     */
    void checkKey(K key) {
        if (null == key) {
            throw new NullPointerException();
        }
        // Passes when the key's runtime class equals keyClass or is a subtype of it. An Integer
        // key with keyClass String throws.
        if (!keyClass.isAssignableFrom(key.getClass())) {
            throw new CacheKeyMismatchException(key.getClass().getName());
        }
    }
}
