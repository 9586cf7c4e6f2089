/*
 * Error for a key whose class does not match the expected key class; it carries no layer and an
 * UNKNOWN result.
 */
package cn.torvomex.cache.core.exception;

import cn.torvomex.cache.annotation.CacheConstant;

/**
 * 缓存键类型不匹配异常
 */
public class CacheKeyMismatchException extends CacheException {

    private static final long serialVersionUID = 2318871409256318224L;

    public CacheKeyMismatchException(String keyClass) {
        // The key class text becomes the exception message.
        super(null, CacheConstant.RESULT.UNKNOWN, keyClass);
    }
}
