/*
 * Same shape as MetricTagResult: a tag name and its list of values.
 */
package io.github.belnorex.monitor.starter.dto.result.common;

import java.util.List;

import lombok.Data;

@Data
public class MetricTag {
    private String tagName;

    private List<String> tagValues;
}
