/*
 * Identifies one metric by its type, group and name.
 */
package io.github.belnorex.monitor.starter.dto.result;

import lombok.Data;

/**
 * 指标项结果
 */
@Data
public class MetricItemResult {

	private String metricType;

	private String metricGroup;

	private String metricName;
}
