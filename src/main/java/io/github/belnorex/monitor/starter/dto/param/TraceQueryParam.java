/*
 * Lombok @Data bean holding the filters for a trace query; appName is the only validated field.
 */
package io.github.belnorex.monitor.starter.dto.param;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 链路追踪查询参数
 */
@Data
public class TraceQueryParam {

	@NotBlank(message = "appName不能为空")
	private String appName;

	/**
	 * Optional; it has no constraint, so null is allowed.
	 */
	private String hostIp;

	/**
	 * Span group
	 */
	private String spanGroup;

	/**
	 * Span name
	 */
	private String spanName;

	/**
	 * Start time
	 */
	private long startTime;

	/**
	 * End time
	 */
	private long endTime;

	/**
	 * Status filter
	 */
	private String status;

}
