/*
 * Unchecked exception signalling that a required field was blank. It has the fixed message
 * "不允许为空!" and carries the field's name and description for error reporting.
 */
package com.torrorex.mvc;

/**
 * 校验异常
 *
 */
@SuppressWarnings("serial")
public class ValidateErrorException extends RuntimeException {

    /**
     * 字段名称
     */
    private final String propertyName;

    /**
     * 字段描述
     */
    private final String propertyDesc;

    /**
     * 输出错误参数
     */
    public ValidateErrorException(String propertyName, String propertyDesc) {
        super("不允许为空!");
        this.propertyName = propertyName;
        this.propertyDesc = propertyDesc;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getPropertyDesc() {
        return propertyDesc;
    }
}
