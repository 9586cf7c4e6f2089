/*
 * Holds one cache layer's settings as a mutable bean, with Lombok generating accessors, equality
 * and toString. It groups serializer names, a size limit, write expiry, two timeouts with
 * defaults, Redis URIs, and nested pool and thread settings.
 */
package cn.torvomex.cache.core.conf;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Cache 配置
 * **/
@EqualsAndHashCode
@ToString
public class CacheLayerConfig {

    @Getter
    @Setter
    private String valueSerializer;

    @Getter
    @Setter
    private String keySerializer;

    @Getter
    @Setter
    private Long limit;

    /**
     * 写入生存时间
     * **/
    @Getter
    @Setter
    private Long expireAfterWriteInMillis;

    /**
     * Command Timeout
     * **/
    @Getter
    @Setter
    private Long commandTimeout = 60l;

    @Getter
    @Setter
    private Long shutdownTimeout = 100l;

    /**
     * Lettuce redis Config
     * **/
    @Getter
    @Setter
    private String[] uri;

    /**
     * Null until set, because no default Pool or Resources instance is created.
     */
    @Getter
    @Setter
    private Pool pool;

    @Getter
    @Setter
    private Resources resources;


    /**
     * Lombok equality compares all four fields, so the outer config's equals also depends on these
     * values.
     */
    @EqualsAndHashCode
    @ToString
    public static class Pool {
        @Getter
        @Setter
        Integer minIdle ;
        @Getter
        @Setter
        Integer maxIdle ;
        @Getter
        @Setter
        Integer maxActive;
        @Getter
        @Setter
        Long maxWait = -1l;

        public Pool() {
        }
    }
    @ToString
    @EqualsAndHashCode
    public static class  Resources{

        @Getter
        @Setter
        Integer ioThread ;
        @Getter
        @Setter
        Integer computeThread ;
    }

}
