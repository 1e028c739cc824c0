package io.github.belnorex.monitor.core.sender.data;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 链路追踪 Span 数据，字段与 dataType=monitor_trace 记录一致。
 */
@Data
public class TraceSpanData {

    private String appName;

    private String hostIp;

    private String hostName;

    /**
     * Span
     */
    private String type;

    private String traceId;

    private String callstackId;

    private String spanId;

    private long duration;

    private int processId;

    private String group;

    private String name;

    private String status;

    /**
     * Epoch milliseconds of the record's _time
     */
    private long timestamp;

    private String message;

    private Map<String, String> tags;

    private Map<String, Object> extras;

    /**
     * Events of this span, in event-id order
     */
    private List<TraceEventData> events;
}
