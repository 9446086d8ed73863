/*
 * Operation-result envelope fixed to Object data. Its factories fill in the success flag and a
 * default message such as "操作成功" or "操作失败", optionally with a row count, a list of row maps or any
 * data.
 */
package com.torrorex.mvc;

import io.swagger.annotations.ApiModel;

import java.util.List;
import java.util.Map;

/**
 * 用于封装json返回对象
 *
 */
@ApiModel(value = "返回操作结果")
public class ModelOps extends Model<Object> {

    /**
     * 成功情况
     */
    public static ModelOps newSuccess() {
        // Separate statements are used because the inherited setSuccess and setData return Model,
        // not ModelOps.
        ModelOps ops = new ModelOps();
        ops.setSuccess(true);
        ops.setMsg("操作成功");
        return ops;
    }

    public static ModelOps newSuccess(Integer rowAffect) {
        ModelOps ops = new ModelOps();
        ops.setSuccess(true);
        ops.setMsg("操作成功");
        // For example, newSuccess(3) gives success true, message "操作成功" and data 3.
        ops.setData(rowAffect);
        return ops;
    }

    public static ModelOps newSuccess(List<Map<String, Object>> data) {
        ModelOps ops = new ModelOps();
        ops.setSuccess(true);
        ops.setMsg("操作成功");
        ops.setData(data);
        return ops;
    }

    /**
     * 失败情况
     */
    public static ModelOps newFail() {
        ModelOps ops = new ModelOps();
        ops.setSuccess(false);
        ops.setMsg("操作失败");
        return ops;
    }

    public static ModelOps newFail(String msg) {
        ModelOps ops = new ModelOps();
        ops.setSuccess(false);
        ops.setMsg(msg);
        return ops;
    }

    public static ModelOps newFail(String msg, Object data) {
        ModelOps ops = new ModelOps();
        ops.setSuccess(false);
        ops.setMsg(msg);
        ops.setData(data);
        return ops;
    }

    public ModelOps() {
    }

    @Override
    public ModelOps setMsg(String msg){
        // The cast holds because super returns this, which is a ModelOps; overriding lets a chain
        // started from setMsg keep the subtype.
        return (ModelOps) super.setMsg(msg);
    }
}
