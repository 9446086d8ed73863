/*
 * Builds a PageDb handler argument from the "rows" and "page" request parameters, passing 10 and 1
 * to Conv.asInteger as the fallbacks.
 */
package com.torrorex.mvc;

import com.torrorex.Conv;
import com.torrorex.mybatis.PageDb;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * 封装分页，注意：分页属性名定义为：
 * rows(每页显示行)、
 * page(当前页)
 *
 */
public class PageDbResolver implements HandlerMethodArgumentResolver {

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // Exact type match, so only PageDb parameters themselves are supplied here.
        return parameter.getParameterType() == PageDb.class;
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
                                  NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
        int limit = Conv.asInteger(webRequest.getParameter("rows"), 10);
        int page = Conv.asInteger(webRequest.getParameter("page"), 1);
        // The constructor takes the page first, then the row limit; e.g. page=3&rows=20 yields new
        // PageDb(3, 20).
        return new PageDb(page,limit);
    }
}
