/*
 * Describes one metric by type, group, name and tags.
 */
package io.github.belnorex.monitor.starter.dto.result;

import io.github.belnorex.monitor.starter.dto.result.common.MetricTag;

import java.util.List;

import lombok.Data;

/**
 * 指标详情结果
 */
@Data
public class MetricDetailResult {

	private String metricType;

	private String metricGroup;

	private String metricName;

	private List<MetricTag> tags;

	/**
	 * Boxed Long, so latestTime and count stay null when unset rather than 0.
	 */
	private Long latestTime;

	private Long count;

}
