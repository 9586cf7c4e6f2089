/*
 * Counts cache events by cache name and action group, and logs the counts at a set interval. Event
 * threads update one statistics object per group inside the current window map. A timer swaps in a
 * fresh map each interval and logs the old one. The timer is disposed when the subscription to the
 * event publisher ends.
 */
package cn.torvomex.cache.core.monitor;

import cn.torvomex.cache.core.conf.CacheGlobalConfig;
import cn.torvomex.cache.core.event.CacheEventPublisher;
import cn.torvomex.cache.core.model.CacheEvent;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.SignalType;

/**
 * 缓存统计监控：按缓存名称和动作分组统计，每个时间间隔打印一次并开始新的统计窗口
 */
public class CacheMonitor extends AbstractCacheMonitor {

    private static final Logger log = LoggerFactory.getLogger(CacheMonitor.class);

    /**
     * 当前窗口：缓存名称+动作分组 -> 统计
     */
    private volatile Map<String, CacheStat> stats = new ConcurrentHashMap<>();

    private final Disposable timer;

    public CacheMonitor(CacheGlobalConfig globalConfig, CacheEventPublisher publisher) {
        super(globalConfig);
        // The interval comes from the global config in seconds, and the first log comes after one
        // full interval.
        Duration interval = Duration.ofSeconds(globalConfig().getCacheMonitorInterval());
        this.timer = Flux.interval(interval, interval).subscribe(t -> print());
        // Subscribing ends the constructor, so events begin arriving only once the timer is
        // already set up.
        publisher.subscribe(this);
    }

    @Override
    protected void onCacheEvent(CacheEvent event) {
        // The group key joins the cache name and the action's owner with a space.
        String name = event.getName() + " " + event.getAction().owner();
        // computeIfAbsent gives one statistics object per group per window, even when events for a
        // new group arrive at the same time.
        CacheStat stat = stats.computeIfAbsent(name, n -> {
            CacheStat s = new CacheStat();
            s.setCacheName(n);
            return s;
        });
        // Locks on the statistics object, so concurrent events for the same group update its
        // counters one at a time.
        synchronized (stat) {
            if (event.isSuccess()) {
                stat.success(event.getUsed());
            } else {
                stat.failure(event.getUsed());
            }
        }
    }

    /**
     * 打印当前窗口的统计，并开始新的窗口
     */
    void print() {
        // Keeps the old window and swaps in a fresh map, so events from here on count toward the
        // next window.
        Map<String, CacheStat> window = stats;
        stats = new ConcurrentHashMap<>();
        // Every group in the window gets the same end time.
        long end = System.currentTimeMillis();
        for (CacheStat stat : window.values()) {
            stat.setEnd(end);
            log.info("缓存统计 {}: total={} hits={} hitRate={} qps={} average={}ms min={}ms max={}ms",
                    stat.getCacheName(), stat.getTotal(), stat.getSuccess(), String.format("%.2f", stat.hitRate()),
                    String.format("%.2f", stat.qps()), String.format("%.2f", stat.average()), stat.min("%d"), stat.max("%d"));
        }
    }

    @Override
    protected void hookFinally(SignalType type) {
        // Stops the timer once the event subscription ends for any reason.
        timer.dispose();
    }
}
