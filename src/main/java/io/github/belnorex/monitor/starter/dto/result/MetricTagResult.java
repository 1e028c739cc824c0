/*
 * Lists the values for one named tag; Lombok generates the accessors.
 */
package io.github.belnorex.monitor.starter.dto.result;

import java.util.List;

import lombok.Data;

@Data
public class MetricTagResult {
    private String tagName;

    private List<String> tagValues;
}
