package cn.torvomex.cache.core.atomic;

import cn.torvomex.cache.core.Counter;
import cn.torvomex.cache.core.action.LayerProcessor;

/**
 * base counter support
 */
public abstract class BaseCounter<P extends LayerProcessor> implements Counter {

    /**
     * 层操作器
     */
    private final P processor;

    /**
     * 计数器的域
     */
    private final String area;

    /**
     * 初始化计数器
     *
     * @param processor 层处理器
     * @param area 计数器的域
     */
    public BaseCounter(P processor, String area) {
        // Processor and area are fixed for the counter's lifetime; subclasses read them through
        // the accessors below, with no null check.
        this.processor = processor;
        this.area = area;
    }

    /**
     * 拿到层的处理器
     *
     * @return 处理器
     */
    protected P processor() {
        return processor;
    }

    /**
     * 拿到层的域
     *
     * @return 域名称
     */
    protected String area() {
        return this.area;
    }

}
