/*
 * Carries a lock and whether this caller created it; isCurrent, release and key pass through to
 * the lock and handle a null lock.
 */
package cn.torvomex.cache.penetration.model;

import lombok.Data;

@Data
public class PenetrateLockWrapper<V> {
    private PenetrateLock<V> locker;
    private boolean owner=false;

    public boolean isCurrent(){
        return locker!=null&&locker.isCurrent();
    }

    public void release(){
        if(null!=locker){
            this.locker.release();
        }
    }

    public String key(){
        if(null==this.locker){
            return null;
        }
        return this.locker.getKey();
    }

}
