/*
 * Lists application names by asking VictoriaLogs for the distinct appName values across the trace,
 * metric and log streams and sorting them. Any failure is logged and rethrown as ServiceException.
 */
package io.github.belnorex.monitor.starter.service.impl;

import io.github.belnorex.monitor.core.victorialogs.VictoriaLogsClient;
import io.github.belnorex.monitor.starter.service.AppQueryService;
import io.github.belnorex.monitor.starter.web.ServiceException;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AppQueryServiceImpl implements AppQueryService {

    @Autowired
    private VictoriaLogsClient client;

    @Override
    public List<String> queryAllAppNames() {
        try {
            String query = "_stream:{dataType in (monitor_trace, monitor_metric, monitor_log)} | uniq by (appName)";
            // Both times are 0, so the range is open at both ends; the 10000 limit caps how many
            // names can come back.
            return client.queryRows(query, 0L, 0L, 10000L).stream()
                    .map(row -> row.path("appName").asText())
                    .sorted()
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.error("Monitor app queryAllAppNames error", e);
            throw new ServiceException("查询VictoriaLogs失败");
        }
    }
}
