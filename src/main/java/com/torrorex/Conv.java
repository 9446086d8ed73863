/*
 * Static helpers that turn loosely typed values into int or String, mapping null to 0 or to an
 * empty string.
 */
package com.torrorex;

/**
 * 类型转换
 */
public class Conv {

    /**
     * 转为int，null为0
     */
    public static int NI(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.parseInt(value.toString().trim());
    }

    /**
     * 转为String，null为空字符串
     */
    public static String NS(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * 转为int，为空或不是数字时返回缺省值
     */
    public static int asInteger(String value, int defaultValue) {
        try {
            // A null value fails on trim and bad text fails in parseInt; both are
            // RuntimeExceptions, so either one yields defaultValue.
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
