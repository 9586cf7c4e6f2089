/*
 * Checks that the monitor logs one line per cache and action group for each window and then starts
 * from zero. A logback ListAppender on the monitor's logger captures the lines while a simple
 * cache over the caffeine layer does one miss, one put and two hits.
 */
package cn.torvomex.cache.caffeine;

import cn.torvomex.cache.core.action.CacheLayerFactory;
import cn.torvomex.cache.core.cache.DefaultSimpleCache;
import cn.torvomex.cache.core.conf.CacheGlobalConfig;
import cn.torvomex.cache.core.event.CacheEventPublisherImpl;
import cn.torvomex.cache.core.exception.CacheNotExistException;
import cn.torvomex.cache.core.model.CachePolicy;
import cn.torvomex.cache.core.monitor.CacheMonitor;
import cn.torvomex.cache.core.sync.CacheSynchronizePublisherImpl;
import cn.torvomex.cache.penetration.caffeine.PenetrateCaffeineCache;
import cn.torvomex.cache.penetration.conf.CachePenetrationConfig;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.*;

class CacheMonitorTest {

    @Test
    void logsEachWindowPerCacheAndGroup() throws InterruptedException {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        ((Logger) LoggerFactory.getLogger(CacheMonitor.class)).addAppender(appender);
        CacheEventPublisherImpl events = new CacheEventPublisherImpl();
        CacheGlobalConfig config = new CacheGlobalConfig();
        // A short monitor interval lets a window close within the later two-second sleep.
        config.setCacheMonitorInterval(1L);
        CacheMonitor monitor = new CacheMonitor(config, events);
        CacheLayerFactory factory = new CacheLayerFactory("default", new PenetrateCaffeineCache(new CachePenetrationConfig()),
                new CaffeineLayerProcessor(events, new CacheSynchronizePublisherImpl()));
        CachePolicy policy = new CachePolicy();
        policy.setObject(String.class);
        policy.setKeyClass(String.class);
        policy.setLayer(new String[]{"caffeine"});
        factory.addPolicy(policy);
        DefaultSimpleCache<String, String> cache = new DefaultSimpleCache<>(factory, policy.getLayer(), String.class, String.class, String.class, null);
        Thread.sleep(200);
        // The failed get still counts toward the GET total but not toward hits. Three gets with
        // two hits give a hit rate of 2/3, printed as 0.67.
        assertThrows(CacheNotExistException.class, () -> cache.get("m").block());
        cache.put("m", "v").block();
        cache.get("m").block();
        cache.get("m").block();
        // The wait covers the end of the window holding these calls, so its lines are logged
        // before the assertions read them.
        Thread.sleep(2000);
        List<String> lines = appender.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("缓存统计 " + cache.name() + " GET: total=3 hits=2 hitRate=0.67")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("缓存统计 " + cache.name() + " PUT: total=1 hits=1 hitRate=1.00")), lines.toString());
        // Exactly two lines means the windows after the first one log nothing once their counts
        // are back at zero.
        assertEquals(2, lines.size(), "the next window starts from zero");
        // dispose stops the monitor so it logs nothing into later tests.
        monitor.dispose();
    }
}
