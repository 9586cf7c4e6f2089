/*
 * Checked exception carrying only a message, so throwing methods must declare or catch it.
 */
package cn.torvomex.cache.starter.exception;

public class LackOfCacheLayerPropertiesException extends Exception {

    private static final long serialVersionUID = -1933316798996441387L;

    public LackOfCacheLayerPropertiesException(String msg) {
        super(msg);
    }
}
