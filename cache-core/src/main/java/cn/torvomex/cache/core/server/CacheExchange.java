package cn.torvomex.cache.core.server;

import cn.torvomex.cache.core.model.CachePolicy;
import cn.torvomex.cache.core.model.CacheRequest;
import cn.torvomex.cache.core.model.CacheResponse;

import java.util.Map;

/**
 * describe: 缓存交换数据，用于在各个cache中传递数据
 *
 */
public interface CacheExchange<K, V> {
    /**
     * 标识请求数据，比如在get中记录关键字
     */
    CacheRequest<K, V> getRequest();

    /**
     * 响应数据记录在其中
     */
    <R> CacheResponse<R> getResponse();

    /**
     * 供各个Layer参考使用的策略定义数据
     */
    CachePolicy getPolicy();

    /**
     * 供各个Layer扩展使用的额外标识数据
     */
    Map<String, Object> getExtend();

    /**
     * 记录各个层级的错误信息
     */
    Throwable failure(String layer, Throwable e);
}
