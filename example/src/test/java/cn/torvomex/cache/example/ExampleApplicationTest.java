/*
 * Runs the full application on a random port and drives the user endpoints over HTTP, checking
 * Redis directly after each write and delete.
 */
package cn.torvomex.cache.example;

import io.lettuce.core.RedisClient;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExampleApplicationTest {

    @Autowired
    TestRestTemplate rest;

    @Test
    void routesPutGetAndDeleteThroughTheCache() {
        RedisClient client = RedisClient.create("redis://127.0.0.1:6379");
        try {
            // Expects that no "ex1" entry exists yet, so the loader's default answers.
            assertEquals("user-ex1", rest.getForObject("/users/ex1", String.class));
            rest.put("/users/ex1", "Ann");
            // The Redis value is JSON-quoted and stored under the bare id.
            assertEquals("\"Ann\"", client.connect().sync().get("ex1"));
            assertEquals("Ann", rest.getForObject("/users/ex1", String.class));
            rest.delete("/users/ex1");
            assertEquals(0L, client.connect().sync().exists("ex1"));
        } finally {
            // Shutdown sits in finally so the client is released even when an assertion fails.
            client.shutdown();
        }
    }
}
