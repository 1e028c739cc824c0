/*
 * Looks up trace records stored in VictoriaLogs and turns them into result objects: ranked
 * callstack samples, a single callstack, or a whole trace chain. Each public method builds a
 * LogsQL query string, sends it through the client and splits the text reply into one JSON record
 * per line. buildSpanDataList serves both detail queries: it turns each Span or Event line into a
 * data object, orders spans by their dash-separated ids and attaches each span's events. Every
 * failure inside a public method is logged and rethrown as a ServiceException.
 */
package io.github.belnorex.monitor.starter.service.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.belnorex.monitor.core.sender.data.TraceEventData;
import io.github.belnorex.monitor.core.sender.data.TraceSpanData;
import io.github.belnorex.monitor.core.victorialogs.VictoriaLogsClient;
import io.github.belnorex.monitor.core.victorialogs.query.QueryWrapper;
import io.github.belnorex.monitor.starter.dto.param.TraceQueryParam;
import io.github.belnorex.monitor.starter.dto.result.CallstackResult;
import io.github.belnorex.monitor.starter.dto.result.CallstackSampleResult;
import io.github.belnorex.monitor.starter.dto.result.TraceChainResult;
import io.github.belnorex.monitor.starter.service.TraceQueryService;
import io.github.belnorex.monitor.starter.web.ServiceException;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class TraceQueryServiceImpl implements TraceQueryService {

    @Autowired
    private VictoriaLogsClient client;
    /**
     * Shared by all methods; unknown JSON properties are ignored, so records may carry more fields
     * than the target classes declare.
     */
    private final ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public List<CallstackSampleResult> sampleCallstacks(TraceQueryParam param) {
        List<CallstackSampleResult> traceList = new ArrayList<>();
        try {
            // Each filter is added only when its parameter is not blank, so an empty parameter
            // widens the search rather than matching an empty value.
            QueryWrapper queryWrapper = QueryWrapper.create()
                    .and("hostIp", param.getHostIp(), StringUtils.isNotBlank(param.getHostIp()))
                    .and("group", param.getSpanGroup(), StringUtils.isNotBlank(param.getSpanGroup()))
                    .and("name", param.getSpanName(), StringUtils.isNotBlank(param.getSpanName()))
                    .and("status", param.getStatus(), StringUtils.isNotBlank(param.getStatus()));
            // Only traceId, callstackId and duration are kept, and rows come longest duration
            // first, so the slowest callstacks lead the list.
            String query = String.format("_stream:{dataType=monitor_trace, appName=%s} %s | fields traceId, callstackId, duration | sort by (duration) desc",
                    QueryWrapper.quoteValue(param.getAppName()), queryWrapper.toSQL());
            final String resp = client.queryData(query, param.getStartTime(), param.getEndTime(), 500L);
            // A blank reply yields an empty list, not an error.
            if (StringUtils.isBlank(resp)) {
                return Collections.emptyList();
            }
            // The reply holds one JSON object per line; blank lines, including a trailing one, are
            // skipped.
            String[] lines = resp.split("\n");
            for (String line : lines) {
                line = line.trim();
                if (StringUtils.isEmpty(line)) {
                    continue;
                }
                CallstackSampleResult trace = objectMapper.readValue(line, CallstackSampleResult.class);
                traceList.add(trace);
            }
            return traceList;
        } catch (Exception e) {
            // Any exception, including a JSON parse error on one line, discards the whole result
            // and surfaces as a ServiceException carrying the SERVICE_ERROR code.
            log.error("Monitor trace sampleTrace error", e);
            throw new ServiceException("查询VictoriaLogs失败");
        }
    }

    @Override
    public CallstackResult queryCallstack(String traceId, String callstackId) {
        try {
            // Both ids must match exactly, which narrows the trace to the spans and events of a
            // single callstack.
            QueryWrapper queryWrapper = QueryWrapper.create()
                    .andExact("traceId", traceId)
                    .andExact("callstackId", callstackId);
            String query = String.format("_stream:{dataType=monitor_trace} %s | sort by (_time) asc", queryWrapper.toSQL());
            final String resp = client.queryData(query, 0L, 0L, 1000L);
            // A blank reply returns null, while a reply with no Span lines returns an empty
            // result, so callers must handle both cases.
            if (StringUtils.isBlank(resp)) {
                return null;
            }
            List<TraceSpanData> spans = buildSpanDataList(resp);
            CallstackResult result = new CallstackResult();
            if (CollectionUtils.isEmpty(spans)) {
                return result;
            }
            // The header fields come from the first span after sorting by id, not from the
            // earliest record by time. For example, with spans "1" and "1-1", "1" is chosen.
            TraceSpanData rootSpan = spans.get(0);
            result.setAppName(rootSpan.getAppName());
            result.setHostIp(rootSpan.getHostIp());
            result.setHostName(rootSpan.getHostName());
            result.setProcessId(rootSpan.getProcessId());
            result.setTraceId(rootSpan.getTraceId());
            result.setCallstackId(rootSpan.getCallstackId());
            result.setDuration(rootSpan.getDuration());
            result.setTimestamp(rootSpan.getTimestamp());
            result.setCallstack(spans);
            return result;
        } catch (Exception e) {
            log.error("Monitor trace queryCallstack error", e);
            throw new ServiceException("查询VictoriaLogs失败");
        }
    }

    @Override
    public TraceChainResult queryTraceChain(String traceId) {
        try {
            QueryWrapper queryWrapper = QueryWrapper.create()
                    .andExact("traceId", traceId);
            String query = String.format("_stream:{dataType=monitor_trace} %s | sort by (_time) asc", queryWrapper.toSQL());
            final String resp = client.queryData(query, 0L, 0L, 1000L);
            if (StringUtils.isBlank(resp)) {
                return null;
            }
            List<TraceSpanData> spans = buildSpanDataList(resp);
            TraceChainResult result = new TraceChainResult();
            if (CollectionUtils.isEmpty(spans)) {
                return result;
            }
            TraceSpanData rootSpan = spans.get(0);
            result.setTraceId(rootSpan.getTraceId());
            result.setDuration(rootSpan.getDuration());
            result.setTimestamp(rootSpan.getTimestamp());
            result.setChain(spans);
            return result;
        } catch (Exception e) {
            log.error("Monitor trace queryTraceChain error", e);
            throw new ServiceException("查询VictoriaLogs失败");
        }
    }

    /**
     * Each line must carry type, _time and _msg, or the call fails. Lines whose type is neither
     * Span nor Event are dropped. Returns spans sorted by id, each holding its own events sorted
     * by event id.
     */
    private List<TraceSpanData> buildSpanDataList(String resp) throws IOException {
        List<TraceSpanData> spanList = new ArrayList<>();
        List<TraceEventData> eventList = new ArrayList<>();
        String[] lines = resp.split("\n");
        for (String line : lines) {
            line = line.trim();
            if (StringUtils.isEmpty(line)) {
                continue;
            }
            JsonNode rootNode = objectMapper.readTree(line);
            // 获得type字段
            String type = rootNode.get("type").asText();
            // 取得时间戳
            String time = rootNode.get("_time").asText();
            // _time must be an ISO-8601 instant such as 2000-01-01T00:00:00Z; it becomes epoch
            // milliseconds.
            long timestamp = Instant.parse(time).toEpochMilli();
            // 取得msg
            String message = rootNode.get("_msg").asText();
            // 遍历所有字段
            Iterator<String> iterator = rootNode.fieldNames();
            Map<String, String> tags = new HashMap<>();
            Map<String, Object> extras = new HashMap<>();
            while (iterator.hasNext()) {
                String fieldName = iterator.next();
                // 字段名称以tags.开头
                if (fieldName.startsWith("tags.")) {
                    // "tags.http.method" is stored under "http.method" as text; the prefix is five
                    // characters long.
                    tags.put(fieldName.substring(5), rootNode.get(fieldName).asText());
                }
                if (fieldName.startsWith("extras.")) {
                    // Extras keep their JSON shape as plain Java values such as numbers, maps or
                    // lists, under the name without the seven-character "extras." prefix.
                    Object nativeValue = objectMapper.convertValue(rootNode.get(fieldName), Object.class);
                    extras.put(fieldName.substring(7), nativeValue);
                }
            }
            // The remaining top-level fields are mapped onto the data class, and then the parsed
            // time, message, tags and extras are set over them.
            if (Objects.equals(type, "Span")) {
                TraceSpanData traceData = objectMapper.convertValue(rootNode, TraceSpanData.class);
                traceData.setTimestamp(timestamp);
                traceData.setMessage(message);
                traceData.setTags(tags);
                traceData.setExtras(extras);
                spanList.add(traceData);
            } else if (Objects.equals(type, "Event")) {
                TraceEventData traceData = objectMapper.convertValue(rootNode, TraceEventData.class);
                traceData.setTimestamp(timestamp);
                traceData.setMessage(message);
                traceData.setTags(tags);
                traceData.setExtras(extras);
                eventList.add(traceData);
            }
        }
        sortSpans(spanList);
        // Events are grouped by spanId. An event whose spanId matches no span is never attached
        // and so drops out of the result.
        Map<String, List<TraceEventData>> eventGroupMap = eventList.stream().collect(Collectors.groupingBy(TraceEventData::getSpanId));
        List<TraceSpanData> spans = new ArrayList<>();
        for (TraceSpanData span : spanList) {
            List<TraceEventData> events = eventGroupMap.get(span.getSpanId());
            if (events != null) {
                // 对事件进行排序
                sortEvents(events);
                span.setEvents(events);
            }
            spans.add(span);
        }
        return spans;
    }

    /**
     * Sorts spans in place by comparing their ids as dash-separated integers, segment by segment.
     * "1-2" comes before "1-10" because 2 < 10. A missing segment counts as 0, so "1" and "1-0"
     * compare equal and "1" comes before "1-1". A segment that is not an integer throws
     * NumberFormatException.
     */
    private void sortSpans(List<TraceSpanData> spanList) {
        spanList.sort((span1, span2) -> {
            String spanId1 = span1.getSpanId();
            String spanId2 = span2.getSpanId();
            String[] parts1 = spanId1.split("-");
            String[] parts2 = spanId2.split("-");
            int maxLen = Math.max(parts1.length, parts2.length);
            for (int i = 0; i < maxLen; i++) {
                int num1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
                int num2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
                if (num1 != num2) {
                    return Integer.compare(num1, num2);
                }
            }
            return 0;
        });
    }

    /**
     * Event ids are compared as integers, so "2" sorts before "10"; a non-numeric id throws
     * NumberFormatException.
     */
    private void sortEvents(List<TraceEventData> eventList) {
        eventList.sort((TraceEventData t1, TraceEventData t2) -> {
            String eventId1 = t1.getEventId();
            String eventId2 = t2.getEventId();
            int num1 = Integer.parseInt(eventId1);
            int num2 = Integer.parseInt(eventId2);
            return Integer.compare(num1, num2);
        });
    }
}
