package io.github.belnorex.monitor.core.victorialogs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StreamUtils;

/**
 * VictoriaLogs 查询客户端，通过 HTTP 调用 /select/logsql/query。
 */
public class VictoriaLogsClient {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String queryUrl;

    public VictoriaLogsClient(String host, int port) {
        this.queryUrl = "http://" + host + ":" + port + "/select/logsql/query";
    }

    /**
     * Runs a LogsQL query and returns the response: one JSON object per line.
     *
     * @param start epoch milliseconds, 0 for unbounded
     * @param end   epoch milliseconds, 0 for unbounded
     * @param limit the most rows returned
     * @throws IOException when the server cannot be reached or rejects the query
     */
    public String queryData(String query, long start, long end, long limit) throws IOException {
        StringBuilder form = new StringBuilder("query=").append(URLEncoder.encode(query, "UTF-8"));
        if (start > 0) {
            form.append("&start=").append(Instant.ofEpochMilli(start));
        }
        if (end > 0) {
            form.append("&end=").append(Instant.ofEpochMilli(end));
        }
        form.append("&limit=").append(limit);

        HttpURLConnection conn = (HttpURLConnection) new URL(queryUrl).openConnection();
        try {
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(60000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("VictoriaLogs answered " + status + ": " + read(conn.getErrorStream()));
            }
            return read(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Runs {@link #queryData} and parses each non-blank line of the response.
     */
    public List<JsonNode> queryRows(String query, long start, long end, long limit) throws IOException {
        List<JsonNode> rows = new ArrayList<>();
        for (String line : queryData(query, start, end, limit).split("\n")) {
            if (!line.trim().isEmpty()) {
                rows.add(MAPPER.readTree(line));
            }
        }
        return rows;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            return StreamUtils.copyToString(input, StandardCharsets.UTF_8);
        }
    }
}
