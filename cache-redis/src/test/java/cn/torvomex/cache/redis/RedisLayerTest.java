/*
 * Runs the Redis layer against a live local Redis and checks the results with two raw Lettuce
 * connections, one on db 0 and one on db 1. The tests reach each cache type through one shared
 * RedisStack, then read Redis directly to check stored types, encoded values and TTLs. Each test
 * instance draws a fresh random key. clean() deletes that key after every test, so tests never see
 * each other's data. The "default" area lands in db 0 and "other" in db 1, which is why the
 * assertions pick DB0 or DB1.
 */
package cn.torvomex.cache.redis;

import cn.torvomex.cache.core.PlaceHolder;
import cn.torvomex.cache.core.cache.DefaultHashCache;
import cn.torvomex.cache.core.cache.DefaultListCache;
import cn.torvomex.cache.core.cache.DefaultSetCache;
import cn.torvomex.cache.core.cache.DefaultSimpleCache;
import cn.torvomex.cache.core.exception.CacheNotExistException;
import cn.torvomex.cache.core.model.CachePolicy;
import cn.torvomex.cache.redis.atomic.RedisCounter;
import cn.torvomex.cache.redis.codec.LayerRedisCodec;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.sync.RedisCommands;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

import static org.junit.jupiter.api.Assertions.*;

class RedisLayerTest {

    /**
     * One stack is shared by every test, and shutdown() closes its pool once at the end.
     */
    static final RedisStack NODE = new RedisStack();
    static final RedisClient CLI = RedisClient.create("redis://127.0.0.1:6379/0");
    /**
     * There are two separate connections because SELECT switches the database for the whole
     * connection, and DB0 has to stay on db 0 while DB1 watches db 1.
     */
    static final RedisCommands<String, String> DB0 = CLI.connect().sync();
    static final RedisCommands<String, String> DB1 = CLI.connect().sync();

    static {
        // Only DB1 moves to db 1, which is where RedisStack puts the "other" area.
        DB1.select(1);
    }

    /**
     * JUnit Jupiter creates a new instance for each test method by default, so every test gets its
     * own UUID-based key.
     */
    final String k = "test:" + UUID.randomUUID();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class User {
        private String name;
        private int age;
    }

    <V> DefaultSimpleCache<String, V> simple(Class<V> object, String area, CachePolicy policy) {
        // Each call registers the policy on a fresh factory for the area, uses the policy's
        // layers, fixes the key class to String and passes the value class twice.
        return new DefaultSimpleCache<>(NODE.factory(area, policy), policy.getLayer(), String.class, object, object, null);
    }

    @AfterEach
    void clean() {
        // k + "2" is cleared here because simpleOnRedis writes it, while keys such as k + "c" are
        // deleted inside the test that creates them.
        DB0.del(k, k + "2");
        DB1.del(k);
    }

    @AfterAll
    static void shutdown() {
        NODE.pool.shutdown();
        CLI.shutdown();
    }

    @Test
    void simpleOnRedis() throws InterruptedException {
        CachePolicy policy = RedisStack.policy(User.class, null, "redis");
        // With the seconds time unit set by RedisStack.policy, "30s" gives the TTL range (20, 30]
        // that is checked below.
        policy.duration("30s");
        DefaultSimpleCache<String, User> cache = simple(User.class, "default", policy);
        assertTrue(cache.put(k, new User("ann", 7)).block());
        // The explicit 100-second expiry takes priority over the policy's 30 s, as the ttl > 90
        // check shows.
        cache.put(k + "2", new User("bob", 8), 100L, TimeUnit.SECONDS).block();
        assertEquals("string", DB0.type(k));
        assertTrue(DB0.ttl(k) > 20 && DB0.ttl(k) <= 30);
        assertTrue(DB0.ttl(k + "2") > 90);
        assertEquals(new User("ann", 7), cache.get(k).block());
        // Three keys are passed but only two exist, so the result 2 counts the keys actually
        // removed.
        assertEquals(2L, cache.delete(Arrays.asList(k, k + "2", k + "3")).block());
        // A get without a loader on a missing key fails with CacheNotExistException instead of
        // emitting empty.
        assertThrows(CacheNotExistException.class, () -> cache.get(k).block());
        AtomicInteger calls = new AtomicInteger();
        // On a miss the loader runs and its value is returned directly, before the write back
        // completes.
        assertEquals(new User("cy", 1), cache.get(k, key -> { calls.incrementAndGet(); return new User("cy", 1); }).block());
        // the back-fill is not awaited by the get
        Thread.sleep(100);
        assertEquals(new User("cy", 1), cache.get(k).block());
        // The second get hits the written-back value, so the loader has run exactly once.
        assertEquals(1, calls.get());
        // A loader that returns null makes the get emit nothing, which block() turns into null.
        assertNull(cache.get(k + "2", key -> null).block());
        // The test expects null again even though this loader returns a User, right after the null
        // load for the same key.
        assertNull(cache.get(k + "2", key -> new User()).block());
        Thread.sleep(100);
        assertEquals(0L, DB0.exists(k + "2"), "a null load is not written back");
    }

    @Test
    void concurrentMissesOnRedisLoadOnce() {
        DefaultSimpleCache<String, String> cache = simple(String.class, "default", RedisStack.policy(String.class, null, "redis"));
        AtomicInteger calls = new AtomicInteger();
        // Eight parallel rails on boundedElastic each miss the same key, and the 300 ms sleep
        // keeps the first load running while the others arrive.
        List<String> values = Flux.range(0, 8).parallel(8).runOn(Schedulers.boundedElastic())
                .flatMap(i -> cache.get(k, key -> {
                    calls.incrementAndGet();
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that Thread.sleep cleared, then returns "v"
                        // anyway.
                        Thread.currentThread().interrupt();
                    }
                    return "v";
                })).sequential().collectList().block();
        assertEquals(Collections.nCopies(8, "v"), values);
        // All eight callers got "v" from one loader call, so concurrent misses on one key share a
        // single load.
        assertEquals(1, calls.get());
    }

    @Test
    void bothLayers() throws InterruptedException {
        CachePolicy policy = RedisStack.policy(String.class, null, "caffeine", "redis");
        DefaultSimpleCache<String, String> cache = simple(String.class, "default", policy);
        // This is a Caffeine-only view on the same stack, so it reads and clears the local copy
        // that the two-layer cache keeps.
        DefaultSimpleCache<String, String> local = simple(String.class, "default", RedisStack.policy(String.class, null, "caffeine"));
        cache.put(k, "v").block();
        // The string is stored in its encoded form, which for "v" is the quoted text.
        assertEquals("\"v\"", DB0.get(k));
        // Dropping the local copy forces the next get to fall through to Redis.
        local.delete(k).block();
        assertEquals("v", cache.get(k).block());
        // The Caffeine back-fill from that Redis hit is asynchronous, so the test waits before
        // reading the local copy.
        Thread.sleep(100);
        assertEquals("v", local.get(k).block());
        // Deleting through both layers reports 1, one per key and not one per layer.
        assertEquals(1L, cache.delete(k).block());
        assertThrows(CacheNotExistException.class, () -> local.get(k).block());
        assertEquals(0L, DB0.exists(k));
    }

    @Test
    void listOnBothLayers() {
        CachePolicy policy = RedisStack.policy(String.class, "list", "caffeine", "redis");
        DefaultListCache<String, String> list = new DefaultListCache<>(NODE.factory("default", policy), policy.getLayer(), String.class, String.class, null);
        list.put(k, new ArrayList<>(List.of("a"))).block();
        // Each element is pushed onto the head in turn, so "c" ends up first: [a] becomes [b, a]
        // and then [c, b, a].
        list.lpush(k, Arrays.asList("b", "c")).block();
        list.rpush(k, "d").block();
        assertEquals(List.of("c", "b", "a", "d"), list.get(k).block());
        assertEquals("list", DB0.type(k));
        // Every element is encoded separately, so each item is quoted in the Redis list.
        assertEquals(List.of("\"c\"", "\"b\"", "\"a\"", "\"d\""), DB0.lrange(k, 0, -1));
        assertEquals("c", list.lpop(k).block());
        // This writes to Redis directly, past the cache, which leaves the Caffeine copy [b, a, d]
        // stale.
        DB0.rpush(k, "\"e\"");
        // Invalidating the local copy makes pop read Redis, where the list is [b, a, d, e]; pop
        // then yields "e" from the right end.
        NODE.caffeine.getCache(policy, "default").synchronous().invalidate(k);
        assertEquals("e", list.pop(k).block());
    }

    @Test
    void setAndHashOnRedis() {
        CachePolicy setPolicy = RedisStack.policy(Integer.class, "set", "redis");
        DefaultSetCache<String, Integer> set = new DefaultSetCache<>(NODE.factory("default", setPolicy), setPolicy.getLayer(), String.class, Integer.class, null);
        set.put(k, Set.of(1, 2)).block();
        assertEquals("set", DB0.type(k));
        assertEquals(Set.of(1, 2), set.get(k).block());
        // The key is cleared before it is reused as a hash, because Redis rejects hash commands on
        // a key that holds a set.
        DB0.del(k);
        CachePolicy policy = RedisStack.policy(Integer.class, "hash", "caffeine", "redis");
        DefaultHashCache<String, String, Integer> hash = new DefaultHashCache<>(NODE.factory("default", policy), policy.getLayer(), String.class, Integer.class, null);
        hash.add(k, "a", 1).block();
        hash.add(k, "b", 2).block();
        assertEquals("hash", DB0.type(k));
        // Integer field values are stored as bare digits, unlike the quoted strings in the other
        // tests.
        assertEquals(Map.of("a", "1", "b", "2"), DB0.hgetall(k));
        // Re-adding an existing field with the same value still reports true.
        assertTrue(hash.add(k, "b", 2).block(), "overwriting a field succeeds");
        NODE.caffeine.getCache(policy, "default").synchronous().invalidate(k);
        // Of the two fields asked for, the missing "x" is skipped, so only [2] comes back.
        assertEquals(List.of(2), hash.get(k, Arrays.asList("b", "x")).collectList().block());
        assertTrue(hash.exist(k, "a").block());
        assertFalse(hash.exist(k, "x").block());
        assertEquals(Map.of("a", 1, "b", 2), hash.get(k).block());
        // Both fields are removed, and Redis deletes a hash once it is empty, so the key is gone.
        assertEquals(2L, hash.remove(k, Arrays.asList("a", "b")).block());
        assertEquals(0L, DB0.exists(k));
    }

    @Test
    void counterAndPlaceHolder() {
        RedisCounter counter = new RedisCounter(NODE.redis, "default");
        // Incrementing a missing key starts from 0, giving 1; prev then returns it to 0.
        assertEquals(1L, counter.next(k).block());
        assertEquals(0L, counter.prev(k).block());
        assertEquals(5L, counter.add(k, 5).block());
        assertEquals(3L, counter.sub(k, 2).block());
        // The float delta 0.5 added to 3 gives the double 3.5.
        assertEquals(3.5d, counter.delta(k, 0.5f).block());
        DB0.del(k);
        PlaceHolder holder = NODE.redis.placeHolder("default");
        List<Long> counts = new ArrayList<>();
        // With a limit of 2, the callback receives the running count after each place, 1, 2 and
        // then 3. The third place returns false.
        assertTrue(holder.place(k, 2L, 5000L, counts::add).block());
        assertTrue(holder.place(k, 2L, 5000L, counts::add).block());
        assertFalse(holder.place(k, 2L, 5000L, counts::add).block());
        assertEquals(List.of(1L, 2L, 3L), counts);
        assertTrue(DB0.pttl(k) > 4000 && DB0.pttl(k) <= 5000);
        holder.release(k).block();
        // The failed third place is not undone, so one release takes the count from 3 to 2.
        assertEquals("2", DB0.get(k));
        holder.release(k).block();
        holder.release(k).block();
        // Two more releases bring the count to 0, and the key is removed.
        assertEquals(0L, DB0.exists(k));
    }

    @Test
    void unsubscribedCountsHoldNoConnection() {
        RedisCounter counter = new RedisCounter(NODE.redis, "default");
        PlaceHolder holder = NODE.redis.placeHolder("default");
        // the pool holds 8 connections, and a borrow waits until one is returned
        for (int i = 0; i < 4; i++) {
            // These Monos are never subscribed, so neither the increment nor the place ever runs.
            counter.next(k);
            holder.place(k, 2L, 5000L, null);
        }
        // If the eight unsubscribed calls held connections, this call would wait on the pool until
        // the 5 s timeout. It returns 1 because none of the earlier increments ran.
        assertEquals(1L, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> counter.next(k).block()));
    }

    @Test
    void areasUseTheirOwnRedis() {
        CachePolicy policy = RedisStack.policy(String.class, null, "redis");
        // The "other" area writes through its own client, so the value appears in db 1 and not in
        // db 0.
        simple(String.class, "other", policy).put(k, "o").block();
        new RedisCounter(NODE.redis, "other").next(k + "c").block();
        assertEquals("\"o\"", DB1.get(k));
        assertEquals("1", DB1.get(k + "c"));
        assertEquals(0L, DB0.exists(k));
        // Removed here because clean() only deletes k in db 1.
        DB1.del(k + "c");
        // An area that no client was built for still writes, and the value lands in db 0.
        simple(String.class, "unregistered", policy).put(k, "d").block();
        assertEquals("\"d\"", DB0.get(k));
    }

    @Test
    void codecRoundTrips() {
        LayerRedisCodec<Long, User> codec = new LayerRedisCodec<>(Long.class, User.class);
        // A Long key is encoded as its decimal text.
        assertEquals("42", StandardCharsets.UTF_8.decode(codec.encodeKey(42L)).toString());
        assertEquals(42L, codec.decodeKey(codec.encodeKey(42L)));
        assertEquals(new User("a", 1), codec.decodeValue(codec.encodeValue(new User("a", 1))));
        // A primitive double.class is accepted as the value type and decodes the plain text "2.5".
        LayerRedisCodec<String, Double> numbers = new LayerRedisCodec<>(String.class, double.class);
        assertEquals("k", StandardCharsets.UTF_8.decode(numbers.encodeKey("k")).toString());
        assertEquals(2.5d, numbers.decodeValue(StandardCharsets.UTF_8.encode("2.5")));
        // Two codecs built with the same key and value classes are equal.
        assertEquals(new LayerRedisCodec<>(String.class, long.class), new LayerRedisCodec<>(String.class, long.class));
    }
}
