/*
 * Wires the monitor web UI into a servlet Spring application when monitor.enabled is true. It
 * declares the VictoriaLogs client built from monitor.host and monitor.port, plus the controller,
 * the login and query services, and the auth interceptor. Each of these is skipped when a bean of
 * the same type is already defined elsewhere. The interceptor only joins the MVC chain when a web
 * UI username is configured, so without one the monitor endpoints are reachable without a token.
 */
package io.github.belnorex.monitor.starter;

import io.github.belnorex.monitor.core.victorialogs.VictoriaLogsClient;
import io.github.belnorex.monitor.starter.auth.MonitorAuthInterceptor;
import io.github.belnorex.monitor.starter.controller.MonitorController;
import io.github.belnorex.monitor.starter.service.AppQueryService;
import io.github.belnorex.monitor.starter.service.LogQueryService;
import io.github.belnorex.monitor.starter.service.MetricQueryService;
import io.github.belnorex.monitor.starter.service.MonitorLoginService;
import io.github.belnorex.monitor.starter.service.TraceQueryService;
import io.github.belnorex.monitor.starter.service.impl.AppQueryServiceImpl;
import io.github.belnorex.monitor.starter.service.impl.LogQueryServiceImpl;
import io.github.belnorex.monitor.starter.service.impl.MetricQueryServiceImpl;
import io.github.belnorex.monitor.starter.service.impl.MonitorLoginServiceImpl;
import io.github.belnorex.monitor.starter.service.impl.TraceQueryServiceImpl;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Eager creation holds even when the application turns on global lazy initialization. With
 * proxyBeanMethods off, beans must reach each other through method parameters rather than by
 * calling these methods.
 */
@Lazy(false)
@Configuration(proxyBeanMethods = false)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnProperty(name = "monitor.enabled", havingValue = "true")
public class MonitorAutoConfig {

    /**
     * Defaults to localhost, and the port below to 9428, when unset; both only feed the
     * VictoriaLogsClient constructor.
     */
    @Value("${monitor.host:localhost}")
    private String host;

    @Value("${monitor.port:9428}")
    private int port;

    /**
     * 如果监控服务设定了用户名才去把此拦截器注册进去。
     */
    @Bean
    @ConditionalOnProperty(name = "monitor.webui.username")
    public WebMvcConfigurer monitorWebMvcConfigurer(MonitorAuthInterceptor monitorAuthInterceptor) {
        // A property condition without havingValue matches when monitor.webui.username is present
        // and not "false". The interceptor arrives as a parameter, so a user-supplied
        // MonitorAuthInterceptor replaces the default one here too.
        return new WebMvcConfigurer() {
            @Override
            public void addInterceptors(InterceptorRegistry registry) {
                // Every path under /api/monitor is guarded except login, which must stay reachable
                // so a client without the cookie can obtain one.
                registry.addInterceptor(monitorAuthInterceptor)
                        .addPathPatterns("/api/monitor/**")
                        .excludePathPatterns("/api/monitor/login");
            }
        };
    }

    @Bean
    @ConditionalOnMissingBean
    public MonitorAuthInterceptor monitorAuthInterceptor() {
        return new MonitorAuthInterceptor();
    }

    @Bean
    @ConditionalOnMissingBean
    public VictoriaLogsClient victoriaLogsClient() {
        return new VictoriaLogsClient(host, port);
    }

    @Bean
    @ConditionalOnMissingBean
    public MonitorController monitorMvcResource() {
        return new MonitorController();
    }

    @Bean
    @ConditionalOnMissingBean
    public MonitorLoginService monitorLoginService() {
        return new MonitorLoginServiceImpl();
    }

    @Bean
    @ConditionalOnMissingBean
    public AppQueryService appQueryService() {
        return new AppQueryServiceImpl();
    }

    @Bean
    @ConditionalOnMissingBean
    public LogQueryService logQueryService() {
        return new LogQueryServiceImpl();
    }

    @Bean
    @ConditionalOnMissingBean
    public MetricQueryService metricQueryService() {
        return new MetricQueryServiceImpl();
    }

    @Bean
    @ConditionalOnMissingBean
    public TraceQueryService traceQueryService() {
        return new TraceQueryServiceImpl();
    }
}
