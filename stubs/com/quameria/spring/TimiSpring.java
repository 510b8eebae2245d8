package com.quameria.spring;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Stand-in for the maker's TimiSpring helper: reads the current HTTP request.
 */
public final class TimiSpring {

    /**
     * The request header that carries the login token.
     */
    public static final String TOKEN_HEADER = "Token";

    private TimiSpring() {
    }

    /**
     * @return the current request, or null outside a request
     */
    public static HttpServletRequest getRequest() {
        return RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes ? attributes.getRequest() : null;
    }

    /**
     * @return the login token of the current request, or null when there is none
     */
    public static String getToken() {
        HttpServletRequest request = getRequest();
        return request == null ? null : request.getHeader(TOKEN_HEADER);
    }

    /**
     * @return the address the current request came from, or null outside a request
     */
    public static String getRequestIP() {
        HttpServletRequest request = getRequest();
        return request == null ? null : request.getRemoteAddr();
    }
}
