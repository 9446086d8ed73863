/*
 * Holds one shared Jackson ObjectMapper and a toJson helper that rethrows serialization failures
 * unchecked through SneakyThrows.
 */
package com.torrorex;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.SneakyThrows;

public class YvanUtil {
    public static ObjectMapper objectMapper = new ObjectMapper();

    @SneakyThrows
    public static String toJson(Object value) {
        return objectMapper.writeValueAsString(value);
    }
}
