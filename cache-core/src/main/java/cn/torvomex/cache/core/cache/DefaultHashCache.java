/*
 * Stores a map of fields to values under each key. It passes each operation to the base cache's
 * get and put with a map-specific ACTION. Single-field operations pass the field key or keys in an
 * extend map under EXTEND_HASH_HK. Field removal builds its own delete chain from the factory and
 * reads the count from the exchange response once the chain has finished.
 */
package cn.torvomex.cache.core.cache;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.core.HashCache;
import cn.torvomex.cache.core.action.CacheActionChain;
import cn.torvomex.cache.core.action.CacheLayerFactory;
import cn.torvomex.cache.core.exception.CacheNotExistException;
import cn.torvomex.cache.core.server.CacheObjectLoader;
import cn.torvomex.cache.core.server.CacheValueExchange;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 字典形式的缓存
 */
public class DefaultHashCache<K, H, V> extends BaseDefaultCache<K, Map<H, V>> implements HashCache<K, H, V> {

    /**
     * The target class is passed both as the target and as the serialize class.
     */
    public DefaultHashCache(CacheLayerFactory factory, String[] layers, Class<?> keyClass, Class<?> target, String feature) {
        super(factory, layers, keyClass, target, target, CacheConstant.CACHE_MAP, feature);
    }

    @Override
    public String type() {
        return CacheConstant.CACHE_MAP;
    }

    @Override
    public Mono<Map<H, V>> get(K key, CacheObjectLoader<K, Map<H, V>> loader) {
        return get(key, ACTION.GETMAP, loader);
    }

    @Override
    public Mono<Boolean> put(K key, Map<H, V> value, Long duration, TimeUnit timeUnit) {
        return put(key, value, ACTION.PUTMAP, duration, timeUnit);
    }

    @Override
    public Mono<Boolean> exist(K key, H hKey) {
        // 字段值为KEY_EXIST或KEY_MISS，整个key不存在时为false
        Mono<?> result = get(key, ACTION.HASMAPKEY, Collections.singletonMap(CacheConstant.EXTEND_HASH_HK, hKey), null);
        // If the chain yields no value, the result stays empty rather than becoming false.
        return result.map(CacheConstant.KEY_EXIST::equals)
                .onErrorReturn(CacheNotExistException.class, false);
    }

    @Override
    public Mono<Long> remove(K key, Collection<H> hKeys) {
        checkKey(key);
        // Uses the layers of this cache's policy, so the delete reaches the same layers as the
        // reads.
        CacheActionChain chain = factory.buildDefaultChain(ACTION.DELMAPKEY, this.policy.getLayer());
        // The field collection travels as the exchange's value.
        CacheValueExchange<K, Collection<H>> exchange = new CacheValueExchange<>(key, hKeys, serializeClass, policy);
        // defer reads the response only after every layer has run; one() then gives the count, the
        // recorded error, or empty.
        return chain.cache(exchange).then(Mono.defer(() -> exchange.getResponse().one()));
    }

    @Override
    public Mono<Long> remove(K key, H hKey) {
        return remove(key, Collections.singletonList(hKey));
    }

    @Override
    public Flux<V> get(K key, Collection<H> hKeys) {
        // 字段的读取结果是值的列表
        Mono<?> values = get(key, ACTION.GETMAPKEY, Collections.singletonMap(CacheConstant.EXTEND_HASH_HK, hKeys), null);
        // Unchecked cast, because the field read returns a list of values; flatMapIterable emits
        // them one by one in list order.
        return ((Mono<List<V>>) values).flatMapIterable(list -> list);
    }

    @Override
    public Mono<V> get(K key, H hkey) {
        // next() takes the first value, or completes empty when the list is empty.
        return get(key, Collections.singletonList(hkey)).next();
    }

    @Override
    public Mono<Boolean> add(K key, H hkey, V data) {
        // Adds one field with no duration or time unit.
        return put(key, Collections.singletonMap(hkey, data), ACTION.ADDMAPKEY, null, null);
    }
}
