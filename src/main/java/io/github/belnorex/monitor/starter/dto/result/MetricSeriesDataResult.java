/*
 * Carries a series of statistic values for a set of groups, with long times, an interval and a
 * time shift; Lombok @Data generates the accessors.
 */
package io.github.belnorex.monitor.starter.dto.result;

import io.github.belnorex.monitor.starter.dto.result.common.MetricGroup;
import io.github.belnorex.monitor.starter.dto.result.common.MetricValues;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class MetricSeriesDataResult {
    private List<MetricGroup> metricGroups = new ArrayList<>();

    private int interval;

    /**
     * Unlike metricGroups, stays null until it is set.
     */
    private List<Long> times;

    private String timeShift;

    private MetricValues dataset;
}
