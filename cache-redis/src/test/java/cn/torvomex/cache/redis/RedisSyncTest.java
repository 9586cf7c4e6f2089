/*
 * Checks cross-node synchronization with two RedisStack instances that share one Redis. A write or
 * delete on node A must drop node B's Caffeine copy, so B's next read goes to Redis and sees the
 * new value. The sleeps give the sync messages and the asynchronous back-fills time to finish
 * before each assertion.
 */
package cn.torvomex.cache.redis;

import cn.torvomex.cache.core.cache.DefaultHashCache;
import cn.torvomex.cache.core.cache.DefaultListCache;
import cn.torvomex.cache.core.cache.DefaultSimpleCache;
import cn.torvomex.cache.core.exception.CacheNotExistException;
import cn.torvomex.cache.core.model.CachePolicy;
import cn.torvomex.cache.redis.model.PubSubWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RedisSyncTest {

    static final RedisStack A = new RedisStack();
    static final RedisStack B = new RedisStack();

    final String k = "sync:" + UUID.randomUUID();

    @AfterAll
    static void shutdown() {
        A.pool.shutdown();
        B.pool.shutdown();
    }

    /**
     * The layers go straight to the cache, so simple(node, "caffeine") gives a view of that node's
     * local copy only.
     */
    static DefaultSimpleCache<String, String> simple(RedisStack node, String... layers) {
        CachePolicy policy = RedisStack.policy(String.class, null, layers);
        return new DefaultSimpleCache<>(node.factory("default", policy), layers, String.class, String.class, String.class, null);
    }

    @Test
    void writesAndDeletesDropOtherNodesCopies() throws InterruptedException {
        DefaultSimpleCache<String, String> a = simple(A, "caffeine", "redis");
        DefaultSimpleCache<String, String> b = simple(B, "caffeine", "redis");
        a.put(k, "v1").block();
        // A's message of this put must not arrive after B's back-fill
        Thread.sleep(200);
        assertEquals("v1", b.get(k).block());
        // B's read fills its Caffeine copy asynchronously, so the test waits before checking the
        // local copy.
        Thread.sleep(100);
        // B now holds v1 locally, which the next put on A has to invalidate.
        assertEquals("v1", simple(B, "caffeine").get(k).block());
        a.put(k, "v2").block();
        Thread.sleep(200);
        // B reads v2 instead of its cached v1, so A's put dropped B's local copy.
        assertEquals("v2", b.get(k).block());
        assertEquals("v2", simple(A, "caffeine").get(k).block(), "the writer keeps its own copy");
        a.delete(k).block();
        Thread.sleep(200);
        // After A's delete, B misses both Redis and its own local copy.
        assertThrows(CacheNotExistException.class, () -> b.get(k).block());
        PubSubWrapper wrapper = new PubSubWrapper();
        wrapper.setKeyClass(String.class);
        // The wrapper's toString includes the key class name.
        assertTrue(wrapper.toString().contains("java.lang.String"));
    }

    @Test
    void listPushAndHashAddDropOtherNodesCopies() throws InterruptedException {
        CachePolicy listPolicy = RedisStack.policy(String.class, "list", "caffeine", "redis");
        DefaultListCache<String, String> la = new DefaultListCache<>(A.factory("default", listPolicy), listPolicy.getLayer(), String.class, String.class, null);
        DefaultListCache<String, String> lb = new DefaultListCache<>(B.factory("default", listPolicy), listPolicy.getLayer(), String.class, String.class, null);
        la.put(k, new ArrayList<>(List.of("a"))).block();
        Thread.sleep(200);
        // B's read fills its own local copy of the list, which the following rpush must
        // invalidate.
        assertEquals(List.of("a"), lb.get(k).block());
        la.rpush(k, "b").block();
        Thread.sleep(200);
        // B sees [a, b], so the rpush on A dropped B's stale [a].
        assertEquals(List.of("a", "b"), lb.get(k).block());
        // Clears the key so it can be reused as a hash below.
        la.delete(k).block();

        CachePolicy hashPolicy = RedisStack.policy(String.class, "hash", "caffeine", "redis");
        DefaultHashCache<String, String, String> ha = new DefaultHashCache<>(A.factory("default", hashPolicy), hashPolicy.getLayer(), String.class, String.class, null);
        DefaultHashCache<String, String, String> hb = new DefaultHashCache<>(B.factory("default", hashPolicy), hashPolicy.getLayer(), String.class, String.class, null);
        ha.add(k, "x", "1").block();
        Thread.sleep(100);
        // B's first read fills its local copy of the hash with only field x.
        assertEquals(Map.of("x", "1"), hb.get(k).block());
        ha.add(k, "y", "2").block();
        Thread.sleep(200);
        // B sees both fields, so the add of y on A dropped B's copy from the read before.
        assertEquals(Map.of("x", "1", "y", "2"), hb.get(k).block());
        // Removing both fields empties the hash, and Redis then deletes the key.
        ha.remove(k, Arrays.asList("x", "y")).block();
    }
}
