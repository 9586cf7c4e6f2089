/*
 * Spreads cache events to every subscriber through a Flux. Each subscription to the Flux adds a
 * listener that forwards events into that subscriber's sink. publish() and stop() then loop over
 * all listeners to send an event or completion to every subscriber.
 */
package cn.torvomex.cache.core.event;

import cn.torvomex.cache.core.model.CacheEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import reactor.core.publisher.Flux;

/**
 * describe: CacheEventPublisher的实现封装类
 *
 */
public class CacheEventPublisherImpl implements CacheEventPublisher {

    private final Flux<CacheEvent> publisher;
    /**
     * A copy-on-write list lets publish() loop over the listeners while new subscriptions add to
     * it.
     */
    private final List<CacheEventListener> listeners = new CopyOnWriteArrayList<>();

    public CacheEventPublisherImpl() {
        // 每个订阅者注册自己的监听器
        this.publisher = Flux.create(sink -> listeners.add(new CacheEventListener() {
            @Override
            public void onCacheEvent(CacheEvent event) {
                sink.next(event);
            }

            @Override
            public void onEventStop() {
                sink.complete();
            }
        }));
    }

    @Override
    public void publish(CacheEvent event) {
        // Runs on the caller's thread and calls each listener in the order it subscribed.
        listeners.forEach(listener -> listener.onCacheEvent(event));
    }

    @Override
    public void subscribe(AbstractCacheEventSubscriber<CacheEvent> subscriber) {
        this.publisher.subscribe(subscriber);
    }

    @Override
    public void stop() {
        // Completes every subscriber's sink.
        listeners.forEach(CacheEventListener::onEventStop);
    }
}
