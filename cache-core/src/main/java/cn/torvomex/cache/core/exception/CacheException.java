/*
 * Base unchecked exception for the cache. Lombok adds getters for the layer where the error
 * happened and the result code.
 */
package cn.torvomex.cache.core.exception;

import cn.torvomex.cache.annotation.CacheConstant;

import lombok.Getter;

/**
 * 缓存异常的基类
 */
@Getter
public class CacheException extends RuntimeException {

    private static final long serialVersionUID = -3127004381245532781L;

    /**
     * 发生异常的缓存层
     */
    private final String layer;

    /**
     * 操作结果
     */
    private final CacheConstant.RESULT result;

    /**
     * The layer may be null when the error is not tied to one layer.
     */
    public CacheException(String layer, CacheConstant.RESULT result, String message) {
        super(message);
        this.layer = layer;
        this.result = result;
    }
}
