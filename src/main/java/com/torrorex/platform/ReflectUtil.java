/*
 * Writes a field by reflection; getDeclaredField searches only declaringClass, so an inherited
 * field needs its own declaring class passed.
 */
package com.torrorex.platform;

import java.lang.reflect.Field;

public class ReflectUtil {

    /**
     * 设置declaringClass中声明的字段值，允许private和final
     */
    public static void setValue(Class<?> declaringClass, Object target, String fieldName, Object value) throws ReflectiveOperationException {
        Field field = declaringClass.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(target, value);
    }
}
