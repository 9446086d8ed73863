/*
 * Generic REST response envelope holding a success flag, a message, optional data and optional
 * pagination. It is built through static factories and chainable setters that return the same
 * instance, and data and pagination are left out of the JSON when null.
 */
package com.torrorex.mvc;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.torrorex.mybatis.PageDb;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "Rest返回对象")
public class Model<T> {
    /**
     * 成功情况
     */
    public static <T> Model<T> newSuccess(T data) {
        // A null payload is reported as a failure with the message "数据不存在" rather than as a
        // success with no data.
        if (data == null) {
            return new Model<T>().setSuccess(false).setMsg("数据不存在");
        } else {
            return new Model<T>().setData(data).setSuccess(true);
        }
    }

    /**
     * Unlike the one-argument form, no null check is made here, so a null data still yields
     * success true with data omitted from the JSON.
     */
    public static <T> Model<T> newSuccess(PageDb pagination, T data) {
        return new Model<T>().setData(data)
                .setSuccess(true)
                .setPagination(pagination);
    }

    /**
     * 失败情况
     */
    public static <T> Model<T> newFail(String msg) {
        return new Model<T>().setMsg(msg)
                .setSuccess(false);
    }

    /**
     * A new Model reports failure with an empty message until success is set.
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

    public Model() {
    }

    public boolean isSuccess() {
        return success;
    }

    public Model<T> setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public String getMsg() {
        return msg;
    }

    public Model<T> setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public T getData() {
        return data;
    }

    public Model<T> setData(T data) {
        this.data = data;
        return this;
    }

    public PageDb getPagination() {
        return pagination;
    }

    public Model<T> setPagination(PageDb pagination) {
        this.pagination = pagination;
        return this;
    }
}
