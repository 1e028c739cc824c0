/*
 * The list form of MetricValue: one statistic type with many Number values.
 */
package io.github.belnorex.monitor.starter.dto.result.common;

import java.util.List;

import lombok.Data;

@Data
public class MetricValues {
    private String statType;

    private List<Number> values;
}
