/*
 * Error for an object type the cache does not support; it has no layer and an UNKNOWN result.
 */
package cn.torvomex.cache.core.exception;

import cn.torvomex.cache.annotation.CacheConstant;

/**
 * 不支持的缓存对象异常
 */
public class UnsupportedCacheObjectException extends CacheException {

    private static final long serialVersionUID = 5339190817273648021L;

    public UnsupportedCacheObjectException(String object) {
        // The object text becomes the exception message.
        super(null, CacheConstant.RESULT.UNKNOWN, object);
    }
}
