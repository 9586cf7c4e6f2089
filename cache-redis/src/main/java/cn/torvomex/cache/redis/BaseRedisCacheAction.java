/*
 * Base for the Redis cache actions. run borrows a connection from the pool for the area, using a
 * codec built from the policy's key class and the request's value class, wraps the connection's
 * reactive commands in a context and calls the subclass's doAction. The connection goes back to
 * the pool when that Mono ends. Subclasses reach the commands through commands() and use the
 * shared helpers: notExist for a missing key, expire for the TTL, replace for whole-value writes
 * and pub to announce a change on the area's sync channel. The context is an instance field set on
 * each run.
 */
package cn.torvomex.cache.redis;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.core.action.AbstractCacheAction;
import cn.torvomex.cache.core.exception.CacheNotExistException;
import cn.torvomex.cache.core.model.CacheSerializer;
import cn.torvomex.cache.core.model.Duration;
import cn.torvomex.cache.core.server.CacheExchange;
import cn.torvomex.cache.redis.codec.LayerRedisCodec;
import cn.torvomex.cache.redis.context.RedisCacheContext;
import cn.torvomex.cache.redis.model.PubSubWrapper;
import cn.torvomex.cache.redis.model.RedisConstant;
import cn.torvomex.cache.redis.pool.RedisPool;

import io.lettuce.core.api.StatefulConnection;
import io.lettuce.core.api.reactive.RedisKeyReactiveCommands;
import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Supplier;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * @description: redis动作的基类：每次执行借一个连接，执行后归还
 */
public abstract class BaseRedisCacheAction<K, V, C> extends AbstractCacheAction<K, V, RedisLayerProcessor> {

    /**
     * 本次执行的上下文
     */
    protected RedisCacheContext<C> cacheContext;

    protected BaseRedisCacheAction(ACTION action, RedisLayerProcessor processor, String area) {
        super(action, processor, area);
    }

    @Override
    protected Mono<Void> run(CacheExchange<K, V> exchange) {
        RedisPool pool = processor().getPool();
        LayerRedisCodec<K, V> codec = new LayerRedisCodec<>(exchange.getPolicy().getKeyClass(), exchange.getRequest().getValueClass());
        // Mono.using returns the connection on completion, error or cancellation, whichever ends
        // the inner Mono.
        return Mono.using(() -> pool.<StatefulConnection<K, V>>getConnection(codec, area), connection -> {
            // C is the commands interface the subclass chose. reactive() returns cluster reactive
            // commands, and this cast narrows them to C unchecked.
            cacheContext = new RedisCacheContext<>((C) processor().reactive(pool.getClient(area), connection));
            return doAction(exchange);
        }, connection -> pool.releaseConnection(codec, area, connection))
                // 借连接可能要新建连接而阻塞，不能在redis的事件线程上进行
                .subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * 本次执行的命令
     *
     * @return 命令
     */
    protected C commands() {
        return cacheContext.getCommands();
    }

    /**
     * key不存在的失败
     */
    protected <T> Mono<T> notExist(CacheExchange<K, V> exchange) {
        // Mono.error with a supplier builds the exception only when it is subscribed, so
        // switchIfEmpty(notExist(...)) creates nothing on a hit.
        return Mono.error(() -> new CacheNotExistException(processor().name(), exchange.getRequest().getKey()));
    }

    /**
     * 设置超时：写入时给出的时长，否则为策略中redis层的时长，都没有时不过期
     *
     * @param commands 命令
     * @param exchange 交换对象
     * @param result   传递的结果
     * @return 结果
     */
    protected <T> Mono<T> expire(Object commands, CacheExchange<K, V> exchange, T result) {
        Duration expiry = expiry(exchange);
        if (null == expiry) {
            return Mono.just(result);
        }
        // PEXPIRE takes milliseconds, so the duration is converted through its unit; for example
        // 30 SECONDS becomes 30000. The result passed in is emitted unchanged once the command is
        // done.
        return ((RedisKeyReactiveCommands<K, V>) commands).pexpire(exchange.getRequest().getKey(), expiry.getUnit().toMillis(expiry.getDuration()))
                .thenReturn(result);
    }

    /**
     * 替换key下的整个值：删除key，值不为空时写入并设置超时，然后发布变更
     *
     * @param exchange 交换对象
     * @param empty    值是否为空；redis不存空的集合，空值只删除key
     * @param write    写入新值的命令
     * @return result
     */
    protected Mono<Void> replace(CacheExchange<K, V> exchange, boolean empty, Supplier<Mono<Long>> write) {
        // Deleting first makes the write replace the old list, set or hash instead of merging with
        // it. For an empty value only the delete runs, so the key ends up absent.
        Mono<Long> result = ((RedisKeyReactiveCommands<K, V>) commands()).del(exchange.getRequest().getKey());
        if (!empty) {
            // Mono.defer builds the write command only after the delete has finished. expire runs
            // only after a write, because without one the key does not exist.
            result = result.then(Mono.defer(write)).flatMap(r -> expire(commands(), exchange, r));
        }
        // pub runs only after the delete or the write has emitted, so the sync message follows the
        // change in Redis.
        return result.flatMap(r -> {
            pub(exchange);
            return exchange.getResponse().success(CacheConstant.SUCCEED, processor().name());
        });
    }

    /**
     * 发布变更，其他节点据此删除本地缓存
     *
     * @param exchange 交换对象
     */
    protected void pub(CacheExchange<K, V> exchange) {
        Object key = exchange.getRequest().getKey();
        PubSubWrapper wrapper = new PubSubWrapper();
        wrapper.setUuid(processor().getUuid());
        wrapper.setKeyClass(exchange.getPolicy().getKeyClass());
        // A collection key, as in a multi-key delete, is sent as its list of keys and any other
        // key as a one-element list, so receivers always iterate over keys.
        wrapper.setKeys(key instanceof Collection ? new ArrayList<>((Collection<?>) key) : Collections.singletonList(key));
        wrapper.setValueClass(exchange.getRequest().getValueClass());
        wrapper.setPolicy(exchange.getPolicy());
        wrapper.setArea(area);
        // The wrapper is serialized with the default serializer and carried as a UTF-8 string to
        // fit the String/String pub/sub connection. synchronize in RedisLayerProcessor decodes it
        // the same way.
        String message = StandardCharsets.UTF_8.decode(CacheSerializer.DEFAULT.encode(wrapper)).toString();
        RedisPool pool = processor().getPool();
        // Publishing is fire-and-forget: subscribe() starts it on boundedElastic and the caller's
        // response does not wait for it.
        Mono.using(() -> pool.<StatefulRedisPubSubConnection<String, String>>getPubsub(area),
                        connection -> connection.reactive().publish(RedisConstant.SYNC_CHANNEL + area, message),
                        connection -> pool.releasePubsub(area, connection))
                .subscribeOn(Schedulers.boundedElastic())
                .subscribe();
    }
}
