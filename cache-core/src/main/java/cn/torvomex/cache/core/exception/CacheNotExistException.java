/*
 * Error for a key that a layer does not hold; it carries that layer and the NO_KEY result.
 */
package cn.torvomex.cache.core.exception;

import cn.torvomex.cache.annotation.CacheConstant;

/**
 * 缓存不存在异常
 */
public class CacheNotExistException extends CacheException {

    private static final long serialVersionUID = 7012683552490134519L;

    public CacheNotExistException(String layerName, Object key) {
        // String.valueOf turns a null key into the message "null".
        super(layerName, CacheConstant.RESULT.NO_KEY, String.valueOf(key));
    }
}
