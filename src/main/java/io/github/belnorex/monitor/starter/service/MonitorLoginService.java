package io.github.belnorex.monitor.starter.service;

import io.github.belnorex.monitor.starter.dto.param.LoginParam;

/**
 * 登录服务
 */
public interface MonitorLoginService {

    /**
     * @return the token for the cookie, or null when the username or password is wrong
     */
    String login(LoginParam param);
}
