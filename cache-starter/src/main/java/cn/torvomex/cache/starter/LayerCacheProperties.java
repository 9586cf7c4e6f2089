/*
 * Binds Spring Boot properties under the layer-cache prefix into penetration settings, monitor
 * settings and two maps of per-name layer configs, one for a Redis layer and one for a Caffeine
 * layer. getConfig lets callers fetch either map by layer name instead of calling its getter.
 */
package cn.torvomex.cache.starter;

import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.core.conf.CacheLayerConfig;
import cn.torvomex.cache.penetration.conf.CachePenetrationConfig;
import cn.torvomex.cache.starter.conf.MonitorConfig;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "layer-cache")
public class LayerCacheProperties {


    private CachePenetrationConfig penetration = new CachePenetrationConfig();

    /**
     * No default here, unlike penetration and monitor, so both maps stay null until their property
     * groups are set.
     */
    private Map<String, CacheLayerConfig> redis;
    private Map<String, CacheLayerConfig> caffeine;

    private MonitorConfig monitor = new MonitorConfig();

    public Map<String, CacheLayerConfig> getConfig(String layerName) {

        if (CacheConstant.LAYER_REDIS.equals(layerName)) {
            return redis;
        }

        if (CacheConstant.LAYER_CAFFEINE.equals(layerName)) {
            return caffeine;
        }

        // Names matching neither constant yield null, as does a matching layer whose map was never
        // bound, so callers must check.
        return null;

    }

    public CachePenetrationConfig getPenetration() {
        return penetration;
    }

    public Map<String, CacheLayerConfig> getRedis() {
        return redis;
    }

    public Map<String, CacheLayerConfig> getCaffeine() {
        return caffeine;
    }

    public MonitorConfig getMonitor() {
        return monitor;
    }

    public void setPenetration(final CachePenetrationConfig penetration) {
        this.penetration = penetration;
    }

    public void setRedis(final Map<String, CacheLayerConfig> redis) {
        this.redis = redis;
    }

    public void setCaffeine(final Map<String, CacheLayerConfig> caffeine) {
        this.caffeine = caffeine;
    }

    public void setMonitor(final MonitorConfig monitor) {
        this.monitor = monitor;
    }
}
