/*
 * Records keys that have no backing data in a Caffeine async cache, where each entry expires after
 * the duration stored in its own value, and hands out one shared lock object per key. put builds
 * the value, wraps it in a completed future and stores it under the key's simple class name plus
 * toString. exist looks up that same string. getLocker and releaseLocker share the lockers map,
 * and the first caller for a key is marked owner. When the owner releases, the map entry is
 * removed, so the next caller for that key gets a new lock.
 */
package cn.torvomex.cache.penetration.caffeine;

import cn.torvomex.cache.penetration.PenetrateCache;
import cn.torvomex.cache.penetration.conf.CachePenetrationConfig;
import cn.torvomex.cache.penetration.model.PenetrateLock;
import cn.torvomex.cache.penetration.model.PenetrateLockWrapper;
import cn.torvomex.cache.penetration.model.PenetrateValue;

import com.github.benmanes.caffeine.cache.AsyncCache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caffeine缓存穿透
 */
public class PenetrateCaffeineCache implements PenetrateCache {

    private static final Logger log= LoggerFactory.getLogger(PenetrateCaffeineCache.class);

    private final CachePenetrationConfig config;
    /**
     * Values are stored as already completed futures; keys are the key's class simple name
     * followed by key.toString().
     */
    private final AsyncCache<String , PenetrateValue> cache;
    /**
     * Lock keys are key.toString() with no class prefix, so Long 42 and String "42" share one lock
     * even though their cache entries ("Long42", "String42") are separate.
     */
    private final ConcurrentHashMap<String , PenetrateLock<?>> lockers=new ConcurrentHashMap<>(16);

    public PenetrateCaffeineCache(@Nonnull final CachePenetrationConfig config) {
        this.config = config;
        this.cache = this.buildCache();
    }

    @Override
    public Long timeout() {
        return this.config.getPenetrateTimeout();
    }

    @Override
    public long duration() {
        return this.config.getDuration();
    }

    @Override
    public boolean enabled() {
        return this.config.isEnabled();
    }

    @Override
    public <K> void put(K key, Class<?> clazz) {
        // The configured duration is read as milliseconds, so the default 60000 keeps an entry for
        // one minute.
        this.put(key, clazz, this.duration(), TimeUnit.MILLISECONDS);
    }

    @Override
    public <K> void put(K key, Class<?> clazz, Long duration, TimeUnit timeUnit) {
        PenetrateValue value = new PenetrateValue();
        value.setClazz(clazz);
        value.setDuration(duration);
        value.setTimeUnit(timeUnit);
        // AsyncCache stores futures, so the value is wrapped in an already completed one for exist
        // to find.
        CompletableFuture<PenetrateValue> future = CompletableFuture.completedFuture(value);
        // The key's own simple class name is the prefix, as in exist, e.g. a Long 42 gives "Long42".
        String k = key.getClass().getSimpleName() + key.toString();
        this.cache.put(k, future);
    }

    @Override
    public <K> boolean exist(K key) {
        String k = key.getClass().getSimpleName()+key.toString();
        CompletableFuture<PenetrateValue> future = this.cache.getIfPresent(k);
        // Only presence matters; the stored value is never awaited or inspected.
        return null != future;
    }

    private AsyncCache<String, PenetrateValue> buildCache() {
        return Caffeine.newBuilder().expireAfter(new Expiry<String, PenetrateValue>() {
            @Override
            public long expireAfterCreate(@NonNull String key, @NonNull PenetrateValue value, long currentTime) {
                // Each entry has its own lifetime, e.g. duration 60000 with MILLISECONDS gives
                // 60,000,000,000 ns.
                return value.getTimeUnit().toNanos(value.getDuration());
            }
            @Override
            public long expireAfterUpdate(@NonNull String key, @NonNull PenetrateValue value, long currentTime, @NonNegative long currentDuration) {
                // Keeping the remaining time means putting an existing key again does not renew
                // its lifetime.
                return currentDuration;
            }
            @Override
            public long expireAfterRead(@NonNull String key, @NonNull PenetrateValue penetrateValue, long currentTime, @NonNegative long currentDuration) {
                // Reads through exist do not prolong an entry.
                return currentDuration;
            }
        }).buildAsync();
    }

    @Override
    public <K, V> void getLocker(K key, @Nonnull PenetrateLockWrapper<V> wrapper) {
        // Reset first so a reused wrapper does not keep owner=true from an earlier call.
        wrapper.setOwner(false);
        PenetrateLock<V> locker = (PenetrateLock<V>) this.lockers.computeIfAbsent(key.toString(), k -> {
            PenetrateLock<V> l = new PenetrateLock<>(k);
            // The mapping function runs only when no lock exists, so only the caller that creates
            // the lock becomes owner.
            wrapper.setOwner(true);
            return l;
        });
        wrapper.setLocker(locker);
    }

    @Override
    public <V> void releaseLocker(PenetrateLockWrapper<V> locker) {
        if (null == locker) return;
        // A non-owner whose lock is not current returns without touching the lock.
        if (!locker.isOwner() && !locker.isCurrent()) {
            return;
        }
        locker.release();
        // Only the owner removes the map entry.
        if (locker.isOwner() && null!=locker.key()) {
            this.lockers.remove(locker.key());
        }
    }
}
