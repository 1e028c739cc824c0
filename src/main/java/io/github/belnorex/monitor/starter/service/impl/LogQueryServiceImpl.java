/*
 * Answers log queries against VictoriaLogs. filter builds one LogsQL filter over the app's
 * monitor_log stream, narrowed by host, level and message text, and both queries append pipes to
 * it. queryLogPage runs a count query and a sorted, offset page query over the same range;
 * queryLogHits lets TimeBuckets choose the buckets and fills in a count per bucket. Any failure is
 * logged and rethrown as ServiceException.
 */
package io.github.belnorex.monitor.starter.service.impl;

import com.fasterxml.jackson.databind.JsonNode;

import io.github.belnorex.monitor.core.victorialogs.VictoriaLogsClient;
import io.github.belnorex.monitor.core.victorialogs.query.QueryWrapper;
import io.github.belnorex.monitor.starter.dto.param.LogQueryParam;
import io.github.belnorex.monitor.starter.dto.result.LogRecordResult;
import io.github.belnorex.monitor.starter.dto.result.MetricSeriesDataResult;
import io.github.belnorex.monitor.starter.dto.result.common.MetricValues;
import io.github.belnorex.monitor.starter.service.LogQueryService;
import io.github.belnorex.monitor.starter.web.Page;
import io.github.belnorex.monitor.starter.web.ServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class LogQueryServiceImpl implements LogQueryService {

    @Autowired
    private VictoriaLogsClient client;

    @Override
    public Page<LogRecordResult> queryLogPage(LogQueryParam param) {
        try {
            String filter = filter(param);
            // A stats pipe without a by clause yields one row holding the count of all matching
            // records, so a limit of 1 suffices.
            List<JsonNode> totals = client.queryRows(filter + " | stats count() as total", param.getStartTime(), param.getEndTime(), 1L);
            // Newest first; pageNum counts from 1.
            String query = String.format("%s | sort by (_time) desc offset %d limit %d",
                    filter, (long) (param.getPageNum() - 1) * param.getPageSize(), param.getPageSize());
            // With pageNum 3 and pageSize 20 the offset is (3 - 1) * 20 = 40, giving rows 41 to
            // 60; the long cast makes that product a long. A field missing from a row reads as
            // empty text through path().
            List<LogRecordResult> records = client.queryRows(query, param.getStartTime(), param.getEndTime(), param.getPageSize()).stream()
                    .map(row -> {
                        LogRecordResult record = new LogRecordResult();
                        record.setAppName(row.path("appName").asText());
                        record.setHostIp(row.path("hostIp").asText());
                        record.setHostName(row.path("hostName").asText());
                        record.setLevel(row.path("level").asText());
                        record.setMessage(row.path("_msg").asText());
                        record.setTimestamp(TimeBuckets.toMillis(row.get("_time")));
                        return record;
                    })
                    .collect(Collectors.toList());
            Page<LogRecordResult> page = new Page<>();
            page.setPageNum(param.getPageNum());
            page.setPageSize(param.getPageSize());
            // When the count query returns no row, the total is 0.
            page.setTotal(totals.isEmpty() ? 0L : totals.get(0).path("total").asLong());
            page.setRecords(records);
            return page;
        } catch (Exception e) {
            log.error("Monitor log queryLogPage error", e);
            throw new ServiceException("查询VictoriaLogs失败");
        }
    }

    @Override
    public MetricSeriesDataResult queryLogHits(LogQueryParam param) {
        try {
            String filter = filter(param);
            // A shift of 0 is passed because log hits have no time shift; TimeBuckets supplies the
            // range, interval and bucket times.
            TimeBuckets buckets = TimeBuckets.of(client, filter, param.getStartTime(), param.getEndTime(), 0L);
            String query = filter + " | stats by (" + buckets.byField(0L) + ") count() as hits";
            // Each bucket starts at 0 rather than null, so a bucket without a row shows zero hits;
            // there is one slot per bucket time.
            List<Number> values = new ArrayList<>(Collections.nCopies(buckets.times.size(), (Number) 0L));
            // The query uses the bucket range rather than the param's range, and its row limit is
            // the number of buckets.
            for (JsonNode row : client.queryRows(query, buckets.start, buckets.end, buckets.times.size())) {
                // A negative index means the row matches no bucket time, so it is dropped.
                int index = buckets.index(row, 0L);
                if (index >= 0) {
                    values.set(index, row.path("hits").asLong());
                }
            }
            MetricValues dataset = new MetricValues();
            dataset.setStatType("count");
            dataset.setValues(values);
            MetricSeriesDataResult result = new MetricSeriesDataResult();
            result.setInterval(buckets.interval);
            result.setTimes(buckets.times);
            result.setDataset(dataset);
            return result;
        } catch (Exception e) {
            log.error("Monitor log queryLogHits error", e);
            throw new ServiceException("查询VictoriaLogs失败");
        }
    }

    /**
     * The app's log records narrowed by host, level and the text the message contains.
     */
    private String filter(LogQueryParam param) {
        // Each condition is added only when its value is set; the keyword uses isNotEmpty, so a
        // keyword made only of spaces still filters, while a blank host or level does not.
        QueryWrapper queryWrapper = QueryWrapper.create()
                .andExact("hostIp", param.getHostIp(), StringUtils.isNotBlank(param.getHostIp()))
                .andExact("level", param.getLevel(), StringUtils.isNotBlank(param.getLevel()))
                .andContains("_msg", param.getKeyword(), StringUtils.isNotEmpty(param.getKeyword()));
        return String.format("_stream:{dataType=monitor_log, appName=%s} %s",
                QueryWrapper.quoteValue(param.getAppName()), queryWrapper.toSQL());
    }
}
