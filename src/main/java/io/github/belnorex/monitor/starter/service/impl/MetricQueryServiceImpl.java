/*
 * Answers metric queries against VictoriaLogs by building LogsQL over the app's monitor_metric
 * stream. filter turns the param's host, metric type, group, name and tag filters into the base
 * filter. Each public query appends stats, uniq or field_names pipes to it and runs through rows,
 * which caps the result at LIMIT and turns any failure into ServiceException. groupBy keys become
 * tags.<key> fields, statType picks the stats function, and timeShift moves the queried range back
 * by a fixed amount.
 */
package io.github.belnorex.monitor.starter.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.belnorex.monitor.core.victorialogs.VictoriaLogsClient;
import io.github.belnorex.monitor.core.victorialogs.query.QueryWrapper;
import io.github.belnorex.monitor.starter.dto.param.MetricQueryParam;
import io.github.belnorex.monitor.starter.dto.result.MetricDetailResult;
import io.github.belnorex.monitor.starter.dto.result.MetricGroupDataResult;
import io.github.belnorex.monitor.starter.dto.result.MetricItemResult;
import io.github.belnorex.monitor.starter.dto.result.MetricSeriesDataResult;
import io.github.belnorex.monitor.starter.dto.result.MetricTagResult;
import io.github.belnorex.monitor.starter.dto.result.common.MetricGroup;
import io.github.belnorex.monitor.starter.dto.result.common.MetricTag;
import io.github.belnorex.monitor.starter.dto.result.common.MetricValue;
import io.github.belnorex.monitor.starter.dto.result.common.MetricValues;
import io.github.belnorex.monitor.starter.service.MetricQueryService;
import io.github.belnorex.monitor.starter.web.ServiceException;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class MetricQueryServiceImpl implements MetricQueryService {

    /**
     * The row cap passed with each query sent through rows.
     */
    private static final long LIMIT = 10000L;

    /**
     * statType to the LogsQL stats function computed over value.
     */
    private static final Map<String, String> STAT_FUNCTIONS = new HashMap<>();

    static {
        // count counts records and ignores value; the other functions aggregate the value field.
        STAT_FUNCTIONS.put("count", "count()");
        STAT_FUNCTIONS.put("sum", "sum(value)");
        STAT_FUNCTIONS.put("avg", "avg(value)");
        STAT_FUNCTIONS.put("min", "min(value)");
        STAT_FUNCTIONS.put("max", "max(value)");
    }

    /**
     * One whole number followed by one unit letter, s, m, h or d, such as 30m or 1d; mixed units
     * or a space between the number and the unit do not match.
     */
    private static final Pattern TIME_SHIFT = Pattern.compile("(\\d+)([smhd])");

    @Autowired
    private VictoriaLogsClient client;

    /**
     * Maps rows onto result classes, and supplies an empty row when a stats query returns none.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public List<MetricGroupDataResult> queryMetricGroupData(MetricQueryParam param) {
        // An unknown statType throws here, before any query runs.
        String stat = statFunction(param.getStatType());
        long shift = shiftMillis(param.getTimeShift());
        List<String> groupFields = groupFields(param);
        // Without groupBy, the stats pipe has no by clause and yields one row for all matching
        // records; with groupBy, it yields one row per distinct tag combination, sorted by those
        // tags.
        String by = groupFields.isEmpty() ? "" : " by (" + String.join(", ", groupFields) + ")";
        String sort = groupFields.isEmpty() ? "" : " | sort by (" + String.join(", ", groupFields) + ")";
        // For example, statType avg with groupBy [env] gives: filter | stats by ("tags.env")
        // avg(value) as value | sort by ("tags.env").
        String query = filter(param) + " | stats" + by + " " + stat + " as value" + sort;
        List<MetricGroupDataResult> results = new ArrayList<>();
        // Both ends move back by the shift: start 7200000 with a 1h shift queries from 3600000. An
        // open start stays 0, and an open end becomes now less the shift.
        for (JsonNode row : rows("queryMetricGroupData", query, shifted(param.getStartTime(), shift), shiftedEnd(param.getEndTime(), shift))) {
            MetricGroupDataResult result = new MetricGroupDataResult();
            result.setMetricGroups(metricGroups(param, row));
            MetricValue value = new MetricValue();
            value.setStatType(param.getStatType());
            // number gives null for a missing or non-numeric value.
            value.setValue(number(row.get("value")));
            result.setDataset(value);
            results.add(result);
        }
        return results;
    }

    @Override
    public List<MetricSeriesDataResult> queryMetricSeriesData(List<MetricQueryParam> params) {
        List<MetricSeriesDataResult> results = new ArrayList<>();
        // The series of each param are appended in param order.
        for (MetricQueryParam param : params) {
            results.addAll(querySeries(param));
        }
        return results;
    }

    /**
     * One series per combination of the groupBy tags' values; without groupBy always one.
     */
    private List<MetricSeriesDataResult> querySeries(MetricQueryParam param) {
        String stat = statFunction(param.getStatType());
        long shift = shiftMillis(param.getTimeShift());
        List<String> groupFields = groupFields(param);
        String filter = filter(param);
        TimeBuckets buckets;
        try {
            // The shift goes to TimeBuckets.of and to byField and index below, while the query
            // itself runs from buckets.start and buckets.end less the shift.
            buckets = TimeBuckets.of(client, filter, param.getStartTime(), param.getEndTime(), shift);
        } catch (IOException e) {
            log.error("Monitor metric queryMetricSeriesData error", e);
            throw new ServiceException("查询VictoriaLogs失败");
        }
        // The bucket field comes first in the by list, ahead of the group fields, so each row
        // holds one bucket of one group.
        List<String> by = new ArrayList<>(groupFields);
        by.add(0, buckets.byField(shift));
        String sort = groupFields.isEmpty() ? "" : " | sort by (" + String.join(", ", groupFields) + ")";
        String query = filter + " | stats by (" + String.join(", ", by) + ") " + stat + " as value" + sort;

        Map<List<String>, MetricSeriesDataResult> series = new LinkedHashMap<>();
        // Without groupBy, the single series exists before any row is read, so it is returned with
        // all-null values even when nothing matches; grouped series appear only for groups that
        // have rows.
        if (groupFields.isEmpty()) {
            series.put(Collections.emptyList(), newSeries(param, Collections.emptyList(), buckets));
        }
        for (JsonNode row : rows("queryMetricSeriesData", query, buckets.start - shift, buckets.end - shift)) {
            List<MetricGroup> groups = metricGroups(param, row);
            // The series key is the list of group values in groupBy order; a missing tag reads as
            // empty text, so rows lacking that tag share one series.
            List<String> key = groups.stream().map(MetricGroup::getGroupValue).collect(Collectors.toList());
            // The first row of a new group creates its series; later rows of that group fill
            // further buckets.
            MetricSeriesDataResult result = series.computeIfAbsent(key, k -> newSeries(param, groups, buckets));
            // Rows whose bucket index is negative are dropped.
            int index = buckets.index(row, shift);
            if (index >= 0) {
                result.getDataset().getValues().set(index, number(row.get("value")));
            }
        }
        // Series keep the order in which their groups first appeared, which follows the sort by
        // group fields.
        return new ArrayList<>(series.values());
    }

    /**
     * Every series of one param shares the same times list and interval from buckets but gets its
     * own values list of one null per bucket, so a bucket without a row stays null.
     */
    private MetricSeriesDataResult newSeries(MetricQueryParam param, List<MetricGroup> groups, TimeBuckets buckets) {
        MetricSeriesDataResult result = new MetricSeriesDataResult();
        result.setMetricGroups(groups);
        result.setInterval(buckets.interval);
        result.setTimes(buckets.times);
        result.setTimeShift(param.getTimeShift());
        MetricValues values = new MetricValues();
        values.setStatType(param.getStatType());
        values.setValues(new ArrayList<>(Collections.nCopies(buckets.times.size(), (Number) null)));
        result.setDataset(values);
        return result;
    }

    @Override
    public List<MetricItemResult> queryMetricItems(MetricQueryParam param) {
        // uniq gives one row per distinct combination of metric type, group and name, and
        // convertValue maps those fields onto MetricItemResult by name.
        String query = filter(param) + " | uniq by (metricType, metricGroup, metricName) | sort by (metricType, metricGroup, metricName)";
        return rows("queryMetricItems", query, param.getStartTime(), param.getEndTime()).stream()
                .map(row -> objectMapper.convertValue(row, MetricItemResult.class))
                .collect(Collectors.toList());
    }

    @Override
    public MetricDetailResult queryMetricDetail(MetricQueryParam param) {
        MetricDetailResult result = new MetricDetailResult();
        result.setMetricType(param.getMetricType());
        result.setMetricGroup(param.getMetricGroup());
        result.setMetricName(param.getMetricName());
        // One stats row holding the newest record's _time and the record count.
        String query = filter(param) + " | stats max(_time) as latestTime, count() as count";
        List<JsonNode> rows = rows("queryMetricDetail", query, param.getStartTime(), param.getEndTime());
        // When no row comes back, an empty object node makes count read 0 and latestTime null.
        JsonNode row = rows.isEmpty() ? objectMapper.createObjectNode() : rows.get(0);
        result.setCount(row.path("count").asLong());
        result.setLatestTime(row.hasNonNull("latestTime") ? TimeBuckets.toMillis(row.get("latestTime")) : null);
        // The tags come from queryMetricTags and are converted into MetricTag objects by matching
        // property names.
        result.setTags(objectMapper.convertValue(queryMetricTags(param), new TypeReference<List<MetricTag>>() { }));
        return result;
    }

    @Override
    public List<String> queryHostIps(MetricQueryParam param) {
        // The distinct hostIp values are sorted as strings, not numerically.
        String query = filter(param) + " | uniq by (hostIp)";
        return rows("queryHostIps", query, param.getStartTime(), param.getEndTime()).stream()
                .map(row -> row.path("hostIp").asText())
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Each tag key of the matching records with its distinct values, sorted by key and value.
     */
    @Override
    public List<MetricTagResult> queryMetricTags(MetricQueryParam param) {
        String filter = filter(param);
        List<MetricTagResult> tags = new ArrayList<>();
        // Only names starting with tags. are used, and each costs one more query for its values.
        for (JsonNode field : rows("queryMetricTags", filter + " | field_names | sort by (name)", param.getStartTime(), param.getEndTime())) {
            String name = field.path("name").asText();
            if (!name.startsWith("tags.")) {
                continue;
            }
            // The field name is quoted so that any character in a tag key stays part of the name.
            String quoted = QueryWrapper.quoteValue(name);
            // For tags.env this gives: filter "tags.env":* | uniq by ("tags.env") | sort by
            // ("tags.env"), where :* keeps only records in which the field is set.
            String query = filter + " " + quoted + ":* | uniq by (" + quoted + ") | sort by (" + quoted + ")";
            List<String> values = rows("queryMetricTags", query, param.getStartTime(), param.getEndTime()).stream()
                    .map(row -> row.path(name).asText())
                    .collect(Collectors.toList());
            // field_names may list a field of the same storage block that no matching record has.
            if (!values.isEmpty()) {
                MetricTagResult tag = new MetricTagResult();
                // substring(5) drops the five characters of the tags. prefix.
                tag.setTagName(name.substring(5));
                tag.setTagValues(values);
                tags.add(tag);
            }
        }
        return tags;
    }

    /**
     * The app's metric records narrowed by the param's non-blank filters and tag filters.
     */
    private String filter(MetricQueryParam param) {
        // Each exact filter is added only for a non-blank value.
        QueryWrapper queryWrapper = QueryWrapper.create()
                .andExact("hostIp", param.getHostIp(), StringUtils.isNotBlank(param.getHostIp()))
                .andExact("metricType", param.getMetricType(), StringUtils.isNotBlank(param.getMetricType()))
                .andExact("metricGroup", param.getMetricGroup(), StringUtils.isNotBlank(param.getMetricGroup()))
                .andExact("metricName", param.getMetricName(), StringUtils.isNotBlank(param.getMetricName()));
        // Each tag key with a non-empty value list adds a tags.<key>:in(...) filter that matches
        // any listed value; keys with a null or empty list are skipped.
        if (param.getTagFilters() != null) {
            param.getTagFilters().forEach((key, values) -> {
                if (!CollectionUtils.isEmpty(values)) {
                    queryWrapper.andIn("tags." + key, values);
                }
            });
        }
        // The appName is quoted into the stream selector, and the wrapper's filters follow it
        // after a space.
        return String.format("_stream:{dataType=monitor_metric, appName=%s} %s",
                QueryWrapper.quoteValue(param.getAppName()), queryWrapper.toSQL());
    }

    /**
     * start and end pass through unchanged, where 0 leaves a bound open; job only labels the error
     * log.
     */
    private List<JsonNode> rows(String job, String query, long start, long end) {
        try {
            return client.queryRows(query, start, end, LIMIT);
        } catch (Exception e) {
            log.error("Monitor metric {} error", job, e);
            throw new ServiceException("查询VictoriaLogs失败");
        }
    }

    /**
     * The quoted tags.&lt;key&gt; field of each groupBy key.
     */
    private static List<String> groupFields(MetricQueryParam param) {
        // A null or empty groupBy means no grouping.
        if (CollectionUtils.isEmpty(param.getGroupBy())) {
            return Collections.emptyList();
        }
        // groupBy [env, region] gives "tags.env" and "tags.region", quoted for the by and sort
        // clauses.
        return param.getGroupBy().stream().map(key -> QueryWrapper.quoteValue("tags." + key)).collect(Collectors.toList());
    }

    /**
     * Each groupBy key is read back from the row under its unquoted tags.<key> name, in groupBy
     * order; a missing value reads as empty text.
     */
    private static List<MetricGroup> metricGroups(MetricQueryParam param, JsonNode row) {
        List<MetricGroup> groups = new ArrayList<>();
        if (!CollectionUtils.isEmpty(param.getGroupBy())) {
            for (String key : param.getGroupBy()) {
                MetricGroup group = new MetricGroup();
                group.setGroupName(key);
                group.setGroupValue(row.path("tags." + key).asText());
                groups.add(group);
            }
        }
        return groups;
    }

    private static String statFunction(String statType) {
        // A null statType also finds no function, so it throws like an unknown one.
        String function = STAT_FUNCTIONS.get(statType);
        if (function == null) {
            throw new ServiceException("不支持的统计类型：" + statType);
        }
        return function;
    }

    /**
     * Milliseconds of a time shift such as 30m or 1d; 0 when blank.
     */
    private static long shiftMillis(String timeShift) {
        if (StringUtils.isBlank(timeShift)) {
            return 0L;
        }
        // Surrounding spaces are trimmed before matching; a number too long for a long makes
        // parseLong throw NumberFormatException.
        Matcher matcher = TIME_SHIFT.matcher(timeShift.trim());
        if (!matcher.matches()) {
            throw new ServiceException("不支持的时间偏移：" + timeShift);
        }
        List<TimeUnit> units = Arrays.asList(TimeUnit.SECONDS, TimeUnit.MINUTES, TimeUnit.HOURS, TimeUnit.DAYS);
        // 30m matches 30 and m; m is index 1 in smhd, which picks MINUTES, and toMillis(30) gives
        // 1800000.
        return units.get("smhd".indexOf(matcher.group(2))).toMillis(Long.parseLong(matcher.group(1)));
    }

    private static long shifted(long time, long shift) {
        // An open start of 0 stays 0. A shift larger than the time gives a negative value, which
        // the client's start > 0 check treats as unbounded.
        return time > 0 ? time - shift : 0L;
    }

    /**
     * An unbounded end is now, so a shifted one is now less the shift.
     */
    private static long shiftedEnd(long end, long shift) {
        // With no shift, an open end stays 0; with end 0 and a 1h shift, the query ends at now
        // minus 3600000 ms.
        return end > 0 || shift == 0 ? shifted(end, shift) : System.currentTimeMillis() - shift;
    }

    /**
     * A stats value as a number; null where there is none, such as the NaN of an empty avg.
     */
    private static Number number(JsonNode value) {
        try {
            // The value is parsed from its text form, so NaN, empty text or a JSON null (text
            // "null") fails to parse and yields null.
            return value == null ? null : new BigDecimal(value.asText());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
