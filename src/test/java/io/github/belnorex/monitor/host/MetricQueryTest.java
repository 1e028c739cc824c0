/*
 * Checks the metric endpoints on the records put in before each test, one ingest call per minute.
 * The group tests compute one stat per group or per tag filter. The series tests fill buckets from
 * the range start, group them and time-shift them. The last test lists metric items, details, tag
 * values and hosts.
 */
package io.github.belnorex.monitor.host;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Two hosts, each with jvm/memory/used once a minute for six minutes (host 1: area heap, 10..15;
 * host 2: area nonheap, 100..105), and jvm/thread/count of 7 with state live on host 1.
 */
class MetricQueryTest extends HostTestSupport {

    @BeforeEach
    void putRecords() {
        for (int minute = 0; minute < 6; minute++) {
            // Memory records are at second minute * 60 + 5 and thread records at + 6. So each of
            // minutes 0 to 5 holds one record of every kind, and the last memory record is at 305
            // s.
            ingest(metric(minute * 60 + 5, "10.0.0.1", "memory", "used", 10 + minute, "tags.area", "heap"),
                    metric(minute * 60 + 5, "10.0.0.2", "memory", "used", 100 + minute, "tags.area", "nonheap"),
                    metric(minute * 60 + 6, "10.0.0.1", "thread", "count", 7, "tags.state", "live"));
        }
    }

    @Test
    void groupDataComputesTheStatPerGroup() {
        JsonNode grouped = post("metric/queryMetricGroupData", param("metricName", "used", "statType", "avg",
                "groupBy", Collections.singletonList("area"))).path("data");
        // Heap's 10 to 15 average 12.5, and nonheap's 100 to 105 average 102.5.
        assertThat(grouped).extracting(entry -> entry.path("metricGroups").get(0).path("groupValue").asText()
                + "=" + entry.path("dataset").path("value").asDouble()).containsExactly("heap=12.5", "nonheap=102.5");

        JsonNode filtered = post("metric/queryMetricGroupData", param("metricName", "used", "statType", "max",
                "tagFilters", Collections.singletonMap("area", Collections.singletonList("heap")))).path("data");
        assertThat(filtered).hasSize(1);
        // A tag filter with no groupBy gives one ungrouped entry, so metricGroups is empty and max
        // is heap's 15.
        assertThat(filtered.get(0).path("metricGroups")).isEmpty();
        assertThat(filtered.get(0).path("dataset").path("value").asDouble()).isEqualTo(15.0);

        JsonNode count = post("metric/queryMetricGroupData", param("hostIp", "10.0.0.1", "metricGroup", "thread", "statType", "count"));
        // count is the number of thread records on host 1, six, not their value of 7.
        assertThat(count.path("data").get(0).path("dataset").path("value").asInt()).isEqualTo(6);
    }

    @Test
    void groupDataRejectsUnknownStatAndBlankApp() {
        // median is not an accepted statType, and a blank app name is refused like an empty one.
        assertThat(post("metric/queryMetricGroupData", param("statType", "median")).path("code").asInt()).isEqualTo(400);
        assertThat(post("metric/queryMetricGroupData", param("appName", " ", "statType", "sum")).path("code").asInt()).isEqualTo(400);
    }

    @Test
    void seriesDataFillsBucketsFromTheRangeStart() {
        JsonNode series = post("metric/queryMetricSeriesData", Collections.singletonList(param("metricName", "used", "statType", "sum",
                "startTime", base, "endTime", base + 600000))).path("data");
        assertThat(series).hasSize(1);
        assertThat(series.get(0).path("interval").asInt()).isEqualTo(60);
        assertThat(series.get(0).path("times")).extracting(JsonNode::asLong).containsExactly(base, base + 60000, base + 120000,
                base + 180000, base + 240000, base + 300000, base + 360000, base + 420000, base + 480000, base + 540000);
        // Each minute's sum adds both hosts, from 10 + 100 = 110 up to 15 + 105 = 120. The four
        // minutes after the last record are null here, where log hits give 0.
        assertThat(series.get(0).path("dataset").path("values")).extracting(JsonNode::asText)
                .containsExactly("110", "112", "114", "116", "118", "120", "null", "null", "null", "null");
    }

    @Test
    void seriesDataGroupsAndShifts() {
        // 240000 ms gives four 60 s buckets, so each area shows its first four values.
        JsonNode grouped = post("metric/queryMetricSeriesData", Collections.singletonList(param("metricName", "used", "statType", "max",
                "groupBy", Collections.singletonList("area"), "startTime", base, "endTime", base + 240000))).path("data");
        assertThat(grouped).extracting(entry -> entry.path("metricGroups").get(0).path("groupValue").asText()
                + entry.path("dataset").path("values")).containsExactly("heap[10,11,12,13]", "nonheap[100,101,102,103]");

        // The window two minutes back, reported in the asked window's times.
        JsonNode shifted = post("metric/queryMetricSeriesData", Collections.singletonList(param("metricName", "used", "statType", "sum",
                "startTime", base + 120000, "endTime", base + 360000, "timeShift", "2m"))).path("data").get(0);
        // 2m moves the read window back to base .. base + 240000. Its sums 110 to 116 are reported
        // at times from base + 120000.
        assertThat(shifted.path("times").get(0).asLong()).isEqualTo(base + 120000);
        assertThat(shifted.path("timeShift").asText()).isEqualTo("2m");
        assertThat(shifted.path("dataset").path("values").toString()).isEqualTo("[110,112,114,116]");
    }

    @Test
    void itemsDetailTagsAndHostsListWhatTheRecordsHold() {
        // One item per metric group and name, however many records or hosts report it.
        assertThat(post("metric/queryMetricItems", param()).path("data")).extracting(item -> item.path("metricGroup").asText()
                + "/" + item.path("metricName").asText()).containsExactly("memory/used", "thread/count");

        JsonNode detail = post("metric/queryMetricDetail", param("metricType", "jvm", "metricGroup", "memory", "metricName", "used")).path("data");
        // 12 is six minutes times two hosts, and latestTime is the last memory record, at 305 s.
        assertThat(detail.path("count").asLong()).isEqualTo(12);
        assertThat(detail.path("latestTime").asLong()).isEqualTo(base + 305000);
        // Only area shows, since state belongs to thread/count. Each value is listed once.
        assertThat(detail.path("tags").toString()).isEqualTo("[{\"tagName\":\"area\",\"tagValues\":[\"heap\",\"nonheap\"]}]");

        JsonNode none = post("metric/queryMetricDetail", param("metricName", "none")).path("data");
        assertThat(none.path("count").asLong()).isZero();
        // With no matching records, count is 0 and latestTime is JSON null rather than 0.
        assertThat(none.path("latestTime").isNull()).isTrue();
        assertThat(none.path("tags")).isEmpty();

        // Lists the tags of all the app's metrics, each with its distinct values.
        assertThat(post("metric/queryMetricTags", param()).path("data")).extracting(tag -> tag.path("tagName").asText()
                + tag.path("tagValues")).containsExactly("area[\"heap\",\"nonheap\"]", "state[\"live\"]");
        assertThat(post("metric/queryHostIps", param()).path("data")).extracting(JsonNode::asText)
                .isEqualTo(Arrays.asList("10.0.0.1", "10.0.0.2"));
    }

    /**
     * Values are sent as strings, and the tag's name, such as tags.area, is passed as a field
     * name.
     */
    private Map<String, Object> metric(int second, String hostIp, String group, String name, int value, String tag, String tagValue) {
        return record("monitor_metric", second, hostIp, "metricType", "jvm", "metricGroup", group, "metricName", name,
                "value", String.valueOf(value), tag, tagValue);
    }
}
