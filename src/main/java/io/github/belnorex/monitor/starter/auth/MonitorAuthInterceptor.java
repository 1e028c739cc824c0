/*
 * Guards monitor endpoints by reading the monitor-token cookie and checking it through
 * TokenManager against the configured web UI username, using the password as the key. A missing or
 * rejected token stops the request and writes a NOT_LOGIN WebResult as JSON, so the controller is
 * never reached.
 */
package io.github.belnorex.monitor.starter.auth;

import com.fasterxml.jackson.databind.json.JsonMapper;

import io.github.belnorex.monitor.starter.web.WebErrorCode;
import io.github.belnorex.monitor.starter.web.WebResult;

import java.util.Objects;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.servlet.HandlerInterceptor;

public class MonitorAuthInterceptor implements HandlerInterceptor {

    /**
     * Both fields default to empty strings when unset, though the interceptor is only registered
     * when a username property exists.
     */
    @Value("${monitor.webui.username:}")
    private String username;

    @Value("${monitor.webui.password:}")
    private String password;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

        String token = getTokenFromCookie(request);

        if (Objects.nonNull(token)
                && TokenManager.validateToken(token, username, password)) {
            return true;
        }

        // Encoding is set before getWriter, since the writer takes its charset when first
        // obtained; the status code is left unchanged.
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json;charset=UTF-8");

        JsonMapper json = new JsonMapper();
        WebResult<Void> error = WebResult.error(WebErrorCode.NOT_LOGIN);
        json.writeValue(response.getWriter(), error);
        return false;
    }

    private String getTokenFromCookie(HttpServletRequest request) {
        // getCookies yields null when the request carries no cookies; the first cookie named
        // monitor-token wins.
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if ("monitor-token".equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }
}
