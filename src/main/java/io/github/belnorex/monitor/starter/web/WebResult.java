/*
 * Builds the uniform response envelope, and every factory goes through of to set the code and
 * message. Only success(T) also sets data, so error results carry null data. error(String) keeps
 * SERVICE_ERROR's code but uses the caller's message.
 */
package io.github.belnorex.monitor.starter.web;

import lombok.Data;

/**
 * 接口统一返回结果
 */
@Data
public class WebResult<T> {

    private int code;

    private String message;

    private T data;

    public static <T> WebResult<T> success() {
        // Passes null data on, so the envelope still carries SUCCESS's code and message.
        return success(null);
    }

    public static <T> WebResult<T> success(T data) {
        WebResult<T> result = of(WebErrorCode.SUCCESS.code(), WebErrorCode.SUCCESS.message());
        result.setData(data);
        return result;
    }

    public static <T> WebResult<T> error(WebErrorCode errorCode) {
        return of(errorCode.code(), errorCode.message());
    }

    /**
     * Carries SERVICE_ERROR's code with the given message.
     */
    public static <T> WebResult<T> error(String message) {
        return of(WebErrorCode.SERVICE_ERROR.code(), message);
    }

    private static <T> WebResult<T> of(int code, String message) {
        WebResult<T> result = new WebResult<>();
        result.setCode(code);
        result.setMessage(message);
        return result;
    }
}
