package io.github.belnorex.monitor.starter.service.impl;

import com.fasterxml.jackson.databind.JsonNode;

import io.github.belnorex.monitor.core.victorialogs.VictoriaLogsClient;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * The time buckets of a series, shared by the metric series and the log hits: an interval of at
 * least 60 seconds that keeps the range within about a hundred buckets, each starting at start +
 * i * interval and before end.
 */
class TimeBuckets {

    private static final int MAX_POINTS = 100;

    final long start;

    final long end;

    final int interval;

    final List<Long> times = new ArrayList<>();

    TimeBuckets(long start, long end) {
        this.start = start;
        this.end = end;
        this.interval = (int) Math.max(60, (end - start + MAX_POINTS * 1000L - 1) / (MAX_POINTS * 1000L));
        for (long time = start; time < end || times.isEmpty(); time += interval * 1000L) {
            times.add(time);
        }
    }

    /**
     * Buckets for the filter's records in start..end (epoch ms), read shift ms back: an unbounded
     * end is now, an unbounded start is the time of the earliest record.
     */
    static TimeBuckets of(VictoriaLogsClient client, String filter, long start, long end, long shift) throws IOException {
        long to = end > 0 ? end : System.currentTimeMillis();
        long from = start;
        if (from <= 0) {
            List<JsonNode> rows = client.queryRows(filter + " | stats min(_time) as earliest", 0L, to - shift, 1L);
            from = rows.isEmpty() || !rows.get(0).hasNonNull("earliest") ? to : toMillis(rows.get(0).get("earliest")) + shift;
        }
        return new TimeBuckets(from, to);
    }

    /**
     * The stats-by field that cuts records read shift ms back into these buckets.
     */
    String byField(long shift) {
        long step = interval * 1000L;
        return "_time:" + interval + "s offset " + Math.floorMod(shift - start, step) + "ms";
    }

    /**
     * The index of the bucket that a row of {@link #byField} belongs to, or -1 when it lies outside.
     */
    int index(JsonNode row, long shift) {
        long index = Math.floorDiv(toMillis(row.get("_time")) + shift - start, interval * 1000L);
        return index >= 0 && index < times.size() ? (int) index : -1;
    }

    static long toMillis(JsonNode time) {
        return Instant.parse(time.asText()).toEpochMilli();
    }
}
