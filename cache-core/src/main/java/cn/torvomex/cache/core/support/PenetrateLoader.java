/*
 * Loads data from the source when every layer misses. The first request for a key takes a lock and
 * calls the loader on a boundedElastic thread. Other requests for the same key wait for that
 * result through the lock's future. A null result registers the key in the penetration cache, so a
 * later prePenetrate returns an empty result for it without loading again.
 */
package cn.torvomex.cache.core.support;

import cn.torvomex.cache.core.model.CachePolicy;
import cn.torvomex.cache.core.server.CacheGetExchange;
import cn.torvomex.cache.penetration.PenetrateCache;
import cn.torvomex.cache.penetration.model.PenetrateLock;
import cn.torvomex.cache.penetration.model.PenetrateLockWrapper;

import java.time.Duration;
import java.util.Optional;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * 防穿透的数据加载：同一个key只有一个请求调用加载器，加载为空的key在一段时间内不再加载；
 * 加载器在boundedElastic上执行，不阻塞缓存层（如redis）的事件循环线程
 */
public class PenetrateLoader {

    private final PenetrateCache penetration;

    public PenetrateLoader(PenetrateCache penetration) {
        this.penetration = penetration;
    }

    public PenetrateCache getPenetration() {
        return penetration;
    }

    /**
     * 已登记为不存在的key直接返回空
     *
     * @param exchange 查询交换对象
     * @return 已登记时为空的结果，否则为null
     */
    public <K, V> Mono<Void> prePenetrate(CacheGetExchange<K, V> exchange) {
        // Returns null, not an empty Mono, when the key is not registered, so callers must check
        // for null before going on.
        if (penetration.exist(exchange.getRequest().getKey())) {
            // success() stores a null value and returns an empty Mono.
            return exchange.getResponse().success(null, penetration.name());
        }
        return null;
    }

    /**
     * 通过加载器读取数据
     *
     * @param exchange 查询交换对象
     * @param locker   锁的包装对象
     * @return result
     */
    public <K, V> Mono<Void> load(CacheGetExchange<K, V> exchange, PenetrateLockWrapper<V> locker) {
        K key = exchange.getRequest().getKey();
        if (!penetration.enabled()) {
            // With penetration off, every request calls the loader itself; defer delays the call
            // until subscription.
            return Mono.defer(() -> exchange.getResponse().success(exchange.getLoader().load(key), penetration.name()))
                    .subscribeOn(Schedulers.boundedElastic());
        }
        // Fills the wrapper with the lock for this key and tells whether this request owns it.
        penetration.getLocker(key, locker);
        PenetrateLock<V> lock = locker.getLocker();
        if (!locker.isOwner()) {
            // 等待持有者的结果
            return Mono.fromFuture(lock.getFuture().thenApply(Optional::ofNullable))
                    .timeout(Duration.ofSeconds(penetration.timeout()))
                    .flatMap(v -> exchange.getResponse().success(v.orElse(null), penetration.name()));
        }
        return Mono.defer(() -> {
            V value = exchange.getLoader().load(key);
            if (null == value) {
                // The empty result is registered before the lock completes.
                register(key, exchange.getPolicy());
            }
            lock.complete(value);
            return exchange.getResponse().success(value, penetration.name());
        }).subscribeOn(Schedulers.boundedElastic()).doFinally(s -> penetration.releaseLocker(locker));
    }

    private <K> void register(K key, CachePolicy policy) {
        // With cacheNull and a nullExpire, the registration uses the policy's expiry, such as 30
        // in the policy's time unit; otherwise the penetration cache's own put without an expiry
        // is used.
        if (policy.isCacheNull() && null != policy.getNullExpire()) {
            penetration.put(key, policy.getObject(), policy.getNullExpire(), policy.getTimeUnit());
        } else {
            penetration.put(key, policy.getObject());
        }
    }
}
