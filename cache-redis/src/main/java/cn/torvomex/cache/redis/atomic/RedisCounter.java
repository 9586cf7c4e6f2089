package cn.torvomex.cache.redis.atomic;

import cn.torvomex.cache.core.atomic.BaseCounter;
import cn.torvomex.cache.redis.RedisLayerProcessor;
import cn.torvomex.cache.redis.codec.LayerRedisCodec;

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
        return atomic.execute(codec, commands -> commands.incr(key));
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
        // DECR on a missing key yields -1.
        return atomic.execute(codec, commands -> commands.decr(key));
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
        return atomic.execute(codec, commands -> commands.incrby(key, delta));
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
        // A negative delta makes DECRBY raise the count.
        return atomic.execute(codec, commands -> commands.decrby(key, delta));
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
        // delta is passed on as the decimal it prints as, so 0.1f adds 0.1.
        LayerRedisCodec<K, Double> codec = atomic.doubleCodec(key);
        return atomic.execute(codec, commands -> commands.incrbyfloat(key, Double.parseDouble(Float.toString(delta))));
    }
}
