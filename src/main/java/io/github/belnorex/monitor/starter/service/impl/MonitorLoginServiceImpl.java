/*
 * Checks the submitted username and password against the two configured web UI properties. When
 * both match, it asks TokenManager for a token built from them; any mismatch returns null.
 */
package io.github.belnorex.monitor.starter.service.impl;

import io.github.belnorex.monitor.starter.auth.TokenManager;
import io.github.belnorex.monitor.starter.dto.param.LoginParam;
import io.github.belnorex.monitor.starter.service.MonitorLoginService;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class MonitorLoginServiceImpl implements MonitorLoginService {

    @Value("${monitor.webui.username:}")
    private String username;

    @Value("${monitor.webui.password:}")
    private String password;

    /**
     * The token lives as long as the cookie: 30 days.
     */
    @Override
    public String login(LoginParam param) {
        // Objects.equals lets a request with a missing username or password compare without a
        // NullPointerException. Both values must match exactly, case included.
        if (Objects.equals(param.getUsername(), username) && Objects.equals(param.getPassword(), password)) {
            return TokenManager.generateToken(username, password, 30);
        }
        return null;
    }
}
