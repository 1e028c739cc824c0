/*
 * Lombok @Data bean holding the filters for a metric query, with generated accessors, equals,
 * hashCode and toString; only appName is constrained.
 */
package io.github.belnorex.monitor.starter.dto.param;

import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 指标查询参数
 */
@Data
public class MetricQueryParam {

	@NotBlank(message = "appName不能为空")
	private String appName;

	/**
	 * No constraint, so null is accepted here and in the other fields.
	 */
	private String hostIp;

	/**
	 * Metric group
	 */
	private String metricGroup;

	/**
	 * Metric name
	 */
	private String metricName;

	/**
	 * Metric type
	 */
	private String metricType;

	/**
	 * Stat type
	 */
	private String statType;

	/**
	 * Start time
	 */
	private long startTime;

	/**
	 * End time
	 */
	private long endTime;

	/**
	 * Time shift
	 */
	private String timeShift;

	/**
	 * Tag filters: tag key to accepted values
	 */
	private Map<String, List<String>> tagFilters;

	/**
	 * Group by columns
	 */
	private List<String> groupBy;
}
