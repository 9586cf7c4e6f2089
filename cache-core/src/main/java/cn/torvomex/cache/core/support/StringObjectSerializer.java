/*
 * Encodes any value as UTF-8 text of its String.valueOf form, and decodes bytes back to a String.
 */
package cn.torvomex.cache.core.support;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * describe: UTF-8文本编码
 *
 */
public class StringObjectSerializer implements ObjectSerializer {

    @Override
    public <T> ByteBuffer encode(T value) {
        // A null value is encoded as the text "null".
        return StandardCharsets.UTF_8.encode(String.valueOf(value));
    }

    @Override
    public <T> T decode(ByteBuffer bytes, Class<?> classType) {
        // classType is not used; the result is always a String.
        return (T) StandardCharsets.UTF_8.decode(bytes).toString();
    }
}
