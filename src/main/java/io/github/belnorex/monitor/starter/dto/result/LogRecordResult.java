/*
 * One log record for the caller: its app and host, level, message and epoch-millisecond time.
 */
package io.github.belnorex.monitor.starter.dto.result;

import lombok.Data;

/**
 * 日志记录结果
 */
@Data
public class LogRecordResult {

	private String appName;

	private String hostIp;

	private String hostName;

	private String level;

	private String message;

	/**
	 * Epoch milliseconds
	 */
	private long timestamp;
}
