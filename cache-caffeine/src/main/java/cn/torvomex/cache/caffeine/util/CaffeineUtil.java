/*
 * Turns action classes into instances for one area by reflection and builds this layer's
 * asynchronous caches. actionConstructor looks up a constructor once and action invokes it for
 * each area; both report their failures as CacheConfigException naming the class. Each cache entry
 * expires by the duration carried in its own wrapper.
 */
package cn.torvomex.cache.caffeine.util;

import cn.torvomex.cache.caffeine.CaffeineLayerProcessor;
import cn.torvomex.cache.caffeine.model.CaffeineWrapper;
import cn.torvomex.cache.core.CacheAction;
import cn.torvomex.cache.core.exception.CacheConfigException;

import com.github.benmanes.caffeine.cache.AsyncCache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;

import java.lang.reflect.Constructor;

/**
 * Caffeine helpers: action constructors and the caches of the layer.
 */
public class CaffeineUtil {

    private CaffeineUtil() {
    }

    /**
     * The (CaffeineLayerProcessor, String area) constructor of an action class.
     */
    public static Constructor<?> actionConstructor(Class<?> clazz) {
        try {
            // getConstructor finds only a public constructor whose parameters are exactly
            // CaffeineLayerProcessor and String.
            return clazz.getConstructor(CaffeineLayerProcessor.class, String.class);
        } catch (NoSuchMethodException e) {
            throw new CacheConfigException(clazz.getName());
        }
    }

    /**
     * Builds an action of the processor for the area.
     */
    public static CacheAction<?, ?> action(CaffeineLayerProcessor processor, Constructor<?> constructor, String area) {
        // A null constructor is refused before any reflection, so it surfaces as a configuration
        // error rather than a NullPointerException.
        if (null == constructor) {
            throw new CacheConfigException("unsupported caffeine action");
        }
        try {
            return (CacheAction<?, ?>) constructor.newInstance(processor, area);
        } catch (ReflectiveOperationException e) {
            // Every reflective failure becomes a configuration error named after the class,
            // including an exception thrown inside the constructor, which arrives wrapped in
            // InvocationTargetException.
            throw new CacheConfigException(constructor.getDeclaringClass().getName());
        }
    }

    /**
     * A cache whose entries live for their wrapper's duration, for ever when it has none.
     */
    public static <K> AsyncCache<K, CaffeineWrapper> buildCache() {
        return Caffeine.newBuilder().expireAfter(new Expiry<K, CaffeineWrapper>() {
            @Override
            public long expireAfterCreate(K key, CaffeineWrapper value, long currentTime) {
                if (null == value.getDuration() || null == value.getTimeUnit()) {
                    // Long.MAX_VALUE nanoseconds means the entry never expires by time when either
                    // part of its duration is missing.
                    return Long.MAX_VALUE;
                }
                // For example, 100 in MILLISECONDS gives 100,000,000 ns; toNanos saturates at
                // Long.MAX_VALUE instead of overflowing.
                return value.getTimeUnit().toNanos(value.getDuration());
            }

            @Override
            public long expireAfterUpdate(K key, CaffeineWrapper value, long currentTime, long currentDuration) {
                // An update recomputes the expiry from the new wrapper, so a put over an existing
                // key restarts it. A later put with no duration therefore makes the entry
                // permanent.
                return expireAfterCreate(key, value, currentTime);
            }

            @Override
            public long expireAfterRead(K key, CaffeineWrapper value, long currentTime, long currentDuration) {
                // Reads keep the remaining time, so accessing an entry never extends it.
                return currentDuration;
            }
        }).buildAsync();
    }
}
