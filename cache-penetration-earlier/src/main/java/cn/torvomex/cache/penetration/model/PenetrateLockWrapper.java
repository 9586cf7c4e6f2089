/*
 * Pairs a key lock with a flag marking whether the current request owns it, and passes validity
 * checks, release and key lookup on to that lock, treating a missing lock as none held.
 */
package cn.torvomex.cache.penetration.model;

import lombok.Data;

/**
 * 主键锁包装
 */
@Data
public class PenetrateLockWrapper {
    /**
     * 锁
     */
    private PenetrateLock locker;
    /**
     * 是否为当前请求的所有者
     */
    private boolean owner = false;

    /**
     * 锁是否有效
     *
     * @return boolean
     **/
    public boolean isCurrent() {
        // A missing lock counts as not valid.
        return locker != null && locker.isCurrent();
    }

    /**
     * 释放
     *
     * @return void
     **/
    public void release() {
        // With no lock set, release does nothing.
        if (null != locker) {
            locker.release();
        }
    }

    /**
     * 获取key
     *
     * @return String
     **/
    public String key() {
        if (null == locker) {
            // With no lock there is no key, so null is returned.
            return null;
        }
        return locker.getKey();
    }
}
