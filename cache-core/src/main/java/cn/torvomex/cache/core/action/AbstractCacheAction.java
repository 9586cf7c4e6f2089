/*
 * Common base for every layer's action. cache wraps the layer's own work in a deferred Mono that
 * times it and publishes one event on success or on error. The action's postpone stage then
 * decides how the chain reaches the next layer: reads fall through to it on error, writes continue
 * only after success, and deletes continue whatever happens. Subclasses supply doAction, may wrap
 * it by overriding run, and call expiry to pick a write's duration.
 */
package cn.torvomex.cache.core.action;

import cn.torvomex.cache.annotation.ACTION;
import cn.torvomex.cache.annotation.CachePostpone;
import cn.torvomex.cache.core.CacheAction;
import cn.torvomex.cache.core.CachePostponeProcessor;
import cn.torvomex.cache.core.model.CacheEvent;
import cn.torvomex.cache.core.model.Duration;
import cn.torvomex.cache.core.server.CacheExchange;
import cn.torvomex.cache.core.server.CacheGetExchange;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import reactor.core.publisher.Mono;

/**
 * 各缓存层动作的公共部分：执行本层动作、发布缓存事件，并按动作的延时阶段交给下一层
 *
 * @param <K> key的类型
 * @param <V> value的类型
 * @param <P> 层处理器
 */
public abstract class AbstractCacheAction<K, V, P extends LayerProcessor> implements CacheAction<K, V> {

    /**
     * 延时阶段 -> 交给下一层的方式
     */
    private static final Map<CachePostpone, CachePostponeProcessor<Object, Object>> POSTPONES = new EnumMap<>(CachePostpone.class);

    static {
        // 读：本层未命中或出错时记录本层，再交给下一层
        POSTPONES.put(CachePostpone.FAILURE, (mono, exchange, actions) -> mono.onErrorResume(e -> {
            // The layer is taken from the response before moving on, and only a get exchange keeps
            // the list of layers that failed.
            String layer = exchange.getResponse().getLayer();
            if (exchange instanceof CacheGetExchange) {
                ((CacheGetExchange<Object, Object>) exchange).getErrorLayers().add(layer);
            }
            // The error is dropped, and the next layer's result becomes the result of the read.
            return actions.cache(exchange);
        }));
        // 写：本层成功后交给下一层
        POSTPONES.put(CachePostpone.SUCCESS, (mono, exchange, actions) -> mono.then(Mono.defer(() -> actions.cache(exchange))));
        // 删：无论本层结果如何都交给下一层
        POSTPONES.put(CachePostpone.DOING, (mono, exchange, actions) -> mono.onErrorResume(e -> Mono.empty()).then(Mono.defer(() -> actions.cache(exchange))));
    }

    /**
     * 动作类型
     */
    protected final ACTION action;

    /**
     * 层处理器
     */
    private final P processor;

    /**
     * 域
     */
    protected final String area;

    protected AbstractCacheAction(ACTION action, P processor, String area) {
        this.action = action;
        this.processor = processor;
        this.area = area;
    }

    /**
     * 拿到层处理器
     *
     * @return 处理器
     */
    protected P processor() {
        return processor;
    }

    @Override
    public Mono<Void> cache(CacheExchange<K, V> exchange, CacheActionChain chain) {
        // defer takes the start time and runs the action on each subscription, not when cache is
        // called, so the timing covers only this layer's work.
        Mono<Void> mono = Mono.defer(() -> {
            long tick = System.currentTimeMillis();
            // onErrorMap lets the exchange turn the error into the one seen downstream, tagged
            // with this layer's name, before the failure event is published.
            return run(exchange)
                    .onErrorMap(e -> exchange.failure(processor.name(), e))
                    .doOnSuccess(v -> publish(exchange, true, tick))
                    .doOnError(e -> publish(exchange, false, tick));
        });
        // The double cast adapts the Object-typed table to this action's types; the stage is
        // chosen by the action type.
        CachePostponeProcessor<K, V> postpone = (CachePostponeProcessor<K, V>) (CachePostponeProcessor<?, ?>) POSTPONES.get(action.postpone());
        return postpone.perform(mono, exchange, chain);
    }

    /**
     * 执行本层的动作，缓存层可以在动作前后准备和释放资源
     *
     * @param exchange 交换对象
     * @return result
     */
    protected Mono<Void> run(CacheExchange<K, V> exchange) {
        // The default run adds nothing around doAction; overriding it lets a layer prepare and
        // release resources around each action.
        return doAction(exchange);
    }

    /**
     * 写入的超时：写入时给出的时长，否则为策略中本层的时长；都没有时为null，即不过期
     *
     * @param exchange 交换对象
     * @return 超时
     */
    protected Duration expiry(CacheExchange<K, V> exchange) {
        Long duration = exchange.getRequest().getDuration();
        TimeUnit timeUnit = exchange.getRequest().getTimeUnit();
        // The put's own duration wins; only when it is null do the policy's duration for this
        // layer and the policy's unit apply.
        if (null == duration) {
            duration = exchange.getPolicy().findDuration(processor.name());
            timeUnit = exchange.getPolicy().getTimeUnit();
        }
        // A duration without a unit also yields null, which the caller treats as no expiry. For
        // example, a put of 10 SECONDS on a 100 ms policy gives 10 s, no put duration gives 100
        // ms, and neither gives null.
        return null == duration || null == timeUnit ? null : new Duration(duration, timeUnit);
    }

    /**
     * 本层的具体动作
     *
     * @param exchange 交换对象
     * @return result
     */
    protected abstract Mono<Void> doAction(CacheExchange<K, V> exchange);

    private void publish(CacheExchange<K, V> exchange, boolean success, long tick) {
        // The event carries the policy name, the layer name, the action, the outcome and the
        // milliseconds elapsed since tick.
        processor.eventPublisher().publish(new CacheEvent(exchange.getPolicy().name(), processor.name(), action,
                success, System.currentTimeMillis() - tick));
    }
}
