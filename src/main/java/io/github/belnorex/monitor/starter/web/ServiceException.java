/*
 * Runtime exception for business errors that carries a numeric code and a message; without an
 * explicit code it uses SERVICE_ERROR.
 */
package io.github.belnorex.monitor.starter.web;

/**
 * 业务异常
 */
public class ServiceException extends RuntimeException {
    private int code;
    private String message;

    public ServiceException(String message) {
        super(message);
        this.code = WebErrorCode.SERVICE_ERROR.code();
        this.message = message;
    }

    public ServiceException(WebErrorCode errorCode, String message) {
        super(message);
        this.code = errorCode.code();
        this.message = message;
    }

    /**
     * Takes both its code and its message from the enum constant.
     */
    public ServiceException(WebErrorCode errorCode) {
        super(errorCode.message());
        this.code = errorCode.code();
        this.message = errorCode.message();
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }
}
