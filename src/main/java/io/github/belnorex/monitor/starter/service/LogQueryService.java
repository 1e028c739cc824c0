/*
 * Reads stored log records of one app: a page of matching records, and their hit counts over time
 * buckets.
 */
package io.github.belnorex.monitor.starter.service;

import io.github.belnorex.monitor.starter.dto.param.LogQueryParam;
import io.github.belnorex.monitor.starter.dto.result.LogRecordResult;
import io.github.belnorex.monitor.starter.dto.result.MetricSeriesDataResult;
import io.github.belnorex.monitor.starter.web.Page;

/**
 * 日志查询服务
 */
public interface LogQueryService {

    Page<LogRecordResult> queryLogPage(LogQueryParam param);

    MetricSeriesDataResult queryLogHits(LogQueryParam param);
}
