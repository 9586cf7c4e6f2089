/*
 * Checks that two collection requests are equal when their keys match and not equal when their
 * keys differ.
 */
package cn.torvomex.cache.core.model;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CacheCollectionRequestTest {

    @Test
    void equalOnlyWithTheSameKeys() {
        // Two requests with the same keys and class must be equal, and one with other keys must
        // not.
        CacheCollectionRequest<String, String> ab = new CacheCollectionRequest<>(List.of("a", "b"), String.class);
        assertEquals(ab, new CacheCollectionRequest<>(List.of("a", "b"), String.class));
        assertNotEquals(ab, new CacheCollectionRequest<>(List.of("c"), String.class));
    }
}
