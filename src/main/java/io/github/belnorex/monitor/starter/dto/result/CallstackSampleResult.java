/*
 * Identifies one sampled call stack by trace id, callstack id and duration.
 */
package io.github.belnorex.monitor.starter.dto.result;

import lombok.Data;

/**
 * 调用栈样本结果
 */
@Data
public class CallstackSampleResult {

	private String traceId;

	private String callstackId;

	private long duration;

}
