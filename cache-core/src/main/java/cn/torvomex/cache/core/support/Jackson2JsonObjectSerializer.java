/*
 * Turns objects into JSON bytes with Jackson and back, wrapping Jackson's IOException in
 * UncheckedIOException.
 */
package cn.torvomex.cache.core.support;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

/**
 * describe: JSON对象编码
 *
 */
public class Jackson2JsonObjectSerializer implements ObjectSerializer {

    /**
     * JSON fields that the target class lacks are ignored instead of failing the read.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public <T> ByteBuffer encode(T value) {
        try {
            return ByteBuffer.wrap(mapper.writeValueAsBytes(value));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public <T> T decode(ByteBuffer bytes, Class<?> classType) {
        // Copies only the remaining bytes, and the buffer's position ends at its limit.
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        try {
            return (T) mapper.readValue(data, classType);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
