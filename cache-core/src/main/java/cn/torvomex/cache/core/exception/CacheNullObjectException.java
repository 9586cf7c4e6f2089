/*
 * Exception reporting a NULL_VALUE result for a layer, using the key's string form as its text.
 */
package cn.torvomex.cache.core.exception;

import cn.torvomex.cache.annotation.CacheConstant;

/**
 * 被缓存对象为空异常
 *
 * 此异常用于表示，数据已在数据源中清除，已无此对象。此类对象默认不会被缓存
 */
public class CacheNullObjectException extends CacheException {

    private static final long serialVersionUID = 6836471343507714494L;

    public CacheNullObjectException(String layerName, Object key) {
        // A null key throws NullPointerException here, before the exception is built.
        super(layerName, CacheConstant.RESULT.NULL_VALUE, key.toString());
    }
}
