/*
 * Exposes the monitor web UI's REST API under /api/monitor/. A login endpoint turns accepted
 * credentials into the monitor-token cookie, and query endpoints pass their request bodies or
 * parameters straight to the app, metric, trace and log services, wrapping results with
 * WebResult.success. Exceptions thrown from these handlers are caught locally and returned as a
 * WebResult error carrying the message. The services are field-injected, so the bean created in
 * MonitorAutoConfig gets whatever service beans the context holds.
 */
package io.github.belnorex.monitor.starter.controller;

import io.github.belnorex.monitor.starter.dto.param.LogQueryParam;
import io.github.belnorex.monitor.starter.dto.param.LoginParam;
import io.github.belnorex.monitor.starter.dto.param.MetricQueryParam;
import io.github.belnorex.monitor.starter.dto.param.TraceQueryParam;
import io.github.belnorex.monitor.starter.dto.result.CallstackResult;
import io.github.belnorex.monitor.starter.dto.result.CallstackSampleResult;
import io.github.belnorex.monitor.starter.dto.result.LogRecordResult;
import io.github.belnorex.monitor.starter.dto.result.MetricDetailResult;
import io.github.belnorex.monitor.starter.dto.result.MetricGroupDataResult;
import io.github.belnorex.monitor.starter.dto.result.MetricItemResult;
import io.github.belnorex.monitor.starter.dto.result.MetricSeriesDataResult;
import io.github.belnorex.monitor.starter.dto.result.MetricTagResult;
import io.github.belnorex.monitor.starter.dto.result.TraceChainResult;
import io.github.belnorex.monitor.starter.service.AppQueryService;
import io.github.belnorex.monitor.starter.service.LogQueryService;
import io.github.belnorex.monitor.starter.service.MetricQueryService;
import io.github.belnorex.monitor.starter.service.MonitorLoginService;
import io.github.belnorex.monitor.starter.service.TraceQueryService;
import io.github.belnorex.monitor.starter.web.Page;
import io.github.belnorex.monitor.starter.web.WebResult;

import java.util.List;
import java.util.Objects;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@Validated
@RequestMapping("/api/monitor/")
public class MonitorController {

    @Autowired
    private MonitorLoginService monitorLoginService;

    @Autowired
    private AppQueryService appQueryService;

    @Autowired
    private MetricQueryService metricQueryService;

    @Autowired
    private TraceQueryService traceQueryService;

    @Autowired
    private LogQueryService logQueryService;

    /**
     * Catches every exception from this controller's handlers, including argument binding and
     * validation failures. It logs each one with its stack trace and returns an error result with
     * the exception message, rather than letting Spring render its default error response.
     */
    @ExceptionHandler(Exception.class)
    public WebResult<Void> handleAllException(Exception e) {
        log.error("[monitor] 服务器异常", e);
        return WebResult.error("服务器异常：" + e.getMessage());
    }

    /**
     * 登录
     *
     * @param loginReq 登录信息
     * @return 登录结果
     */
    @PostMapping("login")
    @ResponseBody
    public WebResult<Void> login(@Valid @RequestBody LoginParam loginReq, HttpServletResponse response) {
        // A null result from the service selects the error branch below; any non-null value is
        // sent back unchanged as the cookie value.
        String token = monitorLoginService.login(loginReq);

        if (Objects.nonNull(token)) {
            // The cookie name must match the one MonitorAuthInterceptor reads. Path / makes the
            // browser send it to every /api/monitor endpoint, and HttpOnly keeps it out of page
            // scripts.
            Cookie cookie = new Cookie("monitor-token", token);
            cookie.setHttpOnly(true);
            cookie.setSecure(false);
            cookie.setPath("/");
            // 30天
            cookie.setMaxAge(30 * 24 * 60 * 60);
            // Max age 30 * 24 * 60 * 60 is 2,592,000 seconds; the expiry inside the token is
            // checked separately by TokenManager on each guarded request.
            response.addCookie(cookie);

            return WebResult.success();
        }

        // Reached only when login returned null, so wrong credentials get an error body and no
        // cookie.
        return WebResult.error("用户名或密码错误");
    }

    /**
     * 查询所有的应用名
     *
     * @return 所有应用名的列表
     */
    @GetMapping("app/queryAllAppNames")
    @ResponseBody
    public WebResult<List<String>> queryAllAppNames() {
        return WebResult.success(appQueryService.queryAllAppNames());
    }

    /**
     * 查询指标组数据
     *
     * @param request 查询内容
     * @return 指标数据
     */
    @PostMapping("metric/queryMetricGroupData")
    @ResponseBody
    public WebResult<List<MetricGroupDataResult>> queryMetricGroupData(@Valid @RequestBody MetricQueryParam request) {
        // Every metric endpoint accepts the same MetricQueryParam; which of its fields are used is
        // decided by the service method it reaches.
        return WebResult.success(metricQueryService.queryMetricGroupData(request));
    }

    /**
     * 批量查询指标序列数据
     *
     * @param requests 查询内容列表
     * @return 指标数据列表
     */
    @PostMapping("metric/queryMetricSeriesData")
    @ResponseBody
    public WebResult<List<MetricSeriesDataResult>> queryMetricSeriesData(@Valid @RequestBody List<MetricQueryParam> requests) {
        // The whole list arrives in one body and goes to the service in a single call, so one
        // request fetches several series.
        return WebResult.success(metricQueryService.queryMetricSeriesData(requests));
    }

    /**
     * 查询可用指标项
     *
     * @param request 查询条件
     * @return 指标项列表
     */
    @PostMapping("metric/queryMetricItems")
    @ResponseBody
    public WebResult<List<MetricItemResult>> queryMetricItems(@Valid @RequestBody MetricQueryParam request) {
        return WebResult.success(metricQueryService.queryMetricItems(request));
    }

    /**
     * 查询指标组详情
     *
     * @param request 查询条件
     * @return 指标组详情
     */
    @PostMapping("metric/queryMetricDetail")
    @ResponseBody
    public WebResult<MetricDetailResult> queryMetricDetail(@Valid @RequestBody MetricQueryParam request) {
        return WebResult.success(metricQueryService.queryMetricDetail(request));
    }

    /**
     * 查询指标标签和标签值
     *
     * @param request 查询条件
     * @return 标签列表
     */
    @PostMapping("metric/queryMetricTags")
    @ResponseBody
    public WebResult<List<MetricTagResult>> queryMetricTags(@Valid @RequestBody MetricQueryParam request) {
        return WebResult.success(metricQueryService.queryMetricTags(request));
    }

    /**
     * 查询所有主机 IP
     *
     * @param request 查询条件
     * @return 主机 IP 列表
     */
    @PostMapping("metric/queryHostIps")
    @ResponseBody
    public WebResult<List<String>> queryHostIps(@Valid @RequestBody MetricQueryParam request) {
        return WebResult.success(metricQueryService.queryHostIps(request));
    }

    /**
     * 查询调用栈样本
     *
     * @param request 查询条件
     * @return 调用栈样本结果
     */
    @PostMapping("trace/sampleCallstacks")
    @ResponseBody
    public WebResult<List<CallstackSampleResult>> sampleCallstacks(@Valid @RequestBody TraceQueryParam request) {
        return WebResult.success(traceQueryService.sampleCallstacks(request));
    }

    /**
     * 查询调用栈详情
     *
     * @param traceId 追踪ID
     * @param callstackId 调用栈ID
     * @return 调用栈详情
     */
    @GetMapping("trace/queryCallstack")
    @ResponseBody
    public WebResult<CallstackResult> queryCallStack(@RequestParam String traceId, @RequestParam String callstackId) {
        // Both parameters are required by @RequestParam; a request missing either fails before the
        // service is called and ends in handleAllException.
        return WebResult.success(traceQueryService.queryCallstack(traceId, callstackId));
    }

    /**
     * 查询追踪链
     *
     * @param traceId 追踪ID
     * @return 追踪链结果
     */
    @GetMapping("trace/queryTraceChain")
    @ResponseBody
    public WebResult<TraceChainResult> queryTraceChain(@Valid @RequestParam String traceId) {
        return WebResult.success(traceQueryService.queryTraceChain(traceId));
    }

    /**
     * 查询日志分页
     *
     * @param request 查询条件
     * @return 日志分页结果
     */
    @PostMapping("log/queryLogPage")
    @ResponseBody
    public WebResult<Page<LogRecordResult>> queryLogPage(@Valid @RequestBody LogQueryParam request) {
        // Paging and filter fields travel inside LogQueryParam; the service's Page is returned as
        // is inside the success wrapper.
        return WebResult.success(logQueryService.queryLogPage(request));
    }

    /**
     * 查询日志命中数
     *
     * @param request 查询条件
     * @return 日志命中数结果
     */
    @PostMapping("log/queryLogHits")
    @ResponseBody
    public WebResult<MetricSeriesDataResult> queryLogHits(@Valid @RequestBody LogQueryParam request) {
        // Hit counts come back as a MetricSeriesDataResult, the same type the metric series
        // endpoint returns.
        return WebResult.success(logQueryService.queryLogHits(request));
    }

}
