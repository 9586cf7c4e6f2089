/*
 * Runs reactive Redis commands for one cache area on connections borrowed from the processor's
 * pool. longCodec or doubleCodec picks a codec by the key's class and the numeric value type.
 * execute then borrows a connection for that codec through connect when the Mono is subscribed. It
 * wraps the connection with reactive, runs the caller's command and hands the connection back
 * through release. The client and the codec map are shared by every call on one helper.
 */
package cn.torvomex.cache.redis.atomic;

import cn.torvomex.cache.redis.RedisLayerProcessor;
import cn.torvomex.cache.redis.codec.LayerRedisCodec;

import io.lettuce.core.AbstractRedisClient;
import io.lettuce.core.api.StatefulConnection;
import io.lettuce.core.cluster.api.reactive.RedisClusterReactiveCommands;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

public class RedisAtomicHelper {
    /**
     * Filled from the pool in the constructor; reactive looks it up again while it is still null,
     * so a client that was missing at construction can be picked up later.
     */
    private AbstractRedisClient client;
    private final RedisLayerProcessor processor;
    private final String area;
    /**
     * Codecs are keyed by the key's simple class name plus a value suffix; computeIfAbsent makes
     * concurrent callers share one instance per entry.
     */
    private ConcurrentHashMap<String, LayerRedisCodec<?, ?>> codecs = new ConcurrentHashMap<>(1);

    public RedisAtomicHelper(RedisLayerProcessor processor, String area) {
        this.processor = processor;
        this.area = area;
        this.client = processor.getPool().getClient(area);
    }

    /**
     * 获取编解码器
     *
     * @param key
     * @param <K>
     * @return
     */
    public <K> LayerRedisCodec<K, Long> longCodec(K key) {
        // For example, a String key gives "String-long", so every String key reuses one codec. A
        // null key throws here from getClass.
        String hash = key.getClass().getSimpleName() + "-long";
        return (LayerRedisCodec<K, Long>) codecs.computeIfAbsent(hash, k -> new LayerRedisCodec<>
                (key.getClass(), long.class));
    }

    /**
     * 获取编解码器
     *
     * @param key
     * @param <K>
     * @return
     */
    public <K> LayerRedisCodec<K, Double> doubleCodec(K key) {
        // Same scheme with "-double" and double.class, used for commands whose reply is floating.
        String hash = key.getClass().getSimpleName() + "-double";
        return (LayerRedisCodec<K, Double>) codecs.computeIfAbsent(hash, k -> new LayerRedisCodec<>
                (key.getClass(), double.class));
    }

    /**
     * 获取连接
     *
     * @param codec
     * @param <K>
     * @param <V>
     * @return
     */
    public <K, V> StatefulConnection<K, V> connect(LayerRedisCodec<K, V> codec) {
        // Connections are pooled per codec and area; release must be called with the same codec.
        return processor.getPool().getConnection(codec, area);
    }

    /**
     * 获取操作命令
     *
     * @param connection
     * @param <K>
     * @param <V>
     * @return
     */
    public <K, V> RedisClusterReactiveCommands<K, V> reactive(StatefulConnection<K, V> connection) {
        if (null == client) {
            client = processor.getPool().getClient(area);
        }
        return processor.reactive(client, connection);
    }

    /**
     * 执行命令：订阅时借连接（不在redis的事件线程上），完成、出错或取消时归还
     *
     * @param codec   编解码器
     * @param command 用连接的命令执行的动作
     * @param <K>
     * @param <V>
     * @param <T>
     * @return
     */
    public <K, V, T> Mono<T> execute(LayerRedisCodec<K, V> codec, Function<RedisClusterReactiveCommands<K, V>, Mono<T>> command) {
        // Mono.using borrows on each subscription and runs release when the command's Mono
        // completes, errors or is cancelled. subscribeOn moves the borrow and the command start
        // onto the bounded elastic scheduler.
        return Mono.using(() -> connect(codec), connection -> command.apply(reactive(connection)),
                connection -> release(codec, connection)).subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * 释放连接
     *
     * @param codec
     * @param connection
     * @param <K>
     * @param <V>
     */
    public <K, V> void release(LayerRedisCodec<K, V> codec, StatefulConnection<K, V> connection) {
        processor.getPool().releaseConnection(codec, area, connection);
    }

}
