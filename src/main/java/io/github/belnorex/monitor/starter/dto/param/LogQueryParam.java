package io.github.belnorex.monitor.starter.dto.param;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 日志查询参数
 */
@Data
public class LogQueryParam {

	@NotBlank(message = "appName不能为空")
	private String appName;

	private String hostIp;

	/**
	 * Log level
	 */
	private String level;

	/**
	 * Text the log message contains
	 */
	private String keyword;

	/**
	 * Start time, epoch ms, 0 for unbounded
	 */
	private long startTime;

	/**
	 * End time, epoch ms, 0 for unbounded
	 */
	private long endTime;

	/**
	 * Page number, from 1
	 */
	private int pageNum = 1;

	private int pageSize = 20;
}
