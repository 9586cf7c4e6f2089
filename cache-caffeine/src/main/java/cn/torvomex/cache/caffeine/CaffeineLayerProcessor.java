/*
 * Caffeine-backed cache layer: it maps each ACTION to a Caffeine action class, builds actions
 * bound to this processor and an area, and gives those actions their async caches, one per area
 * and key class, created on first use. Construction subscribes an inner subscriber to the
 * synchronize publisher, so each synchronize event it receives is written into or removed from the
 * same caches the actions read. Placeholders are kept one per area alongside the caches.
 */
package cn.torvomex.cache.caffeine;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.caffeine.atomic.CaffeinePlaceHolder;
import cn.torvomex.cache.caffeine.hash.CaffeineCacheMapAddAction;
import cn.torvomex.cache.caffeine.hash.CaffeineCacheMapDelKeyAction;
import cn.torvomex.cache.caffeine.hash.CaffeineCacheMapExistKeyAction;
import cn.torvomex.cache.caffeine.hash.CaffeineCacheMapGetAction;
import cn.torvomex.cache.caffeine.hash.CaffeineCacheMapGetKeyAction;
import cn.torvomex.cache.caffeine.hash.CaffeineCacheMapPutAction;
import cn.torvomex.cache.caffeine.list.CaffeineCacheListGetAction;
import cn.torvomex.cache.caffeine.list.CaffeineCacheListPopAction;
import cn.torvomex.cache.caffeine.list.CaffeineCacheListPushAction;
import cn.torvomex.cache.caffeine.list.CaffeineCacheListPutAction;
import cn.torvomex.cache.caffeine.model.CaffeineWrapper;
import cn.torvomex.cache.caffeine.set.CaffeineCacheSetGetAction;
import cn.torvomex.cache.caffeine.set.CaffeineCacheSetPutAction;
import cn.torvomex.cache.caffeine.simple.CaffeineCacheGetAction;
import cn.torvomex.cache.caffeine.simple.CaffeineCachePutAction;
import cn.torvomex.cache.caffeine.util.CaffeineUtil;
import cn.torvomex.cache.core.CacheAction;
import cn.torvomex.cache.core.PlaceHolder;
import cn.torvomex.cache.core.action.AbstractLayerProcessor;
import cn.torvomex.cache.core.event.AbstractCacheEventSubscriber;
import cn.torvomex.cache.core.event.CacheEventPublisher;
import cn.torvomex.cache.core.model.CachePolicy;
import cn.torvomex.cache.core.model.CacheSynchronizeEvent;
import cn.torvomex.cache.core.sync.CacheSynchronizePublisher;

import com.github.benmanes.caffeine.cache.AsyncCache;

import java.lang.reflect.Constructor;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CaffeineLayerProcessor extends AbstractLayerProcessor {

    private static final Logger log = LoggerFactory.getLogger(CaffeineLayerProcessor.class);

    /**
     * Keyed by area and the simple name of the policy's key class and filled lazily in getCache;
     * this class never removes an entry, so each cache lives as long as the processor.
     */
    private final ConcurrentHashMap<String, AsyncCache<?, CaffeineWrapper>> caches = new ConcurrentHashMap<>();

    /**
     * Keyed by area alone and filled lazily by placeHolder.
     */
    private final ConcurrentHashMap<String, PlaceHolder> holders = new ConcurrentHashMap<>();

    /**
     * Filled once in the static block and only read afterwards; being static, it is shared by
     * every processor instance.
     */
    private static final ConcurrentHashMap<ACTION, Constructor<?>> CONSTRUCTORS = new ConcurrentHashMap<>(9);

    static {
        // Each constructor is resolved once here and later handed, with this processor and an
        // area, to CaffeineUtil.action; an ACTION with no entry gives a null lookup in action().
        CONSTRUCTORS.put(ACTION.GET, CaffeineUtil.actionConstructor(CaffeineCacheGetAction.class));
        CONSTRUCTORS.put(ACTION.PUT, CaffeineUtil.actionConstructor(CaffeineCachePutAction.class));
        CONSTRUCTORS.put(ACTION.DELETE, CaffeineUtil.actionConstructor(CaffeineCacheDeleteAction.class));
        CONSTRUCTORS.put(ACTION.PUTLIST, CaffeineUtil.actionConstructor(CaffeineCacheListPutAction.class));
        CONSTRUCTORS.put(ACTION.GETLIST, CaffeineUtil.actionConstructor(CaffeineCacheListGetAction.class));
        CONSTRUCTORS.put(ACTION.PUTSET, CaffeineUtil.actionConstructor(CaffeineCacheSetPutAction.class));
        CONSTRUCTORS.put(ACTION.POP, CaffeineUtil.actionConstructor(CaffeineCacheListPopAction.class));
        CONSTRUCTORS.put(ACTION.PUSH, CaffeineUtil.actionConstructor(CaffeineCacheListPushAction.class));
        CONSTRUCTORS.put(ACTION.GETSET, CaffeineUtil.actionConstructor(CaffeineCacheSetGetAction.class));
        CONSTRUCTORS.put(ACTION.PUTMAP, CaffeineUtil.actionConstructor(CaffeineCacheMapPutAction.class));
        CONSTRUCTORS.put(ACTION.GETMAP, CaffeineUtil.actionConstructor(CaffeineCacheMapGetAction.class));
        CONSTRUCTORS.put(ACTION.ADDMAPKEY, CaffeineUtil.actionConstructor(CaffeineCacheMapAddAction.class));
        CONSTRUCTORS.put(ACTION.GETMAPKEY, CaffeineUtil.actionConstructor(CaffeineCacheMapGetKeyAction.class));
        CONSTRUCTORS.put(ACTION.HASMAPKEY, CaffeineUtil.actionConstructor(CaffeineCacheMapExistKeyAction.class));
        CONSTRUCTORS.put(ACTION.DELMAPKEY, CaffeineUtil.actionConstructor(CaffeineCacheMapDelKeyAction.class));
    }

    public CaffeineLayerProcessor(CacheEventPublisher eventPublisher, CacheSynchronizePublisher synchronizePublisher) {
        super(eventPublisher, synchronizePublisher);
        // The subscriber is an inner class that calls back into this processor, so synchronize
        // events update this instance's own caches.
        synchronizePublisher().subscribe(new SynchronizedSubscriber());
    }

    private class SynchronizedSubscriber extends AbstractCacheEventSubscriber<CacheSynchronizeEvent> {

        @Override
        protected void onCacheEvent(CacheSynchronizeEvent event) {
            doSynchronizeCache(event);
        }

    }


    // Applies a synchronize event to the local cache: delete invalidates the key, anything else stores the value
    void doSynchronizeCache(CacheSynchronizeEvent event) {
        // The cache is looked up the same way actions do it, so an event reaches the cache for its
        // area and key class, creating that cache if no action has used it yet.
        AsyncCache<Object, CaffeineWrapper> cache = getCache(event.getPolicy(), event.getArea());
        if (event.getAction() == ACTION.DELETE) {
            cache.synchronous().invalidate(event.getKey());
        } else {
            CaffeineWrapper wrapper = new CaffeineWrapper(event.getValue());
            // The duration is taken from the policy entry for this layer's name, while the time
            // unit is shared by the whole policy.
            wrapper.setDuration(event.getPolicy().findDuration(name()));
            wrapper.setTimeUnit(event.getPolicy().getTimeUnit());
            // A completed future holds the value at once, and put replaces any entry already
            // cached for the key.
            CompletableFuture<CaffeineWrapper> future = CompletableFuture.completedFuture(wrapper);
            cache.put(event.getKey(), future);
        }
    }

    /**
     * Looks up the constructor for the requested action and lets CaffeineUtil.action build an
     * action bound to this processor and the area.
     */
    public CacheAction<?, ?> action(ACTION action, String area) {
        Constructor<?> constructor = CONSTRUCTORS.get(action);
        return CaffeineUtil.action(this, constructor, area);
    }

    public <K> AsyncCache<K, CaffeineWrapper> getCache(CachePolicy policy, String area) {
        // Example: area "user" with key class java.lang.Long gives "user-Long"; key classes with
        // equal simple names in different packages map to the same cache.
        String key = area + "-" + policy.getKeyClass().getSimpleName();
        // The cast is unchecked, so the caller's K is not compared with the keys already stored in
        // that cache.
        return (AsyncCache<K, CaffeineWrapper>) caches.computeIfAbsent(key, k -> CaffeineUtil.buildCache());
    }


    /**
     * Created lazily with this processor as owner and never replaced once present.
     */
    public PlaceHolder placeHolder(String area) {
        // One holder per area, so holders of an area share their counts.
        return holders.computeIfAbsent(area, a -> new CaffeinePlaceHolder(this, a));
    }
}
