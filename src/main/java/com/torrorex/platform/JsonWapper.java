/*
 * Reads a JSON object body into a map once, at construction, using the shared ObjectMapper from
 * YvanUtil, then answers key lookups; a missing key gives null.
 */
package com.torrorex.platform;

import com.fasterxml.jackson.core.type.TypeReference;
import com.torrorex.YvanUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * 请求体json对象
 */
public class JsonWapper {
    private final Map<String, Object> map;

    public JsonWapper(InputStream is) throws IOException {
        this.map = YvanUtil.objectMapper.readValue(is, new TypeReference<Map<String, Object>>() {
        });
    }

    public Object get(String key) {
        return map.get(key);
    }
}
