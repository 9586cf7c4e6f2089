/*
 * Keeps a counting placeholder in Redis. place increments a key's counter and sets a millisecond
 * expiry on the first increment. It passes the count to an optional consumer and yields true while
 * the count is at most the threshold. release decrements the counter and deletes the key once it
 * reaches zero or below. Both go through RedisAtomicHelper.execute with a Long codec, so each call
 * borrows and returns its own connection. For example, with threshold 2 the third place within the
 * window sees 3 and yields false.
 */
package cn.torvomex.cache.redis.atomic;

import cn.torvomex.cache.core.atomic.BasePlaceHolder;
import cn.torvomex.cache.redis.RedisLayerProcessor;
import cn.torvomex.cache.redis.codec.LayerRedisCodec;

import io.lettuce.core.api.reactive.RedisReactiveCommands;
import io.lettuce.core.api.reactive.RedisStringReactiveCommands;
import io.lettuce.core.cluster.api.reactive.RedisAdvancedClusterReactiveCommands;
import io.lettuce.core.cluster.api.reactive.RedisClusterReactiveCommands;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

public class RedisPlaceHolder extends BasePlaceHolder<RedisLayerProcessor> {
    private final static Logger log = LoggerFactory.getLogger(RedisPlaceHolder.class);


    private final RedisAtomicHelper atomic;

    public RedisPlaceHolder(RedisLayerProcessor processor, String area) {
        super(processor, area);
        this.atomic = new RedisAtomicHelper(processor, area);
    }

    /**
     * 检查占位符
     *
     * @param key       唯一标识
     * @param threshold 计数阈值
     * @param timeout   超时时间,毫秒
     * @param consumer  计数消费者
     * @param <K>
     * @return
     */
    public <K> Mono<Boolean> place(K key, Long threshold, Long timeout, Consumer<Long> consumer) {
        LayerRedisCodec<K, Long> codec = atomic.longCodec(key);
        // INCR creates a missing key at 1, which is how expire recognises the first holder of a
        // window.
        return atomic.execute(codec, commands -> commands.incr(key)
                .flatMap(r -> expire(r, key, commands, timeout))
                .doOnSuccess(count -> {
                    // The consumer gets the raw count, including counts already above the
                    // threshold.
                    if (consumer != null) {
                        consumer.accept(count);
                    }
                })
                .map(count -> count <= threshold));
    }

    /**
     * 首次计数时设置超时时间
     *
     * @param r
     * @param key
     * @param commands
     * @param timeout
     * @param <K>
     * @return
     */
    <K> Mono<Long> expire(Long r, K key, RedisStringReactiveCommands<K, Long> commands, Long timeout) {
        // Only the first increment sets the expiry, so later place calls do not extend the window;
        // it still runs from the first one.
        if (r > 1) {
            return Mono.just(r);
        }
        // The string-command type lacks pexpire, so the cluster or standalone interface is chosen
        // by the runtime type. thenReturn keeps the count rather than the expire reply.
        if (commands instanceof RedisAdvancedClusterReactiveCommands) {
            return ((RedisAdvancedClusterReactiveCommands<K, Long>) commands).pexpire(key, timeout).thenReturn(r);
        } else {
            return ((RedisReactiveCommands<K, Long>) commands).pexpire(key, timeout).thenReturn(r);
        }
    }

    /**
     * 释放占位符
     *
     * @param key 唯一标识
     * @param <K>
     * @return
     */
    public <K> Mono<Boolean> release(K key) {
        LayerRedisCodec<K, Long> codec = atomic.longCodec(key);
        // The result is true while holders remain, and also when the key was deleted, since DEL
        // then replies 1.
        return atomic.execute(codec, commands -> commands
                .decr(key)
                .flatMap(count -> release(key, count, commands))
                .map(r -> r > 0));
    }

    /**
     * 计数器为0后去掉key
     *
     * @param key
     * @param count
     * @param commands
     * @param <K>
     * @return
     */
    <K> Mono<Long> release(K key, long count, RedisClusterReactiveCommands<K, Long> commands) {
        // At zero or below the key is removed, so the next place starts a fresh counter and expiry
        // instead of continuing from a negative or zero value.
        if (count <= 0) {
            return commands.del(key);
        }
        return Mono.just(count);
    }
}
