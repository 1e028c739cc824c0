/*
 * Carries one call stack returned by a query, pairing host and process details with its span list.
 */
package io.github.belnorex.monitor.starter.dto.result;

import io.github.belnorex.monitor.core.sender.data.TraceSpanData;

import java.util.List;

import lombok.Data;

/**
 * 调用栈查询结果
 */
@Data
public class CallstackResult {

	private String appName;

	private String hostIp;

	private String hostName;

	/**
	 * Primitive int, so an unset process id reads as 0.
	 */
	private int processId;

	private String traceId;

	private String callstackId;

	private long duration;

	private long timestamp;

	private List<TraceSpanData> callstack;

}
