package io.github.belnorex.monitor.core.sender.data;

import java.util.Map;

import lombok.Data;

/**
 * 链路追踪 Event 数据，字段与 dataType=monitor_trace 记录一致，挂在 spanId 所指的 Span 下。
 */
@Data
public class TraceEventData {

    private String appName;

    private String hostIp;

    private String hostName;

    /**
     * Event
     */
    private String type;

    private String traceId;

    private String callstackId;

    private String spanId;

    private String eventId;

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
}
