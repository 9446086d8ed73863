/*
 * Response envelope with the same fields and JSON shape as Model, but not related to it by type.
 * Its factories set success together with either data or a message, and its setters return the
 * same instance for chaining.
 */
package com.torrorex.mvc;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.torrorex.mybatis.PageDb;

import io.swagger.annotations.ApiModelProperty;

public class ModelPage<T> {

    /**
     * 成功情况
     */
    public static <T> ModelPage<T> newSuccess(T data) {
        // No null check is made here, so a null data still gives success true, with data omitted
        // from the JSON by the NON_NULL rule.
        return new ModelPage<T>().setData(data).setSuccess(true);
    }

    public static <T> ModelPage<T> newSuccess(PageDb pagination, T data) {
        return new ModelPage<T>().setData(data)
                .setSuccess(true)
                .setPagination(pagination);
    }

    /**
     * 失败情况
     */
    public static <T> ModelPage<T> newFail(String msg) {
        return new ModelPage<T>().setMsg(msg).setSuccess(false);
    }
    /**
     * Success starts false and the message starts empty, so the bare constructor yields a failure
     * with no text.
     */
    @ApiModelProperty(value = "业务是否成功")
    private boolean success = false;//业务是否成功
    @ApiModelProperty(value = "消息提示")
    private String msg = "";//消息提示
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @ApiModelProperty(value = "返回数据")
    private T data; //返回数据
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @ApiModelProperty(value = "分页属性")
    private PageDb pagination;//分页属性

    public ModelPage() {
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Setters return the raw ModelPage type, so the factories' chained result reaches their
     * ModelPage<T> return type through an unchecked conversion.
     */
    public ModelPage setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public String getMsg() {
        return msg;
    }

    public ModelPage setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public T getData() {
        return data;
    }

    public ModelPage setData(T data) {
        this.data = data;
        return this;
    }

    public PageDb getPagination() {
        return pagination;
    }

    public ModelPage setPagination(PageDb pagination) {
        this.pagination = pagination;
        return this;
    }
}
