/*
 * One value labelled with its statistic type; Number lets any numeric subtype fit.
 */
package io.github.belnorex.monitor.starter.dto.result.common;

import lombok.Data;

@Data
public class MetricValue {
    private String statType;

    private Number value;
}
