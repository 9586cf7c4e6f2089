package cn.torvomex.cache.redis.atomic;

import cn.torvomex.cache.core.atomic.BaseCounter;
import cn.torvomex.cache.redis.RedisLayerProcessor;
import cn.torvomex.cache.redis.codec.LayerRedisCodec;

import io.lettuce.core.api.StatefulConnection;
import io.lettuce.core.api.reactive.RedisStringReactiveCommands;

import reactor.core.publisher.Mono;

/**
 * 缓存计数器
 */
public class RedisCounter extends BaseCounter<RedisLayerProcessor> {

    /**
     * Each counter owns its own helper, so the codec cache is kept per instance.
     */
    private final RedisAtomicHelper atomic;

    public RedisCounter(RedisLayerProcessor processor, String area) {
        super(processor, area);
        this.atomic = new RedisAtomicHelper(processor, area);
    }

    /**
     * 计数+1
     *
     * @param key
     * @param <K>
     * @return
     */
    public <K> Mono<Long> next(K key) {
        // INCR on a missing key starts from 0, so the first call yields 1.
        LayerRedisCodec<K, Long> codec = atomic.longCodec(key);
        // The connection is borrowed when the method is called, not when the Mono is subscribed.
        StatefulConnection<K, Long> connection = atomic.connect(codec);
        RedisStringReactiveCommands<K, Long> commands = atomic.reactive(connection);
        // The connection goes back to the pool when the Mono completes or errors.
        return commands.incr(key).doOnTerminate(() -> atomic.release(codec, connection));
    }

    /**
     * 计数-1
     *
     * @param key
     * @param <K>
     * @return
     */
    public <K> Mono<Long> prev(K key) {
        LayerRedisCodec<K, Long> codec = atomic.longCodec(key);
        StatefulConnection<K, Long> connection = atomic.connect(codec);
        RedisStringReactiveCommands<K, Long> commands = atomic.reactive(connection);
        // DECR on a missing key yields -1.
        return commands.decr(key).doOnTerminate(() -> atomic.release(codec, connection));
    }

    /**
     * 计数+delta
     *
     * @param key
     * @param delta
     * @param <K>
     * @return
     */
    public <K> Mono<Long> add(K key, long delta) {
        LayerRedisCodec<K, Long> codec = atomic.longCodec(key);
        StatefulConnection<K, Long> connection = atomic.connect(codec);
        RedisStringReactiveCommands<K, Long> commands = atomic.reactive(connection);
        return commands.incrby(key, delta).doOnTerminate(() -> atomic.release(codec, connection));
    }


    /**
     * 计数-delta
     *
     * @param key
     * @param delta
     * @param <K>
     * @return
     */
    public <K> Mono<Long> sub(K key, long delta) {
        LayerRedisCodec<K, Long> codec = atomic.longCodec(key);
        StatefulConnection<K, Long> connection = atomic.connect(codec);
        RedisStringReactiveCommands<K, Long> commands = atomic.reactive(connection);
        // A negative delta makes DECRBY raise the count.
        return commands.decrby(key, delta).doOnTerminate(() -> atomic.release(codec, connection));
    }

    /**
     * 计数+delta
     *
     * @param key
     * @param delta
     * @param <K>
     * @return
     */
    public <K> Mono<Double> delta(K key, float delta) {
        // The double codec is needed because INCRBYFLOAT replies with a floating value. The float
        // delta is widened to double.
        LayerRedisCodec<K, Double> codec = atomic.doubleCodec(key);
        StatefulConnection<K, Double> connection = atomic.connect(codec);
        RedisStringReactiveCommands<K, Double> commands = atomic.reactive(connection);
        return commands.incrbyfloat(key, delta).doOnTerminate(() -> atomic.release(codec, connection));
    }
}
