package com.torrorex.mvc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 使用此注解修饰方法参数，表示此参数取自请求参数
 * */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Pd {

    /**
     * 参数名称
     * */
    String name();

    /**
     * 参数描述
     * */
    String desc() default "";

    /**
     * 参数是否必须存在
     * */
    boolean required() default true;

    /**
     * 参数缺省值
     * */
    String defaultValue() default "";
}
