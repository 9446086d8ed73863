/*
 * Resolves handler parameters marked with JsonBody by deserializing the whole request body with
 * YvanUtil.objectMapper into the parameter's declared type, then validating it through a
 * WebDataBinder. Validation errors are rewritten so that each field error's message is prefixed
 * with its ApiModelProperty text and its object name becomes the JSON property name. The
 * BindingResult is stored in the model so that a directly following Errors or BindingResult
 * parameter receives it; without such a parameter, a failed validation throws instead. readBytes
 * is a standalone helper that reads a fixed number of bytes.
 */
package com.torrorex.mvc;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrorex.YvanUtil;
import com.torrorex.mvc.annotation.JsonBody;
import com.torrorex.platform.ReflectUtil;

import io.swagger.annotations.ApiModelProperty;

import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.core.Conventions;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Rest请求json对象参数，注意！
 * BindingResult必须紧跟在@JsonBody参数之后，不然校验失败时直接抛出异常
 */
public class JsonBodyResolver implements HandlerMethodArgumentResolver {


    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // Matches on the annotation alone, so any parameter type can be read from the body.
        return parameter.getParameterAnnotation(JsonBody.class) != null;
    }


    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
        Object requestObj = webRequest.getNativeRequest();
        if (requestObj instanceof HttpServletRequest) {
            HttpServletRequest request = (HttpServletRequest) webRequest.getNativeRequest();
            InputStream is = request.getInputStream();
            try {
                // The body is parsed in one call, so the stream is fully used here; a null result,
                // such as a body of literal null, skips validation below.
                Object arg = YvanUtil.objectMapper.readValue(is, parameter.getParameterType());
                //构建Bind
                String name = Conventions.getVariableNameForParameter(parameter);
                // Conventions derives the name from the parameter type, e.g. a UserForm parameter
                // gives "userForm"; the same name keys the model entry below.
                WebDataBinder binder = binderFactory.createBinder(webRequest, arg, name);
                //校验
                if (arg != null) {
                    // Validation also rewrites the error messages, so the exception thrown below
                    // already carries the enhanced text.
                    validateIfApplicable(binder, parameter);
                    // Errors throw only when the next parameter is not Errors or BindingResult;
                    // otherwise they are left for the handler to inspect.
                    if (binder.getBindingResult().hasErrors() && isBindExceptionRequired(binder, parameter)) {
                        throw new MethodArgumentNotValidException(parameter, binder.getBindingResult());
                    }
                }
                //把校验结果登记到mavContainer，供后面的BindingResult参数取用
                mavContainer.addAttribute(BindingResult.MODEL_KEY_PREFIX + name, binder.getBindingResult());
                return arg;
            } finally {
                if (is != null) {
                    // Closed in finally so the body stream is released even when parsing or
                    // validation throws.
                    is.close();
                }
            }
        } else {
            // Only servlet requests are handled because the body is read through
            // HttpServletRequest.getInputStream.
            throw new IllegalStateException("not HttpServletRequest");
        }
    }

    @SneakyThrows
    private void validateIfApplicable(WebDataBinder binder, MethodParameter parameter) {
        // Stops at the first annotation that triggers validation, so at most one validate call
        // runs per argument.
        for (Annotation ann : parameter.getParameterAnnotations()) {
            //Validated和Valid
            Validated validatedAnn = AnnotationUtils.getAnnotation(ann, Validated.class);
            // Accepts Validated directly or as a meta-annotation, and any annotation whose simple
            // name begins with "Valid", such as javax.validation.Valid.
            if (validatedAnn != null || ann.annotationType().getSimpleName().startsWith("Valid")) {
                // Validated supplies its groups as hints; for other annotations the value
                // attribute is used, which may be null.
                Object hints = (validatedAnn != null ? validatedAnn.value() : AnnotationUtils.getValue(ann));
                // A single hint is wrapped, e.g. one group class becomes a one-element array.
                Object[] validationHints = hints instanceof Object[] ? (Object[]) hints : new Object[]{hints};
                binder.validate(validationHints);
                break;
            }
        }
        //增强校验文本
        Class<?> targetClass = binder.getTarget().getClass();
        BindingResult bindingResult = binder.getBindingResult();
        //兼容swagger
        for (ObjectError objectError : bindingResult.getAllErrors()) {
            if (objectError instanceof FieldError) {
                FieldError error = (FieldError) objectError;
                // Looks up the field by the error's field name on the target's class and its
                // superclasses.
                Field field = ReflectionUtils.findField(targetClass, error.getField());
                ApiModelProperty apiModelProperty = AnnotationUtils.findAnnotation(field, ApiModelProperty.class);
                if (apiModelProperty != null) {
                    // Writes the field directly via ReflectUtil, e.g. the message "must not be
                    // blank" on a field annotated ApiModelProperty("user name") becomes "[user
                    // name] must not be blank".
                    ReflectUtil.setValue(DefaultMessageSourceResolvable.class, error, "defaultMessage", "[" + apiModelProperty.value() + "] " + error.getDefaultMessage());
                }
                JsonProperty jsonProperty = AnnotationUtils.findAnnotation(field, JsonProperty.class);
                if (jsonProperty != null) {
                    // The object name becomes the JsonProperty name, else the Java field name, so
                    // clients see the key they sent rather than the binder name.
                    ReflectUtil.setValue(ObjectError.class, error, "objectName", jsonProperty.value());
                } else {
                    ReflectUtil.setValue(ObjectError.class, error, "objectName", error.getField());
                }
            }
        }
    }

    /**
     * 参数后面没有紧跟Errors/BindingResult时，需要抛出校验异常
     */
    private boolean isBindExceptionRequired(WebDataBinder binder, MethodParameter parameter) {
        // Check for Errors/BindingResult pair
        int i = parameter.getParameterIndex();
        // Checks only the position right after this parameter: for handle(@JsonBody Form f,
        // BindingResult br), index 0 sees BindingResult at index 1 and returns false, but a
        // BindingResult at index 2 would not count.
        Class<?>[] paramTypes = parameter.getMethod().getParameterTypes();
        boolean hasBindingResult = (paramTypes.length > (i + 1) && Errors.class.isAssignableFrom(paramTypes[i + 1]));
        return !hasBindingResult;
    }


    /**
     * 读取指定长度流
     */
    public static byte[] readBytes(InputStream in, int len) {
        // A length of zero or less returns an empty array without touching the stream.
        if (len > 0) {
            byte[] message = new byte[len];
            int count = 0, tmp = 0;
            try {
                while (count != len) {
                    int length = len - count;
                    // read may return fewer bytes than asked, so the loop advances the offset
                    // until len bytes are in.
                    tmp = in.read(message, count, length);
                    if (tmp == -1) {
                        // At end of stream the array is returned as is, with the unread tail left
                        // as zeros; e.g. len 8 with 5 bytes available yields 5 data bytes, then 3
                        // zeros.
                        return message;
                    }
                    count += tmp;
                }
                return message;
            } catch (IOException e) {
                // Wrapped so that callers need not declare IOException.
                throw new UncheckedIOException(e);
            }
        }
        return new byte[0];
    }

}
