/*
 * Fixed pairs of code and message for web responses; the codes match HTTP status values.
 */
package io.github.belnorex.monitor.starter.web;

public enum WebErrorCode {
    /**
     * 成功
     */
    SUCCESS(200, "成功"),
    /**
     * 业务异常
     */
    SERVICE_ERROR(400, "业务异常"),
    /**
     * 登录信息失效，请重新登录
     */
    NOT_LOGIN(401, "登录信息失效，请重新登录"),
    /**
     * 没有权限，请联系管理员
     */
    NOT_AUTHZ(403, "没有权限，请联系管理员"),
    /**
     * 系统错误
     */
    SYSTEM_ERROR(500, "系统错误"),
    ;

    private int code;
    private String message;

    WebErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * ServiceException reads this value to fill its own code.
     */
    public int code() {
        return code;
    }

    public String message() {
        return message;
    }
}
