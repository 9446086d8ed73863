/*
 * Jackson serializer that writes PageDb as a flat object of navigation values. The static MODEL
 * module carries it, so registering MODEL on an ObjectMapper switches PageDb output to this shape.
 */
package com.torrorex.mvc;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.collect.Maps;
import com.torrorex.mybatis.PageDb;

import java.io.IOException;
import java.util.Map;

/**
 * 用于封装分页对象序列
 *
 */
public class PageDbSerializer extends JsonSerializer<PageDb> {
    public static final SimpleModule MODEL = new SimpleModule();//分页Model

    static {
        MODEL.addSerializer(PageDb.class, new PageDbSerializer());
    }

    @Override
    public void serialize(PageDb pagination, JsonGenerator gen, SerializerProvider serializers) throws IOException, JsonProcessingException {
        // A linked map keeps the keys in insertion order in the JSON.
        Map<String, Object> map = Maps.newLinkedHashMap();
        map.put("pageSize", pagination.getSize());
        map.put("pageNo", pagination.getCurrent());
        // next and prev fall back to the current page at the edges: at current 3, next is 4 when
        // hasNext is true and 3 otherwise, and prev is likewise 2 or 3.
        map.put("next", pagination.hasNext() ? pagination.getCurrent() + 1L : pagination.getCurrent());
        map.put("last", pagination.getPages());
        // first is always the constant 1.
        map.put("first", 1);
        map.put("prev", pagination.hasPrevious() ? pagination.getCurrent() - 1L : pagination.getCurrent());
        map.put("count", pagination.getTotal());
        gen.writeObject(map);
    }
}
