/*
 * Counts in-process holders of a key in a Caffeine cache whose entries expire a fixed time after
 * they are created. place raises the count atomically and reports whether it is still within the
 * threshold; release lowers it and removes the entry instead of keeping a zero. Because updates
 * keep the current expiry, the window always runs from the place that created the entry, and the
 * timeout given to later places on that key has no effect.
 */
package cn.torvomex.cache.caffeine.atomic;

import cn.torvomex.cache.caffeine.CaffeineLayerProcessor;
import cn.torvomex.cache.core.atomic.BasePlaceHolder;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import reactor.core.publisher.Mono;

/**
 * In-process counting placeholder. place counts a key up; the count lives timeout milliseconds
 * from its first place, and release counts it down, dropping the key at zero.
 */
public class CaffeinePlaceHolder extends BasePlaceHolder<CaffeineLayerProcessor> {

    private final Cache<Object, Count> counts = Caffeine.newBuilder().expireAfter(new Expiry<Object, Count>() {
        @Override
        public long expireAfterCreate(Object key, Count value, long currentTime) {
            // Each Count carries its timeout in milliseconds, and that timeout is read only when
            // the entry is created.
            return TimeUnit.MILLISECONDS.toNanos(value.timeout);
        }

        @Override
        public long expireAfterUpdate(Object key, Count value, long currentTime, long currentDuration) {
            // Keeping currentDuration means the new Count that compute installs does not restart
            // the timer.
            return currentDuration;
        }

        @Override
        public long expireAfterRead(Object key, Count value, long currentTime, long currentDuration) {
            return currentDuration;
        }
    }).build();

    public CaffeinePlaceHolder(CaffeineLayerProcessor processor, String area) {
        super(processor, area);
    }

    @Override
    public <K> Mono<Boolean> place(K key, Long threshold, Long timeout, Consumer<Long> onException) {
        // compute is atomic per key, so concurrent places each see a distinct count. With
        // threshold 2 the counts go 1, 2, 3 and the answers are true, true, false; a refused place
        // still leaves the count raised.
        return Mono.fromSupplier(() -> counts.asMap()
                        .compute(key, (k, c) -> null == c ? new Count(1, timeout) : new Count(c.count + 1, c.timeout)).count)
                .doOnNext(count -> {
                    // The callback receives every new count, not only counts over the threshold.
                    if (null != onException) {
                        onException.accept(count);
                    }
                })
                .map(count -> count <= threshold);
    }

    @Override
    public <K> Mono<Boolean> release(K key) {
        return Mono.fromSupplier(() -> {
            // The one-element array carries out of the lambda whether an entry existed, so release
            // answers false for a key with no count, such as one that has expired.
            boolean[] held = new boolean[1];
            counts.asMap().computeIfPresent(key, (k, c) -> {
                held[0] = true;
                // Returning null removes the entry, so a count of 1 is dropped rather than kept at
                // 0.
                return c.count <= 1 ? null : new Count(c.count - 1, c.timeout);
            });
            return held[0];
        });
    }

    /**
     * Counts are replaced on each change, never mutated, so a compute function only ever builds a
     * new value.
     */
    private static class Count {
        private final long count;
        private final long timeout;

        Count(long count, long timeout) {
            this.count = count;
            this.timeout = timeout;
        }
    }
}
