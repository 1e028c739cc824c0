/*
 * One group name paired with its value, as a Lombok data object.
 */
package io.github.belnorex.monitor.starter.dto.result.common;

import lombok.Data;

@Data
public class MetricGroup {
    private String groupName;

    private String groupValue;
}
