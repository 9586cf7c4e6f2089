/*
 * Exception with an UNKNOWN result and no layer name, whose text is the canonical name of the
 * class passed in.
 */
package cn.torvomex.cache.core.exception;

import cn.torvomex.cache.annotation.CacheConstant;

/**
 * 未知缓存层异常
 */
public class CacheExchangeException extends CacheException {

    private static final long serialVersionUID = 6728672306080047507L;

    public CacheExchangeException(Class<?> clazz) {
        super(null, CacheConstant.RESULT.UNKNOWN, clazz.getCanonicalName());
    }
}
