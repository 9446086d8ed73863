/*
 * Supplies JsonWapper handler parameters by building one from the raw request body stream, with no
 * validation step. A binder's BindingResult is still registered in the model under the parameter's
 * conventional name. The stream is closed once the wrapper is constructed.
 */
package com.torrorex.mvc;

import com.torrorex.platform.JsonWapper;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.Conventions;
import org.springframework.core.MethodParameter;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

public class JsonWapperResolver implements HandlerMethodArgumentResolver {

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // Exact class comparison, so subclasses of JsonWapper are not matched.
        return parameter.getParameterType() == JsonWapper.class;
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
        HttpServletRequest request = (HttpServletRequest) webRequest.getNativeRequest();
        InputStream is = request.getInputStream();
        try {
            // The stream is closed as soon as this constructor returns, so whatever the wrapper
            // needs from the body has to be read during construction.
            JsonWapper arg = new JsonWapper(is);
            //构建Bind
            String name = Conventions.getVariableNameForParameter(parameter);
            WebDataBinder binder = binderFactory.createBinder(webRequest, arg, name);
            //把绑定结果登记到mavContainer
            mavContainer.addAttribute(BindingResult.MODEL_KEY_PREFIX + name, binder.getBindingResult());
            return arg;
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }
}
