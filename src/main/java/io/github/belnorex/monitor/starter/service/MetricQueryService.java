/*
 * Reads stored metric records: a statistic per tag group, time series per bucket, the known metric
 * items, one metric's detail and tags, and the hosts that reported. Series data takes a list of
 * parameter sets and returns all their series together.
 */
package io.github.belnorex.monitor.starter.service;

import io.github.belnorex.monitor.starter.dto.param.MetricQueryParam;
import io.github.belnorex.monitor.starter.dto.result.MetricDetailResult;
import io.github.belnorex.monitor.starter.dto.result.MetricGroupDataResult;
import io.github.belnorex.monitor.starter.dto.result.MetricItemResult;
import io.github.belnorex.monitor.starter.dto.result.MetricSeriesDataResult;
import io.github.belnorex.monitor.starter.dto.result.MetricTagResult;

import java.util.List;

/**
 * 指标查询服务
 */
public interface MetricQueryService {

    List<MetricGroupDataResult> queryMetricGroupData(MetricQueryParam param);

    List<MetricSeriesDataResult> queryMetricSeriesData(List<MetricQueryParam> params);

    List<MetricItemResult> queryMetricItems(MetricQueryParam param);

    MetricDetailResult queryMetricDetail(MetricQueryParam param);

    List<MetricTagResult> queryMetricTags(MetricQueryParam param);

    List<String> queryHostIps(MetricQueryParam param);
}
