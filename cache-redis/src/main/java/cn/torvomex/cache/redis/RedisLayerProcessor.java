/*
 * Redis cache layer. action(type, area) looks up a constructor in a static table keyed by ACTION
 * and builds the action for that area, and the actions borrow connections from the shared
 * RedisPool. Their writes are published on the area's sync channel tagged with this processor's
 * uuid. listen subscribes to that channel, and synchronize turns each message from another node
 * into one DELETE synchronize event per key so the local layers drop their copies. Messages that
 * carry this processor's own uuid are skipped.
 */
package cn.torvomex.cache.redis;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.core.CacheAction;
import cn.torvomex.cache.core.PlaceHolder;
import cn.torvomex.cache.core.action.AbstractLayerProcessor;
import cn.torvomex.cache.core.event.CacheEventPublisher;
import cn.torvomex.cache.core.exception.CacheConfigException;
import cn.torvomex.cache.core.model.CacheSerializer;
import cn.torvomex.cache.core.model.CacheSynchronizeEvent;
import cn.torvomex.cache.core.sync.CacheSynchronizePublisher;
import cn.torvomex.cache.redis.atomic.RedisPlaceHolder;
import cn.torvomex.cache.redis.list.RedisCacheListGetAction;
import cn.torvomex.cache.redis.list.RedisCacheListPopAction;
import cn.torvomex.cache.redis.list.RedisCacheListPushAction;
import cn.torvomex.cache.redis.list.RedisCacheListPutAction;
import cn.torvomex.cache.redis.map.RedisCacheMapAddAction;
import cn.torvomex.cache.redis.map.RedisCacheMapDelKeyAction;
import cn.torvomex.cache.redis.map.RedisCacheMapExistKeyAction;
import cn.torvomex.cache.redis.map.RedisCacheMapGetAction;
import cn.torvomex.cache.redis.map.RedisCacheMapGetKeyAction;
import cn.torvomex.cache.redis.map.RedisCacheMapPutAction;
import cn.torvomex.cache.redis.model.PubSubWrapper;
import cn.torvomex.cache.redis.model.RedisConstant;
import cn.torvomex.cache.redis.pool.RedisPool;
import cn.torvomex.cache.redis.set.RedisCacheSetGetAction;
import cn.torvomex.cache.redis.set.RedisCacheSetPutAction;
import cn.torvomex.cache.redis.simple.RedisCacheDeleteAction;
import cn.torvomex.cache.redis.simple.RedisCacheGetAction;
import cn.torvomex.cache.redis.simple.RedisCachePutAction;

import io.lettuce.core.AbstractRedisClient;
import io.lettuce.core.RedisClient;
import io.lettuce.core.api.StatefulConnection;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;
import io.lettuce.core.cluster.api.reactive.RedisClusterReactiveCommands;
import io.lettuce.core.pubsub.RedisPubSubAdapter;
import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remote cache layer backed by Redis through Lettuce. Writes and deletes are published on the
 * area's sync channel; the changes of other nodes drop this node's local copies.
 */
public class RedisLayerProcessor extends AbstractLayerProcessor {

    private static final Logger log = LoggerFactory.getLogger(RedisLayerProcessor.class);

    /**
     * Maps each action type to a constructor that takes this processor and the area. It is filled
     * once in the static block and only read afterwards, and action() rejects any ACTION without
     * an entry.
     */
    private static final Map<ACTION, BiFunction<RedisLayerProcessor, String, CacheAction<?, ?>>> ACTIONS = new EnumMap<>(ACTION.class);

    static {
        ACTIONS.put(ACTION.GET, RedisCacheGetAction::new);
        ACTIONS.put(ACTION.PUT, RedisCachePutAction::new);
        ACTIONS.put(ACTION.DELETE, RedisCacheDeleteAction::new);
        ACTIONS.put(ACTION.PUTLIST, RedisCacheListPutAction::new);
        ACTIONS.put(ACTION.GETLIST, RedisCacheListGetAction::new);
        ACTIONS.put(ACTION.PUTSET, RedisCacheSetPutAction::new);
        ACTIONS.put(ACTION.POP, RedisCacheListPopAction::new);
        ACTIONS.put(ACTION.PUSH, RedisCacheListPushAction::new);
        ACTIONS.put(ACTION.GETSET, RedisCacheSetGetAction::new);
        ACTIONS.put(ACTION.PUTMAP, RedisCacheMapPutAction::new);
        ACTIONS.put(ACTION.GETMAP, RedisCacheMapGetAction::new);
        ACTIONS.put(ACTION.ADDMAPKEY, RedisCacheMapAddAction::new);
        ACTIONS.put(ACTION.GETMAPKEY, RedisCacheMapGetKeyAction::new);
        ACTIONS.put(ACTION.HASMAPKEY, RedisCacheMapExistKeyAction::new);
        ACTIONS.put(ACTION.DELMAPKEY, RedisCacheMapDelKeyAction::new);
    }

    private final RedisPool pool;

    /**
     * Marks this node's own sync messages.
     */
    private final String uuid = UUID.randomUUID().toString();

    public RedisLayerProcessor(CacheEventPublisher eventPublisher, CacheSynchronizePublisher synchronizePublisher, RedisPool pool) {
        super(eventPublisher, synchronizePublisher);
        this.pool = pool;
    }

    public RedisPool getPool() {
        return pool;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * The reactive commands of a standalone or a cluster connection.
     */
    public <K, V> RedisClusterReactiveCommands<K, V> reactive(AbstractRedisClient client, StatefulConnection<K, V> connection) {
        // Cluster clients hand out cluster connections and standalone clients standalone ones.
        // Both kinds of reactive() result are returned as RedisClusterReactiveCommands, which the
        // standalone reactive commands interface extends.
        if (client instanceof RedisClusterClient) {
            return ((StatefulRedisClusterConnection<K, V>) connection).reactive();
        }
        return ((StatefulRedisConnection<K, V>) connection).reactive();
    }

    @Override
    public CacheAction<?, ?> action(ACTION type, String area) {
        BiFunction<RedisLayerProcessor, String, CacheAction<?, ?>> constructor = ACTIONS.get(type);
        if (null == constructor) {
            // An unknown type fails at once with a configuration error instead of yielding null.
            throw new CacheConfigException("unsupported redis action: " + type);
        }
        return constructor.apply(this, area);
    }

    @Override
    public PlaceHolder placeHolder(String area) {
        return new RedisPlaceHolder(this, area);
    }

    /**
     * Listens on the sync channel of an area; RedisPool.buildAreaClient hands each area here.
     */
    public void listen(String area) {
        AbstractRedisClient client = pool.getClient(area);
        // The listener gets its own pub/sub connection apart from the pooled ones, because a Redis
        // connection in subscribe mode can only run subscribe-mode commands.
        StatefulRedisPubSubConnection<String, String> connection = client instanceof RedisClusterClient
                ? ((RedisClusterClient) client).connectPubSub() : ((RedisClient) client).connectPubSub();
        connection.addListener(new RedisPubSubAdapter<String, String>() {
            @Override
            public void message(String channel, String message) {
                // Called for each message that arrives on this connection's subscribed channel.
                synchronize(message);
            }
        });
        // The synchronous subscribe returns after Redis has confirmed it, so the area is already
        // listening when listen returns.
        connection.sync().subscribe(RedisConstant.SYNC_CHANNEL + area);
    }

    /**
     * Another node's change: its keys are dropped from the local layers of the area.
     */
    void synchronize(String message) {
        // Reverses pub in BaseRedisCacheAction: the string is turned back into UTF-8 bytes and
        // read as a PubSubWrapper.
        PubSubWrapper wrapper = CacheSerializer.DEFAULT.decode(StandardCharsets.UTF_8.encode(message), PubSubWrapper.class);
        // A node also receives its own publishes, and this check skips them so the copies this
        // node just wrote stay in place.
        if (uuid.equals(wrapper.getUuid())) {
            return;
        }
        log.debug("缓存同步：{}", message);
        // One DELETE event per key: a delete of 3 keys yields 3 events, each with the area and
        // policy from the message and a null value.
        for (Object key : wrapper.getKeys()) {
            // JSON gives numbers back as the smallest type, so the key is read again as its class
            Object typed = CacheSerializer.DEFAULT.decode(CacheSerializer.DEFAULT.encode(key), wrapper.getKeyClass());
            // Example: with a Long key class, a key 42 that JSON hands back as an Integer is read
            // again as Long 42 before the event is built.
            synchronizePublisher().publish(new CacheSynchronizeEvent(ACTION.DELETE, wrapper.getArea(), wrapper.getPolicy(), typed, null));
        }
    }
}
