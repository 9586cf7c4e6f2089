/*
 * Single-use lock for one key. The loading request completes the shared future with its value and
 * waiters read that future. Once complete or release has run, the lock is no longer current.
 */
package cn.torvomex.cache.penetration.model;

import java.util.concurrent.CompletableFuture;

import lombok.Getter;

/**
 * 主键锁：持有者加载数据，其他请求等待它的结果
 */
@Getter
public class PenetrateLock<V> {

    /**
     * 锁的key
     */
    private final String key;

    /**
     * 加载的结果
     */
    private final CompletableFuture<V> future = new CompletableFuture<>();

    public PenetrateLock(String key) {
        this.key = key;
    }

    /**
     * 锁是否有效：还没有结果，也没有释放
     *
     * @return boolean
     */
    public boolean isCurrent() {
        return !future.isDone();
    }

    /**
     * 交出加载的结果
     *
     * @param value 结果
     */
    public void complete(V value) {
        future.complete(value);
    }

    /**
     * 释放，没有结果的等待者得到空值
     */
    public void release() {
        // CompletableFuture.complete takes effect only once, so a release after complete leaves
        // the loaded value in place.
        future.complete(null);
    }
}
