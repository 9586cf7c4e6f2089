/*
 * Starts the Spring Boot application, so the cache starter's annotations are processed on the
 * example's beans.
 */
package cn.torvomex.cache.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 使用缓存starter的示例应用
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
