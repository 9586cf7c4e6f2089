package cn.torvomex.cache.core.model;

import lombok.Data;
import reactor.core.publisher.Mono;

/**
 * 缓存响应对象，各层把结果记录在其中，后一次记录覆盖前一次
 */
@Data
public class CacheResponse<V> {

    /**
     * 结果值
     */
    private V value;

    /**
     * 最后一次失败的异常，成功后清除
     */
    private Throwable throwable;

    /**
     * 给出结果的层
     */
    private String layer;

    /**
     * 值的类型
     */
    private Class<?> valueClass;

    /**
     * 记录成功结果
     *
     * @param value 结果值
     * @param layer 缓存层
     * @return 空的数据流
     */
    public Mono<Void> success(V value, String layer) {
        this.value = value;
        this.layer = layer;
        this.throwable = null;
        return Mono.empty();
    }

    /**
     * 记录失败
     *
     * @param layer 缓存层
     * @param e     异常
     * @return 记录的异常
     */
    public Throwable failure(String layer, Throwable e) {
        this.layer = layer;
        this.throwable = e;
        return e;
    }

    /**
     * 单个结果：有值返回值，有异常返回异常，否则为空
     *
     * @return 结果
     */
    public Mono<V> one() {
        if (null != value) {
            return Mono.just(value);
        }
        if (null != throwable) {
            return Mono.error(throwable);
        }
        return Mono.empty();
    }
}
