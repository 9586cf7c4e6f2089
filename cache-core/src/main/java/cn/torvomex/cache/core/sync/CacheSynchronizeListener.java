/*
 * Callbacks that a sync source invokes for each event and when it stops.
 */
package cn.torvomex.cache.core.sync;

import cn.torvomex.cache.core.model.CacheSynchronizeEvent;

/**
 * describe: 同步回调监听
 *
 */
public interface CacheSynchronizeListener {


    void onCacheSynchronized(CacheSynchronizeEvent event);

    void onSynchronizedStop();
}
