/*
 * Serves user names over REST through a two-layer cache field: GET reads with a fallback loader,
 * PUT writes and DELETE removes, each returning a reactive result. A separate report endpoint is
 * guarded by a per-id concurrency annotation.
 */
package cn.torvomex.cache.example;

import cn.torvomex.cache.annotation.CacheBean;
import cn.torvomex.cache.annotation.CacheConstant;
import cn.torvomex.cache.core.Cache;
import cn.torvomex.cache.spring.annotation.ConcurrencyApi;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * 用户名缓存：caffeine 60秒，redis 600秒；未命中时由加载器给出
 */
@RestController
@RequestMapping("/users")
public class UserController {

    @CacheBean(layer = {CacheConstant.LAYER_CAFFEINE, CacheConstant.LAYER_REDIS}, expire = {60, 600})
    private Cache<String, String> names;

    @GetMapping("/{id}")
    public Mono<String> get(@PathVariable String id) {
        // On a miss the loader builds the value from the key, so id "ex1" yields "user-ex1".
        return names.get(id, key -> "user-" + key);
    }

    @PutMapping("/{id}")
    public Mono<Boolean> put(@PathVariable String id, @RequestBody String name) {
        return names.put(id, name);
    }

    @DeleteMapping("/{id}")
    public Mono<Long> delete(@PathVariable String id) {
        return names.delete(id);
    }

    /**
     * 同一个id同时只允许一个请求
     */
    @ConcurrencyApi(value = "#id", timeout = 10000)
    @GetMapping("/{id}/report")
    public String report(@PathVariable String id) throws InterruptedException {
        // The three-second sleep keeps a call busy long enough for a second request with the same
        // id to meet the per-id guard within the 10-second timeout.
        Thread.sleep(3000);
        return "report of " + id;
    }
}
