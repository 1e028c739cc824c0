/*
 * Base for the host tests. It boots TestHostApplication on a random port, writes records straight
 * into VictoriaLogs over HTTP and calls the monitor API through TestRestTemplate. record builds
 * one record with the shared app name and base time, and ingest posts a batch and flushes it. post
 * and get log in afresh and send the cookie each time. JUnit makes a new instance per test by
 * default, so each test gets its own UUID app name and filters on it through param.
 */
package io.github.belnorex.monitor.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Runs the host against the VictoriaLogs that the test command starts; each test puts its records
 * in under an app name of its own, with times from ten minutes ago.
 */
@SpringBootTest(classes = TestHostApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class HostTestSupport {

    static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    TestRestTemplate rest;

    /**
     * ingest writes to this same port, so the host and the tests use one store.
     */
    @Value("${monitor.port}")
    int victoriaLogsPort;

    final String app = "app-" + UUID.randomUUID();

    /**
     * A whole minute ten minutes ago.
     */
    final long base = System.currentTimeMillis() / 60000 * 60000 - 600000;

    /**
     * Fields come as name, value pairs, so their count must be even. second is added to base, so a
     * second of 7 is stamped base + 7000 ms in ISO-8601 form.
     */
    Map<String, Object> record(String dataType, int second, String hostIp, Object... fields) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("_time", Instant.ofEpochMilli(base + second * 1000L).toString());
        record.put("_msg", "message");
        record.put("dataType", dataType);
        record.put("appName", app);
        record.put("hostIp", hostIp);
        record.put("hostName", "host-" + hostIp);
        for (int i = 0; i < fields.length; i += 2) {
            record.put((String) fields[i], fields[i + 1]);
        }
        return record;
    }

    @SafeVarargs
    final void ingest(Map<String, Object>... records) {
        // Joins the records as JSON lines, the body format the jsonline insert endpoint reads.
        String lines = Arrays.stream(records).map(this::toJson).collect(Collectors.joining("\n"));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.parseMediaType("application/stream+json"));
        String url = "http://127.0.0.1:" + victoriaLogsPort;
        RestTemplate victoriaLogs = new RestTemplate();
        victoriaLogs.postForObject(url + "/insert/jsonline?_stream_fields=dataType,appName", new HttpEntity<>(lines, headers), String.class);
        // Flushes VictoriaLogs so the records can be queried as soon as ingest returns.
        victoriaLogs.getForObject(url + "/internal/force_flush", String.class);
    }

    /**
     * Logs in as the configured user and returns the Cookie header for later calls.
     */
    String login() {
        ResponseEntity<String> response = rest.postForEntity("/api/monitor/login", credentials("admin", "secret"), String.class);
        // Keeps only the name=value part of the first Set-Cookie, dropping attributes such as
        // Path. That is the form a Cookie request header takes.
        return response.getHeaders().getFirst(HttpHeaders.SET_COOKIE).split(";")[0];
    }

    Map<String, String> credentials(String username, String password) {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("username", username);
        body.put("password", password);
        return body;
    }

    /**
     * Calls an endpoint under /api/monitor/ with the cookie (null for none) and returns its WebResult.
     */
    JsonNode call(HttpMethod method, String path, Object body, String cookie) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (cookie != null) {
            headers.add(HttpHeaders.COOKIE, cookie);
        }
        // TestRestTemplate does not throw on error statuses, so error envelopes are parsed too. A
        // body that is not JSON becomes the exception message.
        String response = rest.exchange("/api/monitor/" + path, method, new HttpEntity<>(body, headers), String.class).getBody();
        try {
            return JSON.readTree(response);
        } catch (Exception e) {
            throw new IllegalStateException(response, e);
        }
    }

    JsonNode post(String path, Object body) {
        // Logging in before every call keeps no cookie state between calls.
        return call(HttpMethod.POST, path, body, login());
    }

    JsonNode get(String path) {
        return call(HttpMethod.GET, path, null, login());
    }

    /**
     * Every body starts with this test's appName. A later appName pair replaces it, which is how
     * tests send a blank or quoted name.
     */
    Map<String, Object> param(Object... fields) {
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("appName", app);
        for (int i = 0; i < fields.length; i += 2) {
            param.put((String) fields[i], fields[i + 1]);
        }
        return param;
    }

    private String toJson(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
