/*
 * Exercises the list, set and hash caches and the placeholder on the caffeine layer. Each test
 * builds its own factory around one shared processor and synchronize publisher. The tests cover
 * push and pop order, that concurrent pops hand each element out exactly once, field reads and
 * removals on a hash, placeholder counting and expiry, and that synchronize events reach only the
 * cache of their own area.
 */
package cn.torvomex.cache.caffeine;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.core.PlaceHolder;
import cn.torvomex.cache.core.action.CacheLayerFactory;
import cn.torvomex.cache.core.cache.DefaultHashCache;
import cn.torvomex.cache.core.cache.DefaultListCache;
import cn.torvomex.cache.core.cache.DefaultSetCache;
import cn.torvomex.cache.core.cache.DefaultSimpleCache;
import cn.torvomex.cache.core.event.CacheEventPublisherImpl;
import cn.torvomex.cache.core.exception.CacheNotExistException;
import cn.torvomex.cache.core.model.CachePolicy;
import cn.torvomex.cache.core.model.CacheSynchronizeEvent;
import cn.torvomex.cache.core.sync.CacheSynchronizePublisherImpl;
import cn.torvomex.cache.penetration.caffeine.PenetrateCaffeineCache;
import cn.torvomex.cache.penetration.conf.CachePenetrationConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

import static org.junit.jupiter.api.Assertions.*;

class CaffeineCollectionsTest {

    /**
     * The processor subscribes to this publisher, so publishing an event here drives the processor
     * directly in the sync test.
     */
    final CacheSynchronizePublisherImpl sync = new CacheSynchronizePublisherImpl();
    final CaffeineLayerProcessor processor = new CaffeineLayerProcessor(new CacheEventPublisherImpl(), sync);

    /**
     * type selects the collection kind the policy stores; the sync test passes null for plain
     * values.
     */
    CachePolicy policy(String area, String type) {
        CachePolicy policy = new CachePolicy();
        policy.setObject(String.class);
        policy.setKeyClass(String.class);
        policy.setType(type);
        policy.setLayer(new String[]{"caffeine"});
        return policy;
    }

    CacheLayerFactory factory(String area, CachePolicy policy) {
        // Each factory gets a fresh penetration cache but shares the processor, so caches made in
        // different areas run on one processor.
        CacheLayerFactory factory = new CacheLayerFactory(area, new PenetrateCaffeineCache(new CachePenetrationConfig()), processor);
        factory.addPolicy(policy);
        return factory;
    }

    @Test
    void listPushPopOrder() {
        CachePolicy policy = policy("default", "list");
        DefaultListCache<String, String> list = new DefaultListCache<>(factory("default", policy), policy.getLayer(), String.class, String.class, null);
        // Push and pop need an existing list; both fail with CacheNotExistException until a put
        // creates one.
        assertThrows(CacheNotExistException.class, () -> list.push("l", "x").block());
        assertThrows(CacheNotExistException.class, () -> list.pop("l").block());
        assertTrue(list.put("l", new ArrayList<>()).block());
        list.push("l", "a").block();
        list.push("l", "b").block();
        // Push and pop work at opposite ends, so the first element pushed is the first popped,
        // leaving only b.
        assertEquals("a", list.pop("l").block());
        // lpush adds each element at the head in turn, so c, d, e end up as e, d, c in front of b;
        // rpush appends f and g at the tail.
        list.lpush("l", Arrays.asList("c", "d", "e")).block();
        list.rpush("l", Arrays.asList("f", "g")).block();
        assertEquals(Arrays.asList("e", "d", "c", "b", "f", "g"), list.get("l").block());
        assertEquals("e", list.lpop("l").block());
        assertEquals("g", list.rpop("l").block());
        list.put("one", new ArrayList<>(List.of("z"))).block();
        // Popping the last element removes the key itself, so the following get fails.
        assertEquals("z", list.pop("one").block());
        assertThrows(CacheNotExistException.class, () -> list.get("one").block());
    }

    @Test
    void concurrentPopsTakeEachElementOnce() {
        CachePolicy policy = policy("default", "list");
        DefaultListCache<String, String> list = new DefaultListCache<>(factory("default", policy), policy.getLayer(), String.class, String.class, null);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < 10000; i++) {
            values.add("v" + i);
        }
        list.put("c", new ArrayList<>(values)).block();
        // 10000 pops run on four parallel rails, alternating lpop and rpop, against 10000 values.
        // Equal sets together with equal sizes rule out both duplicates and lost elements.
        List<String> popped = Flux.range(0, 10000).parallel(4).runOn(Schedulers.parallel())
                .flatMap(i -> i % 2 == 0 ? list.lpop("c") : list.rpop("c")).sequential().collectList().block();
        assertEquals(new TreeSet<>(values), new TreeSet<>(popped));
        assertEquals(10000, popped.size());
    }

    @Test
    void setPutGet() {
        CachePolicy policy = policy("default", "set");
        DefaultSetCache<String, String> set = new DefaultSetCache<>(factory("default", policy), policy.getLayer(), String.class, String.class, null);
        set.put("s", Set.of("b", "a")).block();
        // Set.of has no defined order, so the assertion relies on set equality, which TreeSet and
        // the returned set share.
        assertEquals(new TreeSet<>(Set.of("a", "b")), set.get("s").block());
    }

    @Test
    void hashFields() {
        CachePolicy policy = policy("default", "hash");
        DefaultHashCache<String, String, String> hash = new DefaultHashCache<>(factory("default", policy), policy.getLayer(), String.class, String.class, null);
        // Unlike list push, add creates the hash on first use.
        assertTrue(hash.add("h", "a", "1").block());
        hash.add("h", "b", "2").block();
        hash.add("h", "c", "3").block();
        assertEquals(Map.of("a", "1", "b", "2", "c", "3"), hash.get("h").block());
        assertEquals("2", hash.get("h", "b").block());
        // A field with no value, such as x, is left out of the multi-get rather than answered as
        // null, so three fields yield two values in field order.
        assertEquals(List.of("1", "3"), hash.get("h", Arrays.asList("a", "x", "c")).collectList().block());
        assertTrue(hash.exist("h", "a").block());
        assertFalse(hash.exist("h", "x").block());
        // exist on a missing key answers false instead of failing.
        assertFalse(hash.exist("none", "x").block());
        assertEquals(1L, hash.remove("h", "a").block());
        // Only fields that were present count: b and c give 2 and x gives nothing. Removing the
        // last field removes the hash, so the next get fails.
        assertEquals(2L, hash.remove("h", Arrays.asList("b", "c", "x")).block());
        assertThrows(CacheNotExistException.class, () -> hash.get("h").block());
        // put stores a whole map at once instead of adding field by field.
        hash.put("m", new HashMap<>(Map.of("k", "v"))).block();
        assertEquals(Map.of("k", "v"), hash.get("m").block());
    }

    @Test
    void placeHolderCountsThresholdAndExpiry() throws InterruptedException {
        PlaceHolder holder = processor.placeHolder("default");
        List<Long> counts = new ArrayList<>();
        assertTrue(holder.place("p", 2L, 200L, counts::add).block());
        assertTrue(holder.place("p", 2L, 200L, counts::add).block());
        // With threshold 2 the counts 1 and 2 pass and 3 is refused, yet the callback records all
        // three counts.
        assertFalse(holder.place("p", 2L, 200L, counts::add).block());
        assertEquals(List.of(1L, 2L, 3L), counts);
        holder.release("p").block();
        holder.release("p").block();
        // Two releases bring the count from 3 down to 1, so this place makes it 2, which passes.
        assertTrue(holder.place("p", 2L, 200L, counts::add).block());
        // 300 ms outlasts the 200 ms window that began at the first place, so the entry expires
        // and the next place starts again at 1.
        Thread.sleep(300);
        holder.place("p", 2L, 200L, counts::add).block();
        assertEquals(1L, counts.get(counts.size() - 1));
    }

    @Test
    void synchronizeEventsApplyToTheirArea() {
        CachePolicy policy = policy("default", null);
        DefaultSimpleCache<String, String> cache = new DefaultSimpleCache<>(factory("default", policy), policy.getLayer(), String.class, String.class, String.class, null);
        // The same policy in another area keeps its own entry under the same key.
        DefaultSimpleCache<String, String> other = new DefaultSimpleCache<>(factory("other", policy), policy.getLayer(), String.class, String.class, String.class, null);
        cache.put("k", "v").block();
        other.put("k", "o").block();
        // A DELETE event for area default removes k only from that area's cache.
        sync.publish(new CacheSynchronizeEvent(ACTION.DELETE, "default", policy, "k", null));
        assertThrows(CacheNotExistException.class, () -> cache.get("k").block());
        // A PUT event writes its value into the default area's cache; the other area still answers
        // o.
        sync.publish(new CacheSynchronizeEvent(ACTION.PUT, "default", policy, "k", "new"));
        assertEquals("new", cache.get("k").block());
        assertEquals("o", other.get("k").block());
    }
}
