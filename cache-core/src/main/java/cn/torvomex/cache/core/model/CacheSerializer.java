/*
 * Shared serializer instances: Jackson JSON as the default and a string-based one named UTF8.
 */
package cn.torvomex.cache.core.model;

import cn.torvomex.cache.core.support.Jackson2JsonObjectSerializer;
import cn.torvomex.cache.core.support.ObjectSerializer;
import cn.torvomex.cache.core.support.StringObjectSerializer;

/**
 * 缓存序列化
 */
public class CacheSerializer {

    public static final ObjectSerializer DEFAULT = new Jackson2JsonObjectSerializer();
    public static final ObjectSerializer UTF8 = new StringObjectSerializer();
}
