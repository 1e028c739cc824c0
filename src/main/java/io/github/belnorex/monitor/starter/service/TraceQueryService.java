/*
 * Reads trace records: sampled callstacks that match the parameters, one callstack looked up by
 * trace id and callstack id, and the whole chain of one trace.
 */
package io.github.belnorex.monitor.starter.service;

import io.github.belnorex.monitor.starter.dto.param.TraceQueryParam;
import io.github.belnorex.monitor.starter.dto.result.CallstackResult;
import io.github.belnorex.monitor.starter.dto.result.CallstackSampleResult;
import io.github.belnorex.monitor.starter.dto.result.TraceChainResult;

import java.util.List;

/**
 * 链路追踪查询服务
 */
public interface TraceQueryService {

    List<CallstackSampleResult> sampleCallstacks(TraceQueryParam param);

    CallstackResult queryCallstack(String traceId, String callstackId);

    TraceChainResult queryTraceChain(String traceId);
}
