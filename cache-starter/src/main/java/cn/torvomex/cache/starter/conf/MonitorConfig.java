/*
 * Holds monitoring settings; the interval defaults to 60 unless configured.
 */
package cn.torvomex.cache.starter.conf;

import lombok.Data;

@Data
public class MonitorConfig {

    /**
     * 监控的时间间隔，默认60
     */
    private long interval = 60;

}
