/*
 * Spring Boot auto-configuration that builds the whole cache stack from LayerCacheProperties. It
 * enables field injection through @EnableCacheBeanAnnotation and class-based AOP proxies, which
 * the concurrency aspect and the starter tests rely on. The Redis processor bean is the point
 * where the pool gets one client per configured area. Startup fails without any Redis area.
 */
package cn.torvomex.cache.starter;

import cn.torvomex.cache.caffeine.CaffeineLayerProcessor;
import cn.torvomex.cache.core.conf.CacheGlobalConfig;
import cn.torvomex.cache.core.conf.CacheLayerConfig;
import cn.torvomex.cache.core.event.CacheEventPublisher;
import cn.torvomex.cache.core.event.CacheEventPublisherImpl;
import cn.torvomex.cache.core.monitor.CacheMonitor;
import cn.torvomex.cache.core.sync.CacheSynchronizePublisher;
import cn.torvomex.cache.core.sync.CacheSynchronizePublisherImpl;
import cn.torvomex.cache.penetration.PenetrateCache;
import cn.torvomex.cache.penetration.caffeine.PenetrateCaffeineCache;
import cn.torvomex.cache.redis.RedisLayerProcessor;
import cn.torvomex.cache.redis.pool.RedisPool;
import cn.torvomex.cache.spring.aop.ConcurrencyAop;
import cn.torvomex.cache.spring.conf.EnableCacheBeanAnnotation;
import cn.torvomex.cache.spring.handler.ConcurrencyApiHandler;
import cn.torvomex.cache.spring.manager.SpringCacheManager;
import cn.torvomex.cache.starter.exception.LackOfCacheLayerPropertiesException;

import java.util.Map;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * 多层缓存的自动配置：layer-cache.* 属性构造整个缓存栈，每个 layer-cache.redis.&lt;area&gt; 一个redis客户端
 */
@AutoConfiguration
@EnableConfigurationProperties(LayerCacheProperties.class)
@EnableCacheBeanAnnotation
@EnableAspectJAutoProxy(proxyTargetClass = true)
public class LayerCacheAutoConfiguration {

    /**
     * stop is called on this publisher when the context closes.
     */
    @Bean(destroyMethod = "stop")
    public CacheEventPublisher cacheEventPublisher() {
        return new CacheEventPublisherImpl();
    }

    @Bean
    public CacheSynchronizePublisher cacheSynchronizePublisher() {
        return new CacheSynchronizePublisherImpl();
    }

    /**
     * The pool's shutdown closes the area clients when the context closes.
     */
    @Bean(destroyMethod = "shutdown")
    public RedisPool redisPool() {
        return new RedisPool();
    }

    @Bean
    public RedisLayerProcessor redisLayerProcessor(LayerCacheProperties properties, CacheEventPublisher eventPublisher,
                                                   CacheSynchronizePublisher synchronizePublisher, RedisPool redisPool)
            throws LackOfCacheLayerPropertiesException {
        Map<String, CacheLayerConfig> areas = properties.getRedis();
        // A null map and an empty map both fail startup. The starter test expects this exception
        // when no properties are set.
        if (null == areas || areas.isEmpty()) {
            throw new LackOfCacheLayerPropertiesException("缺少redis缓存层的配置：layer-cache.redis.<area>.uri，例如 layer-cache.redis.default.uri");
        }
        RedisLayerProcessor processor = new RedisLayerProcessor(eventPublisher, synchronizePublisher, redisPool);
        // Each map key is the area name, so layer-cache.redis.default.uri builds the "default"
        // area, and each client reports to the processor's listen method.
        areas.forEach((area, config) -> redisPool.buildAreaClient(area, config, processor::listen));
        return processor;
    }

    @Bean
    public CaffeineLayerProcessor caffeineLayerProcessor(CacheEventPublisher eventPublisher, CacheSynchronizePublisher synchronizePublisher) {
        return new CaffeineLayerProcessor(eventPublisher, synchronizePublisher);
    }

    @Bean
    public PenetrateCache penetrateCache(LayerCacheProperties properties) {
        // The same penetration settings also go into the monitor's global config below.
        return new PenetrateCaffeineCache(properties.getPenetration());
    }

    @Bean
    public SpringCacheManager layerCacheManager() {
        return new SpringCacheManager();
    }

    @Bean(destroyMethod = "dispose")
    public CacheMonitor cacheMonitor(LayerCacheProperties properties, CacheEventPublisher eventPublisher) {
        CacheGlobalConfig config = new CacheGlobalConfig();
        // The starter test sets this to 1 and expects a statistics line in the log within 1.5 s.
        config.setCacheMonitorInterval(properties.getMonitor().getInterval());
        config.setPenetrationConfig(properties.getPenetration());
        return new CacheMonitor(config, eventPublisher);
    }

    @Bean
    public ConcurrencyAop concurrencyAop() {
        return new ConcurrencyAop();
    }

    @Bean
    public ConcurrencyApiHandler concurrencyApiHandler() {
        return new ConcurrencyApiHandler();
    }
}
