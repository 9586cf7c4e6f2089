/*
 * Tests a simple string cache on the caffeine layer: put, get and delete with their error cases,
 * expiry from the policy or the put, read-through loading with back-fill, cached null loads, a
 * single load under concurrent misses, and one published event per action. Each call to cache
 * registers a distinct policy on the shared factory, because its feature is built from
 * System.nanoTime.
 */
package cn.torvomex.cache.caffeine;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.core.action.CacheLayerFactory;
import cn.torvomex.cache.core.cache.DefaultSimpleCache;
import cn.torvomex.cache.core.event.AbstractCacheEventSubscriber;
import cn.torvomex.cache.core.event.CacheEventPublisherImpl;
import cn.torvomex.cache.core.exception.CacheKeyMismatchException;
import cn.torvomex.cache.core.exception.CacheNotExistException;
import cn.torvomex.cache.core.model.CacheEvent;
import cn.torvomex.cache.core.model.CachePolicy;
import cn.torvomex.cache.core.sync.CacheSynchronizePublisherImpl;
import cn.torvomex.cache.penetration.caffeine.PenetrateCaffeineCache;
import cn.torvomex.cache.penetration.conf.CachePenetrationConfig;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

import static org.junit.jupiter.api.Assertions.*;

class CaffeineSimpleCacheTest {

    final CacheEventPublisherImpl events = new CacheEventPublisherImpl();
    final CachePenetrationConfig penetration = new CachePenetrationConfig();
    final CacheLayerFactory factory = new CacheLayerFactory("default", new PenetrateCaffeineCache(penetration),
            new CaffeineLayerProcessor(events, new CacheSynchronizePublisherImpl()));

    DefaultSimpleCache<String, String> cache(String duration, boolean nullable) {
        CachePolicy policy = new CachePolicy();
        policy.setObject(String.class);
        policy.setKeyClass(String.class);
        policy.setLayer(new String[]{"caffeine"});
        // A unique feature gives each test cache its own policy, so tests do not read each other's
        // keys.
        policy.setFeature("f" + System.nanoTime());
        policy.setTimeUnit(TimeUnit.MILLISECONDS);
        policy.duration(duration);
        policy.setCacheNull(nullable);
        // The null test waits 120 ms after caching a null and then sees the loader run again, so
        // the cached null has expired within that wait.
        policy.setNullExpire(50L);
        factory.addPolicy(policy);
        return new DefaultSimpleCache<>(factory, policy.getLayer(), String.class, String.class, String.class, policy.getFeature());
    }

    @Test
    void putGetDeleteAndErrors() {
        DefaultSimpleCache<String, String> cache = cache(null, false);
        assertTrue(cache.put("k", "v").block());
        assertTrue(cache.put("k2", "v2").block());
        assertEquals("v", cache.get("k").block());
        assertEquals(1L, cache.delete("k").block());
        // delete counts only removed keys: once k is gone, deleting k, k2 and k3 counts only k2.
        assertEquals(1L, cache.delete(Arrays.asList("k", "k2", "k3")).block());
        assertThrows(CacheNotExistException.class, () -> cache.get("k").block());
        // A null key fails when get is called, before any subscription, so no block is needed.
        assertThrows(NullPointerException.class, () -> cache.get(null));
        DefaultSimpleCache<Object, String> any = (DefaultSimpleCache) cache;
        // A key whose class is not the policy's key class is refused at call time with
        // CacheKeyMismatchException.
        assertThrows(CacheKeyMismatchException.class, () -> any.get(1));
        // An empty key list fails only when the Mono is subscribed, hence the block.
        assertThrows(NullPointerException.class, () -> cache.delete(List.of()).block());
        CachePolicy policy = new CachePolicy();
        policy.setObject(String.class);
        policy.setKeyClass(Number.class);
        policy.setLayer(new String[]{"caffeine"});
        factory.addPolicy(policy);
        DefaultSimpleCache<Number, String> numbers = new DefaultSimpleCache<>(factory, policy.getLayer(), Number.class, String.class, String.class, null);
        // The key check accepts subtypes: a Long key passes against the Number key class.
        assertTrue(numbers.put(42L, "v").block(), "a key of a subtype of the key class is taken");
        assertEquals("v", numbers.get(42L).block());
    }

    @Test
    void expiresAfterPolicyOrPutDuration() throws InterruptedException {
        DefaultSimpleCache<String, String> cache = cache("100ms", false);
        cache.put("a", "1").block();
        // The put's own duration of 10 s wins over the policy's 100 ms, so after 250 ms a is gone
        // but b remains.
        cache.put("b", "2", 10L, TimeUnit.SECONDS).block();
        Thread.sleep(250);
        assertThrows(CacheNotExistException.class, () -> cache.get("a").block());
        assertEquals("2", cache.get("b").block());
    }

    @Test
    void readThroughBackFills() {
        DefaultSimpleCache<String, String> cache = cache(null, false);
        AtomicInteger calls = new AtomicInteger();
        assertEquals("loaded", cache.get("r", k -> {
            calls.incrementAndGet();
            return "loaded";
        }).block());
        // the back-fill is not awaited by the get
        sleep(100);
        // The earlier sleep lets the back-fill land, so this plain get hits and the loader count
        // stays at 1.
        assertEquals("loaded", cache.get("r").block());
        assertEquals(1, calls.get());
    }

    @Test
    void nullLoadsAreNotRepeatedUntilExpiry() throws InterruptedException {
        DefaultSimpleCache<String, String> cache = cache(null, true);
        AtomicInteger calls = new AtomicInteger();
        assertNull(cache.get("n", k -> { calls.incrementAndGet(); return null; }).block());
        // With cacheNull on, the loaded null is remembered, so this get answers null without
        // calling its loader, even though that loader would give x.
        assertNull(cache.get("n", k -> { calls.incrementAndGet(); return "x"; }).block());
        assertEquals(1, calls.get());
        Thread.sleep(120);
        // Once the cached null has expired the loader runs again, making the second call.
        assertEquals("x", cache.get("n", k -> { calls.incrementAndGet(); return "x"; }).block());
        penetration.setEnabled(false);
        cache.get("d", k -> { calls.incrementAndGet(); return null; }).block();
        cache.get("d", k -> { calls.incrementAndGet(); return null; }).block();
        // With penetration disabled nothing is remembered for d, so both of its loads run: 2 + 2 =
        // 4 calls.
        assertEquals(4, calls.get());
    }

    @Test
    void concurrentMissesLoadOnce() {
        DefaultSimpleCache<String, String> cache = cache(null, false);
        AtomicInteger calls = new AtomicInteger();
        // Eight gets on eight threads miss together while the slow loader runs. Every get receives
        // the loader's value and the loader runs only once.
        List<String> values = Flux.range(0, 8).parallel(8).runOn(Schedulers.boundedElastic())
                .flatMap(i -> cache.get("c", k -> {
                    calls.incrementAndGet();
                    sleep(300);
                    return "once";
                })).sequential().collectList().block();
        assertEquals(8, values.size());
        assertTrue(values.stream().allMatch("once"::equals));
        assertEquals(1, calls.get());
    }

    @Test
    void eachActionPublishesOneEvent() {
        List<CacheEvent> seen = new CopyOnWriteArrayList<>();
        events.subscribe(new AbstractCacheEventSubscriber<CacheEvent>() {
            @Override
            protected void onCacheEvent(CacheEvent event) {
                seen.add(event);
            }
        });
        DefaultSimpleCache<String, String> cache = cache(null, false);
        // The miss, the put and the hit each publish exactly one event, in that order. The first
        // is an unsuccessful GET, and the events carry the cache's name and the layer name
        // caffeine.
        assertThrows(CacheNotExistException.class, () -> cache.get("e").block());
        cache.put("e", "v").block();
        cache.get("e").block();
        assertEquals(3, seen.size());
        assertEquals(Arrays.asList(ACTION.GET, ACTION.PUT, ACTION.GET), seen.stream().map(CacheEvent::getAction).collect(java.util.stream.Collectors.toList()));
        assertFalse(seen.get(0).isSuccess());
        assertTrue(seen.get(2).isSuccess());
        assertEquals(cache.name(), seen.get(2).getName());
        assertEquals("caffeine", seen.get(2).getLayer());
    }

    /**
     * Wraps Thread.sleep for use inside lambdas, which cannot throw the checked
     * InterruptedException.
     */
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
