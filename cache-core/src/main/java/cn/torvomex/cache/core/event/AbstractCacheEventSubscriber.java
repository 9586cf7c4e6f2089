/*
 * Reactor subscriber base that pulls events one at a time: it requests one item on subscribe and
 * the next only after onCacheEvent returns for the current one. Errors are only logged, and both
 * completion and cancellation cancel the upstream subscription.
 */
package cn.torvomex.cache.core.event;

import lombok.extern.slf4j.Slf4j;
import org.reactivestreams.Subscription;

import reactor.core.publisher.BaseSubscriber;

@Slf4j
public abstract class AbstractCacheEventSubscriber<T> extends BaseSubscriber<T> {
    @Override
    protected void hookOnSubscribe(Subscription subscription) {
        request(1);
    }

    @Override
    protected void hookOnNext(T event) {
        onCacheEvent(event);
        request(1);
    }

    @Override
    protected void hookOnError(Throwable t) {
        log.error("缓存事件订阅发生错误：", t);
    }

    @Override
    protected void hookOnComplete() {
        upstream().cancel();
    }

    @Override
    protected void hookOnCancel() {
        upstream().cancel();
    }

    protected abstract void onCacheEvent(T event);
}
