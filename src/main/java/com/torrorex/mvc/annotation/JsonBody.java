package com.torrorex.mvc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.validation.annotation.Validated;

/**
 * 使用此注解修饰方法参数，表示此参数以JSON形式封装
 * */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Validated
public @interface JsonBody {

    /**
     * 参数名称，默认为空
     * */
    String value() default "";

    /*
    * 标志 参数是否必须存在
    * */
    boolean required() default true;
}
