/*
 * Builds one Lettuce client per area and lazily keeps commons-pool pools of connections opened by
 * those clients. Callers run buildAreaClient first, which stores the area's config and client.
 * getConnection and getPubsub then create a pool on first use and borrow from it: command pools
 * are keyed by area plus codec hash, pub/sub pools by area alone. Borrowed connections go back
 * through releaseConnection or releasePubsub with the same key parts. An area with no client of
 * its own uses the default area's client, and shutdown closes every pool and then every client
 * with its resources.
 */
package cn.torvomex.cache.redis.pool;

import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.core.conf.CacheLayerConfig;
import cn.torvomex.cache.core.exception.CacheConfigException;
import cn.torvomex.cache.redis.codec.LayerRedisCodec;
import cn.torvomex.cache.redis.util.RedisUtil;

import io.lettuce.core.AbstractRedisClient;
import io.lettuce.core.ClientOptions;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulConnection;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.cluster.ClusterClientOptions;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;
import io.lettuce.core.cluster.pubsub.StatefulRedisClusterPubSubConnection;
import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;
import io.lettuce.core.resource.ClientResources;
import io.lettuce.core.resource.DefaultClientResources;
import io.lettuce.core.support.ConnectionPoolSupport;

import java.net.URI;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: RedisPool
 */
public class RedisPool {

    private final static Logger log = LoggerFactory.getLogger(RedisPool.class);

    /**
     * Client of the default area, set only by addClient when the area name equals
     * CacheConstant.AREA_DEFAULT ignoring case; it stays null until then.
     */
    private AbstractRedisClient defaultClient;

    /**
     * 作用域 -> 客户端映射
     */
    private ConcurrentHashMap<String, AbstractRedisClient> clients;
    /**
     * 保存area的配置
     */
    private final ConcurrentHashMap<String, CacheLayerConfig> layerConfig = new ConcurrentHashMap<>(1);
    /**
     * 作用域+codec的hashcode-> 连接池
     */
    private final ConcurrentHashMap<String, GenericObjectPool<? extends StatefulConnection<?, ?>>> connectionPool;
    /**
     * 作用域 -> 发布订阅连接池
     */
    private final ConcurrentHashMap<String, GenericObjectPool<? extends StatefulRedisPubSubConnection<?, ?>>> pubsubPool;

    public RedisPool() {
        clients = new ConcurrentHashMap<>(1);
        connectionPool = new ConcurrentHashMap<>(10);
        pubsubPool = new ConcurrentHashMap<>(2);
    }


    /**
     * 从连接池中获取连接
     *
     * @param codec 编码器
     * @param area  作用域
     * @param <C>   连接对象
     * @return 连接对象
     */
    public <C extends StatefulConnection<?, ?>> C getConnection(final LayerRedisCodec<?, ?> codec, final String area) {
        // The key is area, a dash and the codec hash, e.g. area "user" with codec hash 42 gives
        // "user-42", so each codec of an area has its own pool and releaseConnection must rebuild
        // the same key. If no client is found, neither branch matches, the exception leaves
        // computeIfAbsent and no entry is stored.
        GenericObjectPool<? extends StatefulConnection<?, ?>> pool = connectionPool.computeIfAbsent(area + "-" + codec.hashCode(), k -> {
            AbstractRedisClient client = getClient(area);
            // Looked up by the area name itself, so an area served by the default client gets null
            // here if buildAreaClient never ran for it.
            CacheLayerConfig config = layerConfig.get(area);
            if (client instanceof RedisClient) {
                GenericObjectPoolConfig<StatefulRedisConnection<?, ?>> c = RedisUtil.buildPoolConfig(config);
                return ConnectionPoolSupport.createGenericObjectPool(() -> ((RedisClient) client).connect(codec), c);
            } else if (client instanceof RedisClusterClient) {
                GenericObjectPoolConfig<StatefulRedisClusterConnection<?, ?>> c = RedisUtil.buildPoolConfig(config);
                return ConnectionPoolSupport.createGenericObjectPool(() -> ((RedisClusterClient) client).connect(codec), c);
            }
            throw new CacheConfigException("redis client unknown");
        });
        // Any borrow failure, such as a connect error or a wait timeout, is logged and turned into
        // a null return, so callers must check for null; the cast to C is unchecked.
        try {
            return (C) pool.borrowObject();
        } catch (Exception e) {
            log.error("redis连接池获取连接对象失败：", e);
            return null;
        }
    }

    /**
     * 从发布订阅连接池中获取连接
     *
     * @param area 作用域
     * @param <C>  连接对象
     * @return 连接对象
     */
    public <C extends StatefulRedisPubSubConnection<?, ?>> C getPubsub(final String area) {
        // Keyed by area alone because pub/sub connections are opened with the no-argument
        // connectPubSub, not with a LayerRedisCodec.
        GenericObjectPool<? extends StatefulRedisPubSubConnection<?, ?>> pool = pubsubPool.computeIfAbsent(area, k -> {
            AbstractRedisClient client = getClient(area);
            CacheLayerConfig config = layerConfig.get(area);
            if (client instanceof RedisClient) {
                GenericObjectPoolConfig<StatefulRedisPubSubConnection<?, ?>> c = RedisUtil.buildPoolConfig(config);
                return ConnectionPoolSupport.createGenericObjectPool(((RedisClient) client)::connectPubSub, c);
            } else if (client instanceof RedisClusterClient) {
                GenericObjectPoolConfig<StatefulRedisClusterPubSubConnection<?, ?>> c = RedisUtil.buildPoolConfig(config);
                return ConnectionPoolSupport.createGenericObjectPool(((RedisClusterClient) client)::connectPubSub, c);
            }
            throw new CacheConfigException("redis client unknown");
        });
        try {
            return (C) pool.borrowObject();
        } catch (Exception e) {
            log.error("redis连接池获取发布订阅对象失败：", e);
            return null;
        }
    }

    /**
     * 归还发布订阅连接
     *
     * @param area       作用域
     * @param connection 连接
     */
    public boolean releasePubsub(final String area, final StatefulRedisPubSubConnection<?, ?> connection) {
        // The cluster type is tested first because StatefulRedisClusterPubSubConnection extends
        // StatefulRedisPubSubConnection, so the other test would match both; both branches read
        // the same map entry and differ only in the cast. With no pool the method returns false
        // and leaves the connection as it is.
        if (connection instanceof StatefulRedisClusterPubSubConnection) {
            GenericObjectPool<StatefulRedisClusterPubSubConnection<?, ?>> pool = (GenericObjectPool<StatefulRedisClusterPubSubConnection<?, ?>>) (GenericObjectPool) pubsubPool.get(area);
            if (null == pool) {
                log.warn("归还redis发布订阅集群连接：没有找到：{} 的连接池，无法归还", area);
                return false;
            }
            pool.returnObject((StatefulRedisClusterPubSubConnection<?, ?>) connection);
        } else {
            GenericObjectPool<StatefulRedisPubSubConnection<?, ?>> pool = (GenericObjectPool<StatefulRedisPubSubConnection<?, ?>>) (GenericObjectPool) pubsubPool.get(area);
            if (null == pool) {
                log.warn("归还redis发布订阅单机连接：没有找到：{} 的连接池，无法归还", area);
                return false;
            }
            pool.returnObject((StatefulRedisPubSubConnection<?, ?>) connection);
        }
        return true;
    }

    /**
     * 归还连接
     *
     * @param codec      编码器
     * @param area       作用域
     * @param connection 连接
     */
    public boolean releaseConnection(final LayerRedisCodec<?, ?> codec, final String area, final StatefulConnection<?, ?> connection) {
        // Any connection that is not a StatefulRedisConnection is handled as a cluster connection.
        // The codec must have the same hashCode as in getConnection, or the lookup misses and
        // false is returned.
        if (connection instanceof StatefulRedisConnection) {
            GenericObjectPool<StatefulRedisConnection<?, ?>> pool = (GenericObjectPool<StatefulRedisConnection<?, ?>>) (GenericObjectPool) connectionPool.get(area + "-" + codec.hashCode());
            if (null == pool) {
                log.warn("归还redis单机连接：没有找到：{}-{}的连接池，无法归还", area, codec.hashCode());
                return false;
            }
            pool.returnObject((StatefulRedisConnection<?, ?>) connection);
        } else {
            GenericObjectPool<StatefulRedisClusterConnection<?, ?>> pool = (GenericObjectPool<StatefulRedisClusterConnection<?, ?>>) (GenericObjectPool) connectionPool.get(area + "-" + codec.hashCode());
            if (null == pool) {
                log.warn("归还redis集群连接：没有找到：{}-{}的连接池，无法归还", area, codec.hashCode());
                return false;
            }
            pool.returnObject((StatefulRedisClusterConnection<?, ?>) connection);
        }
        return true;
    }

    /**
     * 获取作用域下的客户端
     *
     * @param area 作用域
     * @return 客户端
     */
    public AbstractRedisClient getClient(final String area) {
        // Returns defaultClient for an area without its own entry, which is null while no default
        // area has been built.
        return clients.getOrDefault(area, defaultClient);
    }

    /**
     * A later call for the same area replaces the earlier client in the map.
     */
    void addClient(final String area, final AbstractRedisClient client) {
        clients.put(area, client);
        if (CacheConstant.AREA_DEFAULT.equalsIgnoreCase(area)) {
            this.defaultClient = client;
        }
    }

    /**
     * Pools are closed first, which destroys their idle connections before the clients that opened
     * them shut down.
     */
    public void shutdown() {
        connectionPool.values().forEach(GenericObjectPool::close);
        pubsubPool.values().forEach(GenericObjectPool::close);
        // Each area built its client's resources itself, so they are shut down with the client.
        clients.forEach((k, c) -> {
            c.shutdown();
            c.getResources().shutdown();
        });
    }


    /**
     * 建立作用域的redis客户端
     */
    public void buildAreaClient(final String area, final CacheLayerConfig config, final Consumer<String> consumer) {
        // A null or empty URI array is rejected before any client resources are created.
        if (config.getUri() == null || config.getUri().length == 0) {
            throw new CacheConfigException("redis uri is required");
        }
        // Thread pool sizes override the Lettuce defaults only when the config sets them.
        DefaultClientResources.Builder builder = DefaultClientResources.builder();
        if (config.getResources() != null) {
            if (null != config.getResources().getIoThread()) {
                builder.ioThreadPoolSize(config.getResources().getIoThread());
            }
            if (null != config.getResources().getComputeThread()) {
                builder.computationThreadPoolSize(config.getResources().getComputeThread());
            }
        }
        // Each string is parsed by java.net.URI first, so a malformed URI throws here, before any
        // client or client resources exist.
        List<RedisURI> uris = Stream.of(config.getUri()).map(k -> RedisURI.create(URI.create(k))).collect(Collectors.toList());
        ClientResources resources = builder.build();
        AbstractRedisClient redisClient;
        // One URI gives a standalone client; two or more give a cluster client that uses all of
        // them as seed nodes. REJECT_COMMANDS makes commands fail at once while disconnected
        // instead of being queued.
        if (uris.size() == 1) {
            redisClient = RedisClient.create(resources, uris.get(0));
            ((RedisClient) redisClient).setOptions(ClientOptions.builder()
                    .disconnectedBehavior(ClientOptions.DisconnectedBehavior.REJECT_COMMANDS).build());
        } else {
            redisClient = RedisClusterClient.create(resources, uris);
            ((RedisClusterClient) redisClient).setOptions(ClusterClientOptions.builder()
                    .disconnectedBehavior(ClientOptions.DisconnectedBehavior.REJECT_COMMANDS).build());
        }
        // The consumer is called only after the config and client are registered, so it can
        // already borrow connections for this area.
        layerConfig.put(area, config);
        addClient(area, redisClient);
        consumer.accept(area);
    }
}
