/*
 * MyBatis-Plus page of untyped records, built from a page number and a page size.
 */
package com.torrorex.mybatis;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

/**
 * 分页对象
 */
public class PageDb extends Page<Object> {

    public PageDb(long current, long size) {
        super(current, size);
    }
}
