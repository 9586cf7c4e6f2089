/*
 * Checks CachePolicy through one sequence of calls on a single instance. It covers how duration
 * strings are parsed into an amount and a TimeUnit, how a layer's duration is looked up by layer
 * name, and how the generated policy name grows from class, type and layers to include the
 * feature.
 */
package cn.torvomex.cache.core.model;

import cn.torvomex.cache.core.exception.CacheConfigException;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CachePolicyTest {

    @Test
    void durationsAndName() {
        CachePolicy policy = new CachePolicy();
        policy.setObject(String.class);
        policy.setLayer(new String[]{"caffeine", "redis"});
        policy.duration("30s");
        assertEquals(30L, policy.findDuration("redis"));
        assertEquals(TimeUnit.SECONDS, policy.getTimeUnit());
        policy.duration("2h");
        assertEquals(TimeUnit.HOURS, policy.getTimeUnit());
        policy.duration("500ms");
        assertEquals(TimeUnit.MILLISECONDS, policy.getTimeUnit());
        // The array lines up with the layer array by position, so caffeine gets 5 and redis 60,
        // and a layer that is not listed yields null.
        policy.setDuration(new long[]{5, 60});
        assertEquals(5L, policy.findDuration("caffeine"));
        assertEquals(60L, policy.findDuration("redis"));
        assertNull(policy.findDuration("other"));
        assertEquals("java.lang.String-simple-[caffeine, redis]", policy.name());
        policy.setType("list");
        policy.setFeature("x");
        assertEquals("java.lang.String-list-[caffeine, redis]-x", policy.name());
        // A string the parser does not accept, here "5 weeks", must raise CacheConfigException.
        assertThrows(CacheConfigException.class, () -> policy.duration("5 weeks"));
    }
}
