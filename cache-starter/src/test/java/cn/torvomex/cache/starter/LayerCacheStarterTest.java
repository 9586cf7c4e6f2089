/*
 * Starts a real non-web Spring Boot context against a local Redis and checks what the starter
 * builds. The checks cover field injection for each cache type and place holder, layer expiries,
 * the per-id concurrency limit, startup checks on misplaced @ConcurrencyApi, and the penetration
 * and monitor settings read from properties. Each test adds one bean class to the App
 * configuration, and the raw DB connection verifies the Redis keys.
 */
package cn.torvomex.cache.starter;

import cn.torvomex.cache.annotation.AtomicBean;
import cn.torvomex.cache.annotation.CacheBean;
import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.core.Cache;
import cn.torvomex.cache.core.HashCache;
import cn.torvomex.cache.core.ListCache;
import cn.torvomex.cache.core.PlaceHolder;
import cn.torvomex.cache.core.SetCache;
import cn.torvomex.cache.penetration.PenetrateCache;
import cn.torvomex.cache.spring.annotation.ConcurrencyApi;
import cn.torvomex.cache.spring.exception.ConcurrencyException;
import cn.torvomex.cache.spring.manager.SpringCacheManager;
import cn.torvomex.cache.starter.exception.LackOfCacheLayerPropertiesException;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.sync.RedisCommands;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.stereotype.Service;
import org.springframework.test.util.AopTestUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.junit.jupiter.api.Assertions.*;

@ExtendWith(OutputCaptureExtension.class)
class LayerCacheStarterTest {

    /**
     * Only the "default" area is configured, and the URI names no database, so keys land in db 0.
     */
    static final String REDIS = "layer-cache.redis.default.uri=redis://127.0.0.1:6379";
    static final RedisClient CLI = RedisClient.create("redis://127.0.0.1:6379");
    static final RedisCommands<String, String> DB = CLI.connect().sync();

    @SpringBootConfiguration
    @EnableAutoConfiguration
    public static class App {
    }

    @RestController
    @RequestMapping("/api")
    public static class Api {
        /**
         * Expiries 10 and 60 go to Caffeine and Redis in that order, so the Redis TTL checked
         * later is above 50.
         */
        @CacheBean(layer = {CacheConstant.LAYER_CAFFEINE, CacheConstant.LAYER_REDIS}, expire = {10, 60})
        Cache<String, String> simple;
        /**
         * With no layer given, the list still goes to Redis, where its 30 s TTL is checked.
         */
        @CacheBean(expire = 30)
        ListCache<String, String> list;
        /**
         * A Caffeine-only set, whose PUT shows up in the monitor log as [caffeine].
         */
        @CacheBean(layer = CacheConstant.LAYER_CAFFEINE)
        SetCache<String, Integer> set;
        @CacheBean
        HashCache<String, String, Integer> hash;
        /**
         * With the default value the holder uses Redis, so a second place with limit 1 fails.
         */
        @AtomicBean
        PlaceHolder redisHolder;
        /**
         * This holder keeps its own count, apart from the Redis holder, so the same key can still
         * be placed here.
         */
        @AtomicBean(CacheConstant.LAYER_CAFFEINE)
        PlaceHolder caffeineHolder;

        /**
         * The limit is keyed per path variable id, with a 5000 ms timeout, and the 600 ms sleep
         * keeps a call in progress while a second one arrives.
         */
        @ConcurrencyApi(value = "#id", timeout = 5000)
        @GetMapping("/slow/{id}")
        public String slow(@PathVariable String id) throws InterruptedException {
            Thread.sleep(600);
            return id;
        }
    }

    @Service
    public static class NotAController {
        @ConcurrencyApi
        @GetMapping("/x")
        public String x() {
            return "x";
        }
    }

    @RestController
    public static class NoMapping {
        @ConcurrencyApi
        public String x() {
            return "x";
        }
    }

    static ConfigurableApplicationContext start(Class<?> bean, String... properties) {
        // The web type NONE starts no server, so the controller methods are called directly as
        // beans.
        return new SpringApplicationBuilder(App.class, bean).web(WebApplicationType.NONE).properties(properties).run();
    }

    static Throwable failure(Class<?> bean, String... properties) {
        // Unwraps the startup exception down to its root cause, so the assertions can check the
        // original exception and message.
        return NestedExceptionUtils.getMostSpecificCause(assertThrows(Exception.class, () -> start(bean, properties)));
    }

    @AfterAll
    static void shutdown() {
        CLI.shutdown();
    }

    @Test
    void injectsEveryCacheTypeAndHolder() {
        try (ConfigurableApplicationContext context = start(Api.class, REDIS)) {
            // The Api bean is proxied because of the concurrency aspect, and fields are injected
            // into the target, so the test reads them from the unwrapped object.
            Api api = AopTestUtils.getUltimateTargetObject(context.getBean(Api.class));
            api.simple.put("starter:s", "v").block();
            assertEquals("v", api.simple.get("starter:s").block());
            assertTrue(DB.ttl("starter:s") > 50);
            api.list.put("starter:l", new ArrayList<>(List.of("a"))).block();
            // push adds at the head, so [a] becomes [b, a].
            api.list.push("starter:l", "b").block();
            assertEquals(List.of("b", "a"), api.list.get("starter:l").block());
            assertTrue(DB.ttl("starter:l") > 20);
            api.set.put("starter:t", Set.of(1, 2)).block();
            assertEquals(Set.of(1, 2), api.set.get("starter:t").block());
            api.hash.add("starter:h", "f", 3).block();
            assertEquals(Map.of("f", 3), api.hash.get("starter:h").block());
            assertTrue(api.redisHolder.place("starter:p", 1L, 1000L).block());
            assertFalse(api.redisHolder.place("starter:p", 1L, 1000L).block());
            // The Caffeine holder succeeds on a key the Redis holder has just refused.
            assertTrue(api.caffeineHolder.place("starter:p", 1L, 1000L).block());
            // Injected caches are registered in the manager under their name, and the same
            // instance comes back.
            assertSame(api.hash, context.getBean(SpringCacheManager.class).getCache(api.hash.name()));
            DB.del("starter:s", "starter:l", "starter:h", "starter:p");
        }
    }

    @Test
    void limitsConcurrentCallsPerId() throws Exception {
        try (ConfigurableApplicationContext context = start(Api.class, REDIS)) {
            // The proxy is used here so that calls pass through the concurrency aspect.
            Api api = context.getBean(Api.class);
            CompletableFuture<String> first = CompletableFuture.supplyAsync(() -> {
                try {
                    return api.slow("1");
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            });
            // Gives the first call time to enter the method and record its count.
            Thread.sleep(200);
            // The Redis key combines the mapping path, the HTTP method and the evaluated id, and
            // it holds the current count 1.
            assertEquals("1", DB.get("concurrency:/api/slow/{id}:GET:1"));
            // A second call with the same id, while the first is still running, is rejected.
            assertThrows(ConcurrencyException.class, () -> api.slow("1"));
            // A different id has its own key and goes through.
            assertEquals("2", api.slow("2"));
            assertEquals("1", first.get(5, TimeUnit.SECONDS));
            Thread.sleep(100);
            // Once the first call has returned and released its count, the same id is accepted
            // again.
            assertEquals("1", api.slow("1"));
        }
    }

    @Test
    void startupChecksStopMisplacedLimits() {
        assertTrue(failure(NotAController.class, REDIS).getMessage().contains("仅用于被@RestController注解的类"));
        assertTrue(failure(NoMapping.class, REDIS).getMessage().contains("必须配合@RequestMapping注解的接口方法"));
    }

    @Test
    void propertiesBuildTheStack(CapturedOutput output) throws InterruptedException {
        // Without the Redis URI property, startup fails in the Redis processor bean.
        assertTrue(failure(Api.class) instanceof LackOfCacheLayerPropertiesException);
        try (ConfigurableApplicationContext context = start(Api.class, REDIS, "layer-cache.monitor.interval=1",
                "layer-cache.penetration.duration=1234", "layer-cache.penetration.penetrate-timeout=3")) {
            PenetrateCache penetration = context.getBean(PenetrateCache.class);
            // Both penetration properties reach the PenetrateCache bean through relaxed binding,
            // so penetrate-timeout sets timeout().
            assertEquals(1234L, penetration.duration());
            assertEquals(3L, penetration.timeout());
            AopTestUtils.<Api>getUltimateTargetObject(context.getBean(Api.class)).set.put("starter:m", Set.of(1)).block();
            Thread.sleep(1500);
            // The monitor reports the single PUT on the Caffeine-only Integer set, labelled with
            // its object class, type and layers.
            assertTrue(output.getOut().contains("缓存统计 java.lang.Integer-set-[caffeine] PUT: total=1"));
        }
    }
}
