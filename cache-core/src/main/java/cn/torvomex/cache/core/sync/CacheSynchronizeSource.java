/*
 * Sends each event, or the stop signal, to every registered listener in registration order.
 */
package cn.torvomex.cache.core.sync;

import cn.torvomex.cache.core.model.CacheSynchronizeEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * describe: 缓存同步发射器
 *
 */
public class CacheSynchronizeSource {

    private final List<CacheSynchronizeListener> listeners = new ArrayList<>(1);

    public void register(CacheSynchronizeListener listener){
        // Duplicates are not checked, so a listener added twice gets each event twice.
        listeners.add(listener);
    }

    public void event(CacheSynchronizeEvent event){
        listeners.forEach((x)->x.onCacheSynchronized(event));
    }

    public void stop(){
        listeners.forEach(CacheSynchronizeListener::onSynchronizedStop);
    }

}
