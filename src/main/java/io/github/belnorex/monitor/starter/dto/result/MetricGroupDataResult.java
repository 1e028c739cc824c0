/*
 * Pairs one statistic value with the groups it describes; Lombok @Data generates the accessors,
 * equals, hashCode and toString.
 */
package io.github.belnorex.monitor.starter.dto.result;

import io.github.belnorex.monitor.starter.dto.result.common.MetricGroup;
import io.github.belnorex.monitor.starter.dto.result.common.MetricValue;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class MetricGroupDataResult {
    /**
     * Starts as an empty list, so it is not null unless a caller sets it so.
     */
    private List<MetricGroup> metricGroups = new ArrayList<>();

    private MetricValue dataset;
}
