/*
 * Bridges the listener-based sync source to a Reactor Flux. publish pushes an event into the
 * source, which forwards it to every registered listener. Each Flux subscription registers a
 * listener that passes events and completion to its sink, and from there to the subscriber.
 */
package cn.torvomex.cache.core.sync;

import cn.torvomex.cache.core.event.AbstractCacheEventSubscriber;
import cn.torvomex.cache.core.model.CacheSynchronizeEvent;

import reactor.core.publisher.Flux;

/**
 * describe: CacheSynchronizePublisher的实现封装类
 *
 */
public class CacheSynchronizePublisherImpl implements CacheSynchronizePublisher {

    private final Flux<CacheSynchronizeEvent> publisher;
    private final CacheSynchronizeSource emitter;


    public CacheSynchronizePublisherImpl(){
        this.emitter = new CacheSynchronizeSource();
        // Flux.create runs this lambda once per subscription, so each subscribe adds another
        // listener to the source, and events published before a subscription are not delivered to
        // it.
        this.publisher = Flux.create(sink -> {
            CacheSynchronizeListener synchronizeListener = new CacheSynchronizeListener() {
                @Override
                public void onCacheSynchronized(CacheSynchronizeEvent event) {
                    sink.next(event);
                }
                @Override
                public void onSynchronizedStop() {
                    sink.complete();
                }
            };
            emitter.register(synchronizeListener);
        });
    }

    @Override
    public void publish(CacheSynchronizeEvent event) {
        this.emitter.event(event);
    }

    @Override
    public void subscribe(AbstractCacheEventSubscriber<CacheSynchronizeEvent> subscriber) {
        this.publisher.subscribe(subscriber);
    }
}
