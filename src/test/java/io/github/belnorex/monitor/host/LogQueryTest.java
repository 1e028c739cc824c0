/*
 * Checks the log page and log hits endpoints against the ten records put in before each test. The
 * page test reads newest first and pages with pageNum. The filter test counts matches by level,
 * host and keyword and expects 400 for a blank app. The hits test checks bucket width and counts
 * for a bounded range, an unbounded range and a day.
 */
package io.github.belnorex.monitor.host;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Ten log records, "order 0" to "order 9", thirty seconds apart from second 7: every third one an
 * ERROR ("failed"), the others INFO ("placed"); even ones from 10.0.0.1, odd ones from 10.0.0.2.
 */
class LogQueryTest extends HostTestSupport {

    @BeforeEach
    void putRecords() {
        ingest(IntStream.range(0, 10).mapToObj(i -> {
            // i % 2 picks the host and i % 3 the level, so i = 0, 3, 6 and 9 are ERROR: the four
            // the level filter expects.
            Map<String, Object> log = record("monitor_log", 30 * i + 7, "10.0.0." + (1 + i % 2), "level", i % 3 == 0 ? "ERROR" : "INFO");
            log.put("_msg", "order " + i + (i % 3 == 0 ? " failed" : " placed"));
            return log;
        }).toArray(Map[]::new));
    }

    @Test
    void logPageIsNewestFirstWithTheTotalOfAllMatches() {
        JsonNode first = post("log/queryLogPage", param("pageSize", 4)).path("data");
        assertThat(first.path("total").asLong()).isEqualTo(10);
        assertThat(first.path("records")).extracting(record -> record.path("message").asText())
                .containsExactly("order 9 failed", "order 8 placed", "order 7 placed", "order 6 failed");
        JsonNode record = first.path("records").get(0);
        // Record 9 is at second 30 * 9 + 7 = 277, hence base + 277000. Odd i puts it on host
        // 10.0.0.2.
        assertThat(record.path("hostName").asText() + " " + record.path("level").asText() + " " + record.path("timestamp").asLong())
                .isEqualTo("host-10.0.0.2 ERROR " + (base + 277000));

        JsonNode last = post("log/queryLogPage", param("pageSize", 4, "pageNum", 3)).path("data");
        // With four per page, page 3 holds only the ninth and tenth newest records, orders 1 and
        // 0.
        assertThat(last.path("records")).extracting(r -> r.path("message").asText()).containsExactly("order 1 placed", "order 0 failed");
    }

    @Test
    void logPageFiltersByLevelHostAndKeyword() {
        assertThat(post("log/queryLogPage", param("level", "ERROR")).path("data").path("total").asLong()).isEqualTo(4);
        // The odd host holds orders 1, 3, 5, 7 and 9, and only "order 5 placed" contains "der 5",
        // so the keyword matches a substring.
        JsonNode matches = post("log/queryLogPage", param("hostIp", "10.0.0.2", "keyword", "der 5")).path("data");
        assertThat(matches.path("records")).extracting(r -> r.path("message").asText()).containsExactly("order 5 placed");
        assertThat(post("log/queryLogPage", param("appName", "")).path("code").asInt()).isEqualTo(400);
    }

    @Test
    void logHitsCountTheMatchesPerBucket() {
        JsonNode hits = post("log/queryLogHits", param("startTime", base, "endTime", base + 600000)).path("data");
        // 600000 ms over 100 buckets is 6 s, which is raised to the 60 s minimum, giving ten
        // buckets.
        assertThat(hits.path("interval").asInt()).isEqualTo(60);
        assertThat(hits.path("times").get(9).asLong()).isEqualTo(base + 540000);
        // The records fall two per minute at seconds 7 to 277, leaving the last five buckets at
        // zero.
        assertThat(hits.path("dataset").path("values").toString()).isEqualTo("[2,2,2,2,2,0,0,0,0,0]");

        // Unbounded, the range starts at the earliest match: INFO at seconds 37, 67, 127, 157, 217, 247.
        JsonNode info = post("log/queryLogHits", param("level", "INFO")).path("data");
        assertThat(info.path("times").get(0).asLong()).isEqualTo(base + 37000);
        assertThat(info.path("dataset").path("values").toString()).startsWith("[2,1,1,2,0,");

        // A day keeps the series within a hundred buckets.
        JsonNode day = post("log/queryLogHits", param("startTime", base - 86400000L + 600000, "endTime", base + 600000)).path("data");
        // 86400000 ms divided by 100 is exactly 864 s, so there are 100 buckets.
        assertThat(day.path("interval").asInt()).isEqualTo(864);
        assertThat(day.path("times")).hasSize(100);
    }
}
