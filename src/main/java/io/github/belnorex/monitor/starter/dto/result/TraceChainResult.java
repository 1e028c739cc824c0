/*
 * Groups the spans of one trace id with its duration and timestamp; Lombok generates the accessors
 * and equality.
 */
package io.github.belnorex.monitor.starter.dto.result;

import io.github.belnorex.monitor.core.sender.data.TraceSpanData;

import java.util.List;

import lombok.Data;

@Data
public class TraceChainResult {
  private String traceId;

  private long duration;

  private long timestamp;

    private List<TraceSpanData> chain;
}
