/*
 * Resolves parameters annotated with Pd from a single request parameter named by the annotation. A
 * missing or empty value either throws ValidateErrorException when required or is replaced by the
 * annotation's default. The result is then converted to the parameter's type through a
 * WebDataBinder.
 */
package com.torrorex.mvc;

import com.torrorex.mvc.annotation.Pd;

import org.springframework.beans.ConversionNotSupportedException;
import org.springframework.beans.TypeMismatchException;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.annotation.MethodArgumentConversionNotSupportedException;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * 请求参数对象，@Pd
 *
 */
public class QueryParamResolver implements HandlerMethodArgumentResolver {

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return parameter.getParameterAnnotation(Pd.class) != null;
    }


    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
        Pd attr = parameter.getParameterAnnotation(Pd.class);
        // When the name repeats in the request, getParameter returns only the first value.
        Object arg = webRequest.getParameter(attr.name());
        // Null and "" are treated alike; e.g. "?age=" counts as missing.
        if (null == arg || (arg instanceof String && "".equals(arg))) {
            if (attr.required()) {
                // Thrown before conversion, so a blank required parameter never reaches the
                // binder.
                throw new ValidateErrorException(attr.name(), attr.desc());
            } else {
                // 使用缺省值替换null或者空字符串
                arg = attr.defaultValue();
            }
        }
        // A null target is enough because only type conversion is used here, not binding.
        WebDataBinder binder = binderFactory.createBinder(webRequest, null, attr.name());
        try {
            // Conversion uses the binder's registered converters and editors; e.g. "abc" for an
            // Integer parameter fails with TypeMismatchException.
            arg = binder.convertIfNecessary(arg, parameter.getParameterType(), parameter);
        } catch (ConversionNotSupportedException ex) {
            // Both conversion failures are rethrown with the Pd name and the method parameter
            // attached, using the exception types Spring uses for its own request parameters.
            throw new MethodArgumentConversionNotSupportedException(arg, ex.getRequiredType(),
                    attr.name(), parameter, ex.getCause());
        } catch (TypeMismatchException ex) {
            throw new MethodArgumentTypeMismatchException(arg, ex.getRequiredType(),
                    attr.name(), parameter, ex.getCause());
        }
        return arg;
    }
}
