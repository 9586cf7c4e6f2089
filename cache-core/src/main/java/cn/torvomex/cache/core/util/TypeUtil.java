package cn.torvomex.cache.core.util;

import java.util.Collection;

/**
 * 类型工具
 */
public class TypeUtil {

    private TypeUtil() {
    }

    /**
     * 集合转为数组
     *
     * @param collection 集合
     * @return 数组
     */
    public static Object[] collection2Array(Collection<?> collection) {
        return collection.toArray();
    }
}
