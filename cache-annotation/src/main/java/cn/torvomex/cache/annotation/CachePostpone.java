package cn.torvomex.cache.annotation;

/**
 * The enum Cache postpone.
 */
public enum CachePostpone {

    /**
     * ACTION.postpone() assigns DOING to NONE and the delete actions.
     */
    DOING,

    SUCCESS,

    FAILURE
}
