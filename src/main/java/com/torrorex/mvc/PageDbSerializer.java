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
    public void serialize(PageDb pagionation, JsonGenerator gen, SerializerProvider serializers) throws IOException, JsonProcessingException {
        Map<String, Object> map = Maps.newLinkedHashMap();
        map.put("pageSize", pagionation.getSize());
        map.put("pageNo", pagionation.getCurrent());
        map.put("next", pagionation.hasNext() ? pagionation.getCurrent() + 1L : pagionation.getCurrent());
        map.put("last", pagionation.getPages());
        map.put("first", 1);
        map.put("prev", pagionation.hasPrevious() ? pagionation.getCurrent() - 1L : pagionation.getCurrent());
        map.put("count", pagionation.getTotal());
        gen.writeObject(map);
    }
}
