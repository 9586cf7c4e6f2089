package cn.torvomex.cache.annotation;

import lombok.Data;

/**
 * KEY_EXIST and SUCCEED are both 1L, and KEY_MISS and FAILURE are both 0L, so a result checked
 * against one also matches the other. They are boxed Long values, so compare them with equals().
 * POS_START 0 to POS_STOP -1 follows the Redis range rule where -1 is the last element, so the
 * pair covers a whole list. UNDEFINED_INT and UNDEFINED_LONG reserve MIN_VALUE as "unset", so a
 * real value of MIN_VALUE cannot be expressed.
 */
@Data
public class CacheConstant {

    /**
     * Redis key 存在
     */
    public static final Long KEY_EXIST       = 1L;

    /**
     * Redis key 不存在
     */
    public static final Long KEY_MISS        = 0L;

    /**
     * 成功
     */
    public static final Long SUCCEED         = 1L;

    /**
     * 失败
     */
    public static final Long FAILURE         = 0L;

    /**
     * 适配器 （层） Redis
     */
    public static final String  LAYER_REDIS  = "redis";

    /**
     * 适配器 （层） Caffeine 本地缓存
     */
    public static final String  LAYER_CAFFEINE  = "caffeine";

    /**
     * 默认整型
     */
    public static final int     UNDEFINED_INT    = Integer.MIN_VALUE;

    /**
     * 默认长整型
     */
    public static final long    UNDEFINED_LONG   = Long.MIN_VALUE;

    /**
     * 默认字符串
     */
    public static final String  UNDEFINED_STRING = "$$undefined$$";


    /**
     * 查询开始
     */
    public static final long POS_START = 0L;

    /**
     * 查询结束
     */
    public static final long POS_STOP = -1L;



    /**
     * 唯一标识 默认区域 default
     */
    public static final String  AREA_DEFAULT = "default";

    /**
     * 缓存类型 简单类型 单String K-V Set-Get
     */
    public static final String  CACHE_SIMPLE    = "simple";

    /**
     * 缓存类型 链表类型 List
     */
    public static final String  CACHE_LIST    = "list";

    /**
     * 缓存类型 集合类型 Set
     */
    public static final String  CACHE_SET    = "set";

    /**
     * 缓存类型 字典类型 Hash Map
     */
    public static final String  CACHE_MAP    = "hash";

    /**
     * 序列化 json
     */
    public static final String  SERIALIZER_JSON    = "json";
    /**
     * The serializer java
     */
    public static final String  SERIALIZER_JAVA    = "java";
    /**
     * The serializer kryo
     */
    public static final String  SERIALIZER_KRYO    = "kryo";

    /***************************************************************************************************************
     *                                                                                                             *
     *                                   CacheConstant List 特定种类                                                 *
     *                                                                                                             *
     **************************************************************************************************************/

    /**
     * 列表 右 额外 方向
     */
    public static final String LIST_RIGHT                       = "right";

    /**
     * 列表 左 额外 方向
     */
    public static final String LIST_LEFT                        = "left";

    /**
     * 延展 额外 起始
     */
    public static final String EXTEND_LIST_START = "start";

    /**
     * 延展 额外 结束
     */
    public static final String EXTEND_LIST_STOP = "stop";

    /**
     * 延展 额外 方向
     */
    public static final String EXTEND_LIST_DIRECTION = "direction";

    /**
     * 延展 额外 hk 表示key
     */
    public static final String EXTEND_HASH_HK = "hk";

    /**
     * 延展 额外 key
     */
    public static final String EXTEND_KEY = "key";



    /***************************************************************************************************************
     *                                                                                                             *
     *                                   CacheConstant Method                                                      *
     *                                                                                                             *
     **************************************************************************************************************/

    /**
     * 表示默认未定义
     */
    public static class CacheUndefined {
    }


    /**
     * 是否未定义
     * @param data 字符串
     * @return     bln
     */
    public static boolean isUndefined(String data) {
        // The marker constant is the receiver, so null never throws and counts as defined. Any
        // string equal to the marker counts as undefined, even one written by hand in an
        // annotation.
        return UNDEFINED_STRING.equals(data) ;
    }

    /**
     * 是否未定义
     * @param integer 整形
     * @return        bln
     */
    public static boolean isUndefined(int integer) { return UNDEFINED_INT == integer; }

    /**
     * 是否未定义
     * @param integer 长整型
     * @return        bln
     */
    public static boolean isUndefined(long integer) { return UNDEFINED_LONG == integer; }

    /**
     * 是否未定义
     * @param clz   Class<?> object();
     * @return      bln
     */
    public static boolean isUndefined(Class<?> clz) {
        // Only the marker class itself matches; a subclass of CacheUndefined, or null, counts as
        // defined.
        return CacheUndefined.class.equals(clz);
    }

    /***************************************************************************************************************
     *                                                                                                             *
     *                                   CacheConstant Enum 枚举                                                    *
     *                                                                                                             *
     **************************************************************************************************************/

    public enum RESULT {

        /**
         * 未知
         */
        UNKNOWN,

        /**
         * 操作成功
         */
        OK,

        /**
         * 没有key
         */
        NO_KEY,

        /**
         * NULL VALUE
         * (key,val=null)
         */
        NULL_VALUE,

        /**
         * (key,val!=null)
         */
        PUT;

        /**
         * Only OK counts as success. PUT, NULL_VALUE, NO_KEY and UNKNOWN all return false, even
         * though PUT describes a key holding a non-null value.
         */
        public boolean success() {
            return equals(OK);
        }

    }

}
